/*
 * Control panel screen that attaches a DemoPanel and a BoundedPanel, then runs a one-off
 * background check whenever the DeviceSupport flag is set. The check updates the stored launch
 * count, tries isolated-storage migration and reads preference flags in priority order. The first
 * case that applies writes its flag and posts a delayed message code to TutorialHandler.
 * TutorialHandler reaches the screen through a weak reference and shows the matching dialog.
 */
package com.jalvilix.gstomperproducerdemo;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.ControlPanelScreen;
import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.IsolatedStorageUtils;

import java.lang.ref.WeakReference;

import app.display.MainHandler;
import app.display.Prefs;
import app.fileio.AppDirs;
import app.tasks.BackgroundTasks;
import app.audio.util.DeviceSupport;

public
class TutorialScreen
        extends ControlPanelScreen
{
   public
   TutorialScreen(GprdBaseActivity activity3, Integer screenId)
   {
      super(activity3, screenId);
   }

   @Override
   public
   void attachViewGroup(ViewGroup mainPanel)
   {
      super.attachViewGroup(mainPanel);

      {
         // The panel must exist before BoundedPanel is built, because BoundedPanel takes it as an
         // argument.
         panel = DemoPanel.create(activity3, progressDrawer);

         panel.attachViewGroup(mainPanel);

         navigationHandler = new BoundedPanel(activity3, progressDrawer, panel);
         navigationHandler.attachViewGroup(mainPanel);
      }

      // Clearing the flag before queueing the task keeps a later attachViewGroup from queueing a second
      // startup check while it stays false.
      if (DeviceSupport.active)
      {
         DeviceSupport.active = false;

         // The task posts to this handler, which holds the screen only weakly.
         final Handler handler = new TutorialHandler(this);

         BackgroundTasks.execute(new Runnable()
         {
            @Override
            public
            void run()
            {
               try
               {
                  Prefs.Reader prefs = Prefs.getDefaultPrefs(activity3);

                  AppDirs.getDataDir();

                  boolean RateApp = false;
                  boolean TellFriends = false;
                  boolean OpenAppDemo = false;
                  boolean launchCountFailed = false;
                  int currentLaunchCount = 0;

                  try {
                     // The stored count is read and raised by one for this launch. For example, a
                     // stored 7 becomes 8, which sets RateApp (8 or more) but not TellFriends (16
                     // or more).
                     currentLaunchCount = activity3.getBaseApplication().getAppStartCount();
                     currentLaunchCount++;

                     RateApp = ((currentLaunchCount >= 8) ? true : false);
                     TellFriends = ((currentLaunchCount >= 16) ? true : false);
                     // Any int modulo 1 is 0, so OpenAppDemo is true whenever the count could be
                     // read.
                     OpenAppDemo = (((currentLaunchCount % 1) == 0) ? true : false);
                  } catch (RuntimeException e) {
                     launchCountFailed = true;
                  } finally {
                     // Writing back in finally, and only on success, saves the raised count. A
                     // failed read skips this and is reset below.
                     if (!launchCountFailed)
                     {
                        activity3.getBaseApplication().setAppStartCount((int) currentLaunchCount);
                     }
                  }

                  // an unreadable launch count starts over at 1
                  if (launchCountFailed)
                  {
                     currentLaunchCount = 1;
                     activity3.getBaseApplication().setAppStartCount((int) currentLaunchCount);

                     // After a reset, all three prompt flags are cleared, so none of those prompts
                     // can follow.
                     RateApp = false;
                     TellFriends = false;
                     OpenAppDemo = false;
                  }

                  boolean access2Media = false;
                  {
                     try
                     {
                        // Migration receives the launch count. A RuntimeException counts as no
                        // migration, which only suppresses the switched-to-isolated notice below.
                        access2Media = IsolatedStorageUtils.migrateToIsolatedStorage(activity3, currentLaunchCount);
                     }
                     catch (RuntimeException e)
                     {
                        access2Media = false;
                     }
                  }

                  // The checks below run in priority order, and each case that fires returns, so
                  // one run posts at most one message. Each once-only preference flag is written
                  // before its message is posted, so that prompt is not repeated.
                  final String watchTutorialShownPrefKey = "watchTutorialShown41";

                  if (!prefs.getBoolean(watchTutorialShownPrefKey, false))
                  {
                     Prefs.Reader.Writer editor = prefs.edit();
                     editor.putBoolean(watchTutorialShownPrefKey, true);
                     editor.apply();

                     handler.sendEmptyMessageDelayed(3, 100L);
                     return;
                  }

                  // This notice keeps no preference flag here. It depends on navigationHandler and
                  // needs a launch count of at least 2.
                  if (navigationHandler.shouldShowSupportNotice() && (currentLaunchCount >= 2))
                  {
                     handler.sendEmptyMessageDelayed(4, 100L);
                     return;
                  }

                  if (access2Media)
                  {
                     final String switchedToIsolatedShownPrefKey = "switchedToIsolatedShown_";

                     if (!prefs.getBoolean(switchedToIsolatedShownPrefKey, false))
                     {
                        Prefs.Reader.Writer editor = prefs.edit();
                        editor.putBoolean(switchedToIsolatedShownPrefKey, true);
                        editor.apply();

                        handler.sendEmptyMessageDelayed(7, 100L);
                        return;
                     }
                  }

                  if (RateApp)
                  {
                     final String rateAppShownPrefKey = "supportAppShown";

                     if (!prefs.getBoolean(rateAppShownPrefKey, false))
                     {
                        Prefs.Reader.Writer editor = prefs.edit();
                        editor.putBoolean(rateAppShownPrefKey, true);
                        editor.apply();

                        handler.sendEmptyMessageDelayed(2, 100L);
                        return;
                     }
                  }

                  if (TellFriends)
                  {
                     final String tellFriendsShownPrefKey = "inviteFriendsShown";

                     if (!prefs.getBoolean(tellFriendsShownPrefKey, false))
                     {
                        Prefs.Reader.Writer editor = prefs.edit();
                        editor.putBoolean(tellFriendsShownPrefKey, true);
                        editor.apply();

                        handler.sendEmptyMessageDelayed(6, 100L);
                        return;
                     }
                  }

                  if (OpenAppDemo)
                  {
                     // This is reached only when every earlier case was skipped. It posts the demo
                     // dialog only if the count was read successfully.
                     handler.sendEmptyMessageDelayed(5, 100L);
                  }

               }
               catch (Exception e)
               {
               }
            }
         });
      }
   }

   static
   class TutorialHandler
           extends MainHandler
   {
      /**
       * The weak reference lets the screen be collected while delayed messages are pending.
       * Messages that arrive after that are ignored.
       */
      private final WeakReference<TutorialScreen> tutor;

      TutorialHandler(TutorialScreen screen)
      {
         tutor = new WeakReference<>(screen);
      }

      @Override
      public
      void handleMessage(Message msg)
      {
         final TutorialScreen screen = tutor.get();
         if (screen == null)
         {
            return;
         }
         // The codes match those posted by the startup task: 3 tutorial link, 4 support notice, 5
         // demo dialog, 2 rate app, 6 about dialog, 7 thanks dialog.
         switch (msg.what)
         {
            case 3:
               screen.showLinkDialog(screen.activity3.getString(R.string.video_tutor_url));
               break;

            case 4:
               // The null checks cover fields that are only set in attachViewGroup.
               if (screen.navigationHandler != null)
                  screen.navigationHandler.showSupportNotice();
               break;

            case 5:
               if (screen.panel != null)
                  ((DemoPanel)screen.panel).createDemoDialog(false).show();
               break;

            case 2:
               screen.showRateAppDialog();
               break;

            case 6:
               screen.showAboutDialog();
               break;

            case 7:
               screen.showThanksDialog();
               break;
         }
      }
   }
}
