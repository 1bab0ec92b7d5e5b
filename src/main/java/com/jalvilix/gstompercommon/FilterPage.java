/*
 * Hosts pages through PageHostPanel and keeps two side panels next to the current page. The
 * secondary panel is rebuilt every time showPage runs, and the primary panel's type is derived
 * from the content on display. displayPage remaps the mixer ids by playState, clears the page
 * container, lets the base class show the page, swaps the primary panel only when its type
 * changes, and then tells the secondary panel which content is showing. Each new panel is created
 * hidden, attached under its holder with this host's viewState as its touch handler, and made
 * visible 100 ms later. close releases the secondary panel before the primary one.
 */
package com.jalvilix.gstompercommon;

import android.view.View;
import android.view.ViewGroup;

import app.display.BackgroundCache;
import app.touch.BaseScreen;

public abstract class FilterPage extends PageHostPanel
{
    /**
     * Recreated only when the resolved panel type differs from its layoutId; secondaryPanel is
     * recreated on every showPage.
     */
    public BaseScreen primaryPanel;
    public BaseScreen secondaryPanel;

    /**
     * Kept as GprdBaseActivity so displayPage can read appState.playState.
     */
    protected GprdBaseActivity activity;

    protected FilterPage(GprdBaseActivity parent)
    {
        super(parent,
            LayoutIds.filterPageMain,
            LayoutIds.filterPageAlt,
            LayoutIds.filterPageExtra,
            ViewIds.filterRoot,
            false
        );

        activity = parent;
    }

    private void releasePrimary()
    {
        // Views are restored before the panel is released, and the field is then nulled so the
        // attach step skips until a new panel is made.
        if (primaryPanel != null)
        {
            primaryPanel.restoreViews();
            primaryPanel.release();
            primaryPanel = null;
        }
    }

    private void releaseSecondary()
    {
        if (secondaryPanel != null)
        {
            secondaryPanel.restoreViews();
            secondaryPanel.release();
            secondaryPanel = null;
        }
    }

    // Maps a page content type to the type of the primary panel shown beside it
    private int resolveTargetType(int content)
    {
        if (content == ActionIds.plainContentFirst || content == ActionIds.plainContentSecond)
        {
            return ActionIds.defaultPanel;
        }
        if (content == ActionIds.groupedContentFirst
            || content == ActionIds.groupedContentSecond
            || content == ActionIds.groupedContentFourth
            || content == ActionIds.groupedContentThird
            || content == ActionIds.groupedContentFifth
            || content == ActionIds.groupedContentSixth
            || content == ActionIds.groupedContentSeventh)
        {
            return ActionIds.groupedPanel;
        }
        if (content == ActionIds.specialContent)
        {
            return ActionIds.specialPanel;
        }
        // Any content not listed above falls back to the default panel, the same as the two plain
        // contents.
        return ActionIds.defaultPanel;
    }

    private void attachPrimary(ViewGroup target, ViewGroup wrapper)
    {
        if (primaryPanel != null)
        {
            // The panel's touches are routed through this host's viewState. Its root view goes
            // into target (the holder), while wrapper (the inner container) is what
            // attachViewGroup receives.
            primaryPanel.touchHandler = viewState;
            target.addView(primaryPanel.rootView);
            primaryPanel.attachViewGroup(wrapper);
        }
    }

    private void attachSecondary(ViewGroup target, ViewGroup wrapper)
    {
        if (secondaryPanel != null)
        {
            secondaryPanel.touchHandler = viewState;
            target.addView(secondaryPanel.rootView);
            secondaryPanel.attachViewGroup(wrapper);
        }
    }

    @Override
    public void close()
    {
        // The base class closes first, then the secondary panel is released, then the primary.
        super.close();
        releaseSecondary();
        releasePrimary();
    }

    @Override
    public void showPage(int index)
    {
        // The background is reset and the secondary panel rebuilt before the base class shows the
        // page.
        rootView.findViewById(ViewIds.filterRoot).setBackground(BackgroundCache.getBackground());
        showSecondaryPanel();
        super.showPage(index);
    }

    private void showPrimaryPanel(int content)
    {
        // Same type as the current panel: the existing panel and its state are kept, and nothing
        // is rebuilt.
        if (primaryPanel != null && content == primaryPanel.layoutId)
        {
            return;
        }
        releasePrimary();
        final BaseScreen screen = primaryPanel = createHiddenView(content);
        ViewGroup inner = (ViewGroup) rootView.findViewById(ViewIds.primaryPanelContainer);
        // Both containers are emptied before the new panel is attached, so the old panel's views
        // cannot remain beside it.
        inner.removeAllViews();
        ViewGroup outer = (ViewGroup) rootView.findViewById(ViewIds.primaryPanelHolder);
        outer.removeAllViews();
        attachPrimary(outer, inner);
        // The reveal uses the screen captured here rather than the field, and checks that its root
        // view still exists.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (screen != null && screen.rootView != null)
                {
                    screen.rootView.setVisibility(View.VISIBLE);
                }
            }
        }, 100L);
    }

    private void showSecondaryPanel()
    {
        releaseSecondary();
        final BaseScreen screen = secondaryPanel = createHiddenView(ActionIds.secondaryPanel);
        ViewGroup inner = (ViewGroup) rootView.findViewById(ViewIds.secondaryPanelContainer);
        inner.removeAllViews();
        ViewGroup outer = (ViewGroup) rootView.findViewById(ViewIds.secondaryPanelHolder);
        outer.removeAllViews();
        attachSecondary(outer, inner);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (screen != null && screen.rootView != null)
                {
                    screen.rootView.setVisibility(View.VISIBLE);
                }
            }
        }, 100L);
    }

    @Override
    protected void attachPage(View host, BaseScreen screen, int content)
    {
    }

    @Override
    protected void attachPageViews(ViewGroup root, ViewGroup container)
    {
        // The container argument is ignored; pages always go into the page container.
        super.attachPageViews(root, (ViewGroup) rootView.findViewById(ViewIds.pageContainer));
    }

    @Override
    protected int getSideLayoutId()
    {
        return LayoutIds.filterSide;
    }

    @Override
    protected int getWideLayoutId()
    {
        return LayoutIds.filterWide;
    }

    @Override
    protected void displayPage(int content)
    {
        // While playState is 2 the mixer is the aux, extra and master tracks' page, as every mixer
        // button has it; so Back, too, steps to it (the mixer page has no strips for playState 2),
        // and once a track button has left playState 2, Back to that page shows the mixer (it
        // builds its rows for playState 2 alone).
        if (content == gprdMixerId && activity.appState.playState == 2) content = secondaryMixerId;
        else if (content == secondaryMixerId && activity.appState.playState != 2) content = gprdMixerId;
        ((ViewGroup) rootView.findViewById(ViewIds.pageContainer)).removeAllViews();
        super.displayPage(content);
        // The primary panel type is resolved from the content after the mixer remapping above.
        showPrimaryPanel(resolveTargetType(content));
        // Beside the mixer pages the control bar's label leads to the song, beside the others back
        // to the mixer.
        if (secondaryPanel != null)
        {
            // The second argument is true for any content that resolves to the grouped or special
            // panel. getSecondaryPage casts the panel, so it must be a BaseGameScreen.
            getSecondaryPage().state.showPage(content, resolveTargetType(content) != ActionIds.defaultPanel);
        }
    }

    public boolean isOwnerVisible()
    {
        BaseGameScreen page = getOwnerPage();

        // False when there is no current page, or when the current page reports it is not
        // panel-ready.
        return page != null && page.isPanelReady();
    }

    public BaseGameScreen getOwnerPage()
    {
        // Cast, so the current page must be a BaseGameScreen or null.
        return (BaseGameScreen) currentPage;
    }

    public BaseGameScreen getSecondaryPage()
    {
        return (BaseGameScreen) secondaryPanel;
    }
}
