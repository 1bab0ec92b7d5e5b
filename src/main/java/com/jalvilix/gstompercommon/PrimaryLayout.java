package com.jalvilix.gstompercommon;

import android.view.View;
import android.view.ViewGroup;

/**
 * Main-screen layout with a footer: the footer's bar is the strip at the bottom, its container
 * the group that screens add their footer views to.
 */
public class PrimaryLayout {

    public static class Footer {
        public View bar;
        public ViewGroup container;
    }

    public final Footer footer = new Footer();
}
