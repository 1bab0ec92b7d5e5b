/*
 * Runs app startup behind a splash. It resets device support, checks the license and initializes
 * the app, then starts two background tasks: one steps a six-step progress bar, and the other
 * checks storage, starts audio and preloads a kit. The worker reports by message code to
 * InitHandler, which on success finishes init and opens the landscape main screen. A ready
 * playback session makes onCreate skip straight to launch.
 */
package com.jalvilix.gstomperproducerdemo;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.GprdBaseInitActivity;

import java.lang.ref.WeakReference;

import audio.engine.AudioInitException2;
import app.core.SecondaryPlaybackSession;
import app.audio.util.DeviceSupport;
import app.display.AppSettings;
import app.display.IntentUtils;
import app.display.LicenseChecker;
import app.display.MainHandler;
import app.display.SkinLoader;
import app.fileio.FlagSet;
import app.fileio.SampleFileHelper;
import app.fileio.StateApplier;
import app.fileio.StorageException;
import app.sequencer.TrackSet;
import app.tasks.BackgroundTasks;

public class GstomperInit extends GprdBaseInitActivity {
	
	/**
	 * Holds the activity only weakly so a queued message cannot keep it alive, and messages that
	 * arrive after it is collected are dropped. Codes: 0 storage problem, 3 init error, 4 audio
	 * failure, 99 success; any other code is ignored.
	 */
	static class InitHandler extends MainHandler {
		
		private final WeakReference<GstomperInit> activityRef;
	
		InitHandler(GstomperInit activity) {
			activityRef = new WeakReference<GstomperInit>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final GstomperInit activity = activityRef.get();
			if (activity == null) return;
			switch (msg.what) {
			case 3:
				activity.completeProgress();
				activity.showErrorDialog(activity,
						"Unable to initialize App!",
						(RuntimeException) msg.obj, false);
				break;
			case 4:
				activity.completeProgress();
				// Wraps the audio exception as the cause of a RuntimeException carrying a
				// localized info string; the final argument is true here and false for code 3.
				activity.showErrorDialog(
						activity,
						"Unable to claim Audio Hardware",
						new RuntimeException(activity.getResources()
										.getString(R.string.audiotrackinit_error_info,
												AppSettings.languageCode),
								(RuntimeException) msg.obj),
						true);
				break;
			case 99:
				activity.initSettings();
				activity.completeProgress();
				activity.restartOrLaunch(true);
				break;
			case 0:
				activity.completeProgress();
				activity.showStoragePermissionDialog();
				break;
			}
		}
	}

	protected void initLayout() {
		Resources r = getResources();
		DeviceSupport.reset();
		DeviceSupport.active = true;
		DeviceSupport.useModeThree();

		LicenseChecker.checkLicense(this);
		
		cleanupApplication();
		
		initializeApp(r.getString(R.string.app_name), r.getString(R.string.email),
				12, 5, false);
	}
	
	@Override
	protected void initUi() {
		View promotionLabel = findViewById(R.id.bgLabelAdd);
		promotionLabel.setBackground(SkinLoader.getDrawable("rinit_bg_add_producer.png", true));
	}
	
	void restartOrLaunch(boolean shouldInit) {
		// Only the success message passes true; the already-ready path from onCreate skips
		// finishing init, the banner refresh and autosave flagging.
		if (shouldInit) {
			appState.finishInit();
			getBaseApplication().refreshBanner();
			
			GprdBaseActivity.flagExistingAutosave(getPackageName());
		}
		Intent origIntent = getIntent();
		if (origIntent != null)	{
			origIntent.getAction();
		}
		finishBase();
        Intent intent = IntentUtils.createExplicitIntent(this, GstomperMainLandscape.class);
        startActivity(intent);
		// Fade in and fade out replace the default transition; Android expects this call right
		// after startActivity.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		
		if (SecondaryPlaybackSession.isReady())
		{
			restartOrLaunch(false);
			return;
		}
		
		View v = createSplashView();
		setContentView(v);
		
		initLayout();
	}
	
	@Override
	protected void onInitComplete() {
		initProgressBar(R.id.pgbInit, 6);

		BackgroundTasks.execute(new Runnable() {
			public void run() {
				// Advances the bar every 200 ms until advanceProgress returns false; this task
				// runs beside the worker and does not wait for it.
				while (advanceProgress()) {
					BackgroundTasks.sleep(200);
				}
			}
		});
		
		final Handler handler = new InitHandler(this);
		
		BackgroundTasks.execute(new Runnable() {
			public void run() {
				// Each failure sends its code and returns, so the kit preload and the success
				// message run only after storage and audio have started.
				try {
					checkStorageAndStartAudio();
				} catch (StorageException se) {
					handler.sendEmptyMessage(0);
					return;
				} catch (AudioInitException2 aie) {
					Message msg = new Message();
					msg.obj = aie;
					msg.what = 4;
					handler.sendMessage(msg);
					return;
				} catch (RuntimeException re) {
					Message msg = new Message();
					msg.obj = re;
					msg.what = 3;
					handler.sendMessage(msg);
					return;
				}
				
				System.gc();
				System.gc();
				// Preload the TR-909 kit into the app state
				try {
					// Any RuntimeException while loading or applying the kit is ignored, so
					// startup still reaches message 99 without the preload.
					String preloadProject = "TR-909";
					String filename = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(12), preloadProject + SampleFileHelper.getFolderExtension(12));
					TrackSet tracks = SampleFileHelper.loadBouncedSet(filename, null);
					FlagSet flagSet = new FlagSet(false);
					flagSet.includeSounds = true;
					flagSet.includePatterns = true;
					flagSet.includeSettings = true;
					StateApplier.apply(tracks, flagSet, 0, appState);
					appState.commitLoadedState();
					tracks.resetTracks();
					appState.refreshAfterLoad();
				} catch (RuntimeException e) {
				}
				
				System.gc();
				System.gc();
				handler.sendEmptyMessage(99);
			}
		});		
		handler.postDelayed(new Runnable() {
			public void run() {
				showProgress();
			}
		}, 200);
	}	
}
