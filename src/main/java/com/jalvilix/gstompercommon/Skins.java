package com.jalvilix.gstompercommon;

/**
 * The skin images that every screen uses; SkinLoader preloads each name listed here when the skin
 * is (re)loaded. Names starting with "rinit_" are skipped by the preload.
 */
public final class Skins {

    public static final String frame = "ctrl_frame.9.png";
    public static final String buttonOn = "rbutton_on.9.png";
    public static final String buttonOff = "rbutton_off.9.png";
    public static final String buttonDisabled = "rbutton_disabled.9.png";
    public static final String seekBackground = "rseek_bgskin.9.png";
    public static final String progressBackground = "rprogress_h_bg.9.png";
    public static final String progressPrimary = "rprogress_h_prim.9.png";
    public static final String progressSecondary = "rprogress_h_sec.9.png";

    private Skins() {
    }
}
