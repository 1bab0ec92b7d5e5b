/*
 * Keeps a window in immersive fullscreen. attach builds the helper and installs listeners on the
 * decor view, and these hide the system bars again whenever they reappear. On Android 11 and later
 * this goes through WindowInsetsController. On all versions a visibility listener posts
 * hideRunnable to the given Handler, which reapplies the legacy system UI flags.
 */
package app.display;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public final class FullscreenHelper
{
	Window window;
	Runnable hideRunnable=null;

	/**
	 * Private so that callers must use attach, which also installs the listeners.
	 */
	private FullscreenHelper(Window window)
	{
		this.window=window;

		hideRunnable=new Runnable()
		{
			@Override
			public void run() {hideNow();}
		};
	}

	public static FullscreenHelper attach(final Window window, final Handler handler)
	{
		FullscreenHelper helper=new FullscreenHelper(window);
		helper.setupListeners(window,handler);
		return helper;
	}

	public void postHide(final Handler handler)
	{
		handler.post(hideRunnable);
	}


	public void hideNow()
	{
		if(window==null) return;

		// Request fullscreen experience
		final View decorView=window.getDecorView();
		// IMMERSIVE_STICKY lets a swipe show the bars briefly without leaving fullscreen, and the
		// LAYOUT flags keep content laid out as if the bars were hidden.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_FULLSCREEN
			|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
	}


	void setupListeners(Window window, final Handler handler)
	{
		// Reads the stored window rather than the parameter; when no window is stored, no listener
		// is installed.
		if(this.window==null) return;

		final View decorView=this.window.getDecorView();

		//Android 11+ : Use WindowInsets
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
		{
			final WindowInsetsController controller=decorView.getWindowInsetsController();
			// With this behaviour, a swipe shows the bars only transiently before they hide again.
			controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

			//Listen for changes in system UI visibility
			decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
				{
					//Hide system bars if they are visible
					if(insets.isVisible(WindowInsets.Type.navigationBars())|| insets.isVisible(WindowInsets.Type.statusBars()))
					{
						controller.hide(WindowInsets.Type.systemBars());
					}

					// Passing the insets on to the view's own handling keeps normal inset dispatch
					// working.
					return v.onApplyWindowInsets(insets);
				}
			});
		}

		// Re-hide whenever the system UI leaves fullscreen
		decorView.setOnSystemUiVisibilityChangeListener
			(
				new View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int visibility)
					{
						// The hide is posted instead of run inline, so it happens after this
						// callback returns.
						if((visibility&View.SYSTEM_UI_FLAG_FULLSCREEN)==0) postHide(handler);
					}
				}
			);
	}
}
