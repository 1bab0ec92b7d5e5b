package com.jalvilix.gstompercommon;

// Dimension ids, each the aapt id of its dimen (res/values/dimens.xml).
public final class DimenIds
{
  public static final int bannerMargin = R.dimen.banner_margin;
  public static final int bannerWidth = R.dimen.banner_width;
  public static final int bannerHeight = R.dimen.banner_height;
}
