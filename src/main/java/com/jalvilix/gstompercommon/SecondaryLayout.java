package com.jalvilix.gstompercommon;

/**
 * The alternative main-screen layout; it has the same footer as {@link PrimaryLayout}.
 */
public class SecondaryLayout {

    public final PrimaryLayout.Footer footer = new PrimaryLayout.Footer();
}
