/*
 * Maps screen names to layout resource ids and gives subclasses a shared way to build screens that
 * start hidden. Each public constant aliases a LayoutIds value, and screenIds registers thirteen
 * of them under string names when the class loads. An instance keeps the activity it was made for,
 * a handler from HandlerFactory and its own ViewTouchDispatcher. Subclasses implement buildScreen,
 * and createHiddenView wraps it to size the result to its parent and make it invisible.
 */
package com.jalvilix.gstompercommon;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import app.display.HandlerFactory;
import app.touch.BaseScreen;
import app.touch.ViewTouchDispatcher;

public abstract class ScreenManager {
	/**
	 * Screen ids are the layout resource ids themselves, so a screen id can be passed directly to
	 * buildScreen.
	 */
	public static final int drumMachineId = LayoutIds.drumMachine;
	public static final int patternSelectorId = LayoutIds.patternSelector;
	public static final int patternSettingsId = LayoutIds.patternSettings;
	public static final int efxSettingsId = LayoutIds.efxSettings;
	public static final int masterSettingsId = LayoutIds.masterSettings;
	public static final int mixerId = LayoutIds.mixer;
	public static final int noteSequencerId = LayoutIds.noteSequencer;
	public static final int trackSequencerId = LayoutIds.trackSequencer;
	public static final int drumPadsId = LayoutIds.drumPads;
	public static final int synthesizerMainId = LayoutIds.synthesizerMain;
	public static final int polySequencerId = LayoutIds.polySequencer;
	public static final int pianoRollId = LayoutIds.pianoRoll;
	public static final int screenP = LayoutIds.resIdZ;
	public static final int screenQ = LayoutIds.screenQ;
	public static final int gprdMixerId = LayoutIds.gprdMixer;
	public static final int screenS = LayoutIds.screenS;
	public static final int screenT = LayoutIds.screenT;
	public static final int screenU = LayoutIds.screenU;
	public static final int screenV = LayoutIds.screenV;
	public static final int screenW = LayoutIds.screenW;
	public static final int screenX = LayoutIds.screenX;
	public static final int screenY = LayoutIds.screenY;
	public static final int screenZ = LayoutIds.screenZ;
	public static final int screenA = LayoutIds.screenA;
	public static final int screenB = LayoutIds.screenB;
	public static final int screenC = LayoutIds.screenC;
	public static final int screenD = LayoutIds.screenD;
	/** The track page of the aux, extra and master tracks, and the song arranger. */
	public static final int secondaryMixerId = screenS;
	public static final int defaultScreenId = screenC;
	
	/**
	 * Only the thirteen names below are registered, so get returns null for any other name,
	 * including the lettered screens. The map is a public, mutable HashMap filled once in the
	 * static block. One key uses an underscore, gprd_mixer, unlike the camel-case keys.
	 */
	public static Map<String, Integer> screenIds = new HashMap<String, Integer>();
	static {		
		screenIds.put("drumMachine", drumMachineId);
		screenIds.put("patternSelector", patternSelectorId);
		screenIds.put("patternSettings", patternSettingsId);
		screenIds.put("efxSettings", efxSettingsId);		
		screenIds.put("masterSettings", masterSettingsId);
		screenIds.put("mixer", mixerId);
		screenIds.put("noteSequencer", noteSequencerId);
		screenIds.put("trackSequencer", trackSequencerId);		
		screenIds.put("drumPads", drumPadsId);		
		screenIds.put("synthesizerMain", synthesizerMainId);		
		screenIds.put("polySequencer", polySequencerId);
		screenIds.put("pianoRoll", pianoRollId);
		screenIds.put("gprd_mixer", gprdMixerId);
	}
	
	protected BaseActivity activity;
	protected Handler handler;
	/**
	 * Each manager gets its own touch dispatcher, created along with the instance.
	 */
	protected ViewTouchDispatcher viewState = new ViewTouchDispatcher();
	
	protected ScreenManager(BaseActivity activity) {
		super();
		this.activity = activity;
		// The handler is created once per manager, after the activity is stored.
		handler = HandlerFactory.newMainHandler();	
	}
	
	/**
	 * Returns whatever buildScreen gives, null included. A non-null screen's root view is set to
	 * fill its parent and made INVISIBLE, which, unlike GONE, still takes part in layout once the
	 * view is attached.
	 */
	protected BaseScreen createHiddenView(int layoutId) {
		BaseScreen view = buildScreen(layoutId);
		if (view != null) {
			view.rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view.rootView.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}
	
	/**
	 * Builds the screen for a layout id. createHiddenView accepts a null result.
	 */
	protected abstract BaseScreen buildScreen(int layoutId);
}
