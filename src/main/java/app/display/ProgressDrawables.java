/*
 * Builds progress-bar drawables by wrapping the foreground and secondary images in ClipDrawables.
 * It places them, with the background, into a layer drawable fetched from SkinLoader. The
 * horizontal version fills from the left and the vertical version from the bottom.
 */
package app.display;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import com.jalvilix.gstompercommon.DrawableIds;

public final class ProgressDrawables
{
  /** Create combined horizontal progress bar drawable */
  public static Drawable createHorizontalProgress(Drawable bg, Drawable fg, Drawable bg2)
  {
    // A ClipDrawable shows the part of its image set by its level, from 0 to 10000, so the fill
    // grows from the left edge as the level rises.
    ClipDrawable clipDrawable = new ClipDrawable(fg, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    ClipDrawable clipDrawable2 = new ClipDrawable(bg2, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    // The cast requires the skin drawable for this id to be a LayerDrawable. setDrawableByLayerId
    // replaces only layers that carry the background, progress or secondaryProgress ids.
    LayerDrawable layerDrawable = (LayerDrawable)SkinLoader.getDrawableById(DrawableIds.horizontalProgressId);
    layerDrawable.setDrawableByLayerId(android.R.id.background, bg);
    layerDrawable.setDrawableByLayerId(android.R.id.progress, clipDrawable);
    layerDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, clipDrawable2);
    return layerDrawable;
  }
  
  /** Create combined vertical progress bar drawable */
  public static Drawable createVerticalProgress(Drawable bg, Drawable fg, Drawable bg2)
  {
    // Bottom gravity with vertical clipping makes the fill rise upward.
    ClipDrawable clipDrawable = new ClipDrawable(fg, Gravity.BOTTOM, ClipDrawable.VERTICAL);
    ClipDrawable clipDrawable2 = new ClipDrawable(bg2, Gravity.BOTTOM, ClipDrawable.VERTICAL);
    LayerDrawable layerDrawable = (LayerDrawable)SkinLoader.getDrawableById(DrawableIds.verticalProgressId);
    layerDrawable.setDrawableByLayerId(android.R.id.background, bg);
    layerDrawable.setDrawableByLayerId(android.R.id.progress, clipDrawable);
    layerDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, clipDrawable2);
    return layerDrawable;
  }
}
