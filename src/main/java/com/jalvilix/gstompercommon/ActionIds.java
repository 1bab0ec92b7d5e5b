package com.jalvilix.gstompercommon;

/**
 * The pages of FilterPage by their part: the content types and the bars that show beside them.
 * The control bar shows beside every page; the mixer pages get the global edit bar, the track
 * pages that the transport row's pager buttons lead to get that row, and the song its toolbar.
 */
public final class ActionIds {
	public static final int plainContentFirst = ScreenManager.gprdMixerId;
	public static final int plainContentSecond = ScreenManager.screenS;
	public static final int groupedContentFirst = ScreenManager.screenV;
	public static final int groupedContentSecond = ScreenManager.screenW;
	public static final int groupedContentThird = ScreenManager.screenX;
	public static final int groupedContentFourth = ScreenManager.screenY;
	public static final int groupedContentFifth = ScreenManager.screenZ;
	public static final int groupedContentSixth = ScreenManager.screenA;
	public static final int groupedContentSeventh = ScreenManager.screenU;
	public static final int specialContent = ScreenManager.screenC;

	public static final int defaultPanel = ScreenManager.screenT;
	public static final int groupedPanel = ScreenManager.screenB;
	public static final int specialPanel = ScreenManager.screenD;
	public static final int secondaryPanel = ScreenManager.screenP;
}
