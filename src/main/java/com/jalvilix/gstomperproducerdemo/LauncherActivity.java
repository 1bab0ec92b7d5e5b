/*
 * Entry activity that sends the user to the init screen when the playback session is not ready,
 * and otherwise sets up the screen manager with one of two page factories.
 */
package com.jalvilix.gstomperproducerdemo;

import android.os.Bundle;

import app.core.SecondaryPlaybackSession;
import app.display.AppSettings;
import app.display.IntentUtils;
import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.ScreenManager;

abstract
class LauncherActivity
        extends GprdBaseActivity
{
   @Override
   protected
   void showDialog()
   {
      // The promo dialog is shown unconditionally, with true passed.
      showPromoDialog(true);
   }

   @Override
   protected
   void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(null);

      if (!SecondaryPlaybackSession.isReady())
      {
         // Without a ready session this activity finishes and starts GstomperInit explicitly,
         // returning before any screens are set up.
         finishActivity();
         startActivity(IntentUtils.createExplicitIntent(this, GstomperInit.class));
         return;
      }

      // sessionActive picks the factory: when true, CompactPageFactory goes in the fifth argument
      // and the fourth is null; when false, PageFactory goes in the fourth and the fifth is null.
      if (AppSettings.sessionActive)
         initScreens(GstomperInit.class, GstomperMainLandscape.class, GstomperMainPortrait.class, null, new CompactPageFactory(this), ScreenManager.gprdMixerId);
      else
         initScreens(GstomperInit.class, GstomperMainLandscape.class, GstomperMainPortrait.class, new PageFactory(this), null, ScreenManager.gprdMixerId);
   }
}
