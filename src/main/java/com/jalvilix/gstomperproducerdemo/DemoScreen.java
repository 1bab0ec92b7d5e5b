/*
 * Button screen that sets up its base layout, then creates a DemoPanel from the activity and
 * progress drawer and attaches it to the same main panel.
 */
package com.jalvilix.gstomperproducerdemo;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.ButtonScreen;
import com.jalvilix.gstompercommon.GprdBaseActivity;

public
class DemoScreen
        extends ButtonScreen
{
   public
   DemoScreen(GprdBaseActivity activity3, int screenId)
   {
      super(activity3, screenId);
   }

   @Override
   public
   void attachViewGroup(ViewGroup mainPanel)
   {
      super.attachViewGroup(mainPanel);

      panel = DemoPanel.create(activity3, progressDrawer);

      panel.attachViewGroup(mainPanel);
   }
}
