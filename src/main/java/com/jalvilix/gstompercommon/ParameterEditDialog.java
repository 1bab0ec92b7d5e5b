/*
 * Opens a dialog with six effect-category tabs and turns each enabled row into a button that
 * passes the effect's index to an ItemSelector and closes the dialog. showTabbedDialog builds the
 * layout, wires a tab listener that fills pages lazily through the populate methods, and adds the
 * tabs in the dialog's show callback. The dialog field blocks a second dialog while one is open,
 * and the static currentTabTag carries the user's last tab across dialogs.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTabHost;

import java.util.HashSet;
import java.util.Set;

import app.dialog.ExtendedAlertBuilder;
import sampler.EfxProvider;

/**
 * Tabbed picker of effect types. It has no view of its own: it borrows the parent's activity, view
 * root and container, and passes the background and interaction-lock queries on to the parent. At
 * most one dialog is open at a time.
 */
public class ParameterEditDialog extends BaseCommonScreen {
	
	/**
	 * Shared by all instances and null until the user picks a tab; it is written only while a
	 * dialog opened without an explicit initial tab is showing, so show2 reopens on the last tab
	 * picked.
	 */
	static String currentTabTag;

	/**
	 * Receives the chosen effect; items is the provider whose indexOfEffect maps each row's text
	 * to the index passed to select.
	 */
	protected abstract static class ItemSelector {
		EfxProvider items;

		public abstract void select(int index);

		ItemSelector(EfxProvider items) {
			this.items = items;
		}
	}
	
	protected BaseCommonScreen parent;
	
	public ParameterEditDialog(BaseCommonScreen parent) {
		super(parent.activity, null);
		this.rootView = parent.rootView;
		this.container = parent.container;
		this.parent = parent;
	}
	
	/**
	 * Returns the name unchanged, or "-" for null.
	 */
	static String nullToDash(String trackName) {
		return (trackName == null ? "-" : trackName);
	}
	
	/**
	 * Non-null only while a dialog built by showTabbedDialog exists; its dismiss listener resets
	 * it, and showTabbedDialog opens nothing until then.
	 */
	Dialog dialog = null;
	
	/**
	 * Does nothing when no dialog is open.
	 */
	protected void dismissDialog3() {
		if(dialog != null) dialog.dismiss();
	}
	
	@Override
	public void release() {
		super.release();
		// After this, addLockable and isInteractionLocked can no longer be called, because
		// both dereference parent.
		parent = null;
	}

	/**
	 * The argument shadows the parent field; only the superclass behavior runs.
	 */
	@Override
	public void attachViewGroup(ViewGroup parent) {
		super.attachViewGroup(parent);
	}
	
	@Override
	public void addLockable(View view) {
		parent.addLockable(view);
	}
	
	void addOptionRow(View view, int buttonId, final String text, final ItemSelector selector) {
		final int i = selector.items.indexOfEffect(text);
		if(i != -1 || "<none>".equals(text)) {
			CustomButton btn = findButton(view, buttonId);
			btn.setText(text);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// i is looked up once when the row is built, so this button keeps reporting
					// that index.
					selector.select(i);
					dismissDialog3();
				}
			});
		} else {
			findDisabledButton(view, buttonId).setText(text);
		}
	}
	
	/**
	 * dialog here is the tab page view, not the Dialog. Each populate method styles the page's
	 * frame, then wires one row per effect name; a name must match indexOfEffect exactly for its
	 * row to be enabled.
	 */
	void populateDelayTab(View dialog, final ItemSelector selector) {
		View frame = dialog.findViewById(ViewIds.frame);
		applyFrameBackground(frame);
		
		Resources res = getResources();
		
		addOptionRow(dialog, ViewIds.stereoDelay, "Stereo Delay", selector);				
		addOptionRow(dialog, ViewIds.singleXDelay, "Single X-Delay", selector);
		addOptionRow(dialog, ViewIds.dualXDelay, "Dual X-Delay", selector);
		addOptionRow(dialog, ViewIds.lfoXDelay, "LFO X-Delay", selector);
		addOptionRow(dialog, ViewIds.reverb, "Reverb", selector);
		addOptionRow(dialog, ViewIds.reverbXLarge, "Reverb (X-Large)", selector);
		addOptionRow(dialog, ViewIds.shortDelay, "Short Delay", selector);		
	}
		
	@Override
	protected boolean isInteractionLocked() {
		return parent.isInteractionLocked();
	}
		
	void populateDistortionTab(View dialog, final ItemSelector selector) {
		View frame = dialog.findViewById(ViewIds.frame);
		applyFrameBackground(frame);
		
		Resources res = getResources();
				
		addOptionRow(dialog, ViewIds.distortion, "Distortion", selector);
		addOptionRow(dialog, ViewIds.overdrive, "Overdrive", selector);
		addOptionRow(dialog, ViewIds.overdriveII, "Overdrive II", selector);
		addOptionRow(dialog, ViewIds.saturation, "Saturation", selector);
		addOptionRow(dialog, ViewIds.bitCrusher, "Bit Crusher", selector);
		addOptionRow(dialog, ViewIds.waveshaper, "Waveshaper", selector);
		addOptionRow(dialog, ViewIds.benderDistortion, "Bender Distortion", selector);
	}
	
	void populateDynamicsTab(View dialog, final ItemSelector selector) {
		View frame = dialog.findViewById(ViewIds.frame);
		applyFrameBackground(frame);
		
		Resources res = getResources();
		
		addOptionRow(dialog, ViewIds.compressorLimiter, "Compressor/Limiter", selector);
		addOptionRow(dialog, ViewIds.compressorLimiterII, "Compressor/Limiter II", selector);
		addOptionRow(dialog, ViewIds.compressorSimple, "Compressor (simple)", selector);
		addOptionRow(dialog, ViewIds.limiterSimple, "Limiter (simple)", selector);
		addOptionRow(dialog, ViewIds.stereoTool, "Stereo Tool", selector);
		addOptionRow(dialog, ViewIds.gate, "Gate", selector);
		addOptionRow(dialog, ViewIds.transientShaper, "Transient Shaper", selector);
		addOptionRow(dialog, ViewIds.exciter, "Exciter", selector);
		addOptionRow(dialog, ViewIds.bottomBooster, "Bottom Booster", selector);
		addOptionRow(dialog, ViewIds.stereoEnhancer, "Stereo Enhancer", selector);
	}

	void populateFilterTab(View dialog, final ItemSelector selector) {
		View frame = dialog.findViewById(ViewIds.frame);
		applyFrameBackground(frame);
		
		Resources res = getResources();
		
		addOptionRow(dialog, ViewIds.lpFilter12, "LP Filter 12dB", selector);
		addOptionRow(dialog, ViewIds.lpFilter24, "LP Filter 24dB", selector);
		addOptionRow(dialog, ViewIds.bpFilter12, "BP Filter 12dB", selector);
		addOptionRow(dialog, ViewIds.moogLpFilter24, "Moog LP Filter 24dB", selector);
		addOptionRow(dialog, ViewIds.equalizer1Band, "Equalizer (1-Band)", selector);
		addOptionRow(dialog, ViewIds.hpFilter12, "HP Filter 12dB", selector);
		addOptionRow(dialog, ViewIds.hpFilter24, "HP Filter 24dB", selector);
		addOptionRow(dialog, ViewIds.notchFilter12, "Notch Filter 12dB", selector);
		addOptionRow(dialog, ViewIds.moogHpFilter24, "Moog HP Filter 24dB", selector);
		addOptionRow(dialog, ViewIds.equalizer2Band, "Equalizer (2-Band)", selector);
	}
	
	void populateModulationTab(View dialog, final ItemSelector selector) {
		View frame = dialog.findViewById(ViewIds.frame);
		applyFrameBackground(frame);
		
		Resources res = getResources();
		
		addOptionRow(dialog, ViewIds.tremolo, "Tremolo", selector);
		addOptionRow(dialog, ViewIds.autoPanner, "Auto Panner", selector);
		addOptionRow(dialog, ViewIds.chorusFlanger, "Chorus/Flanger", selector);		
		addOptionRow(dialog, ViewIds.phaser, "Phaser", selector);
		addOptionRow(dialog, ViewIds.staticPhaser, "Static Phaser", selector);				
	}
	
	void populatePitchTab(View dialog, final ItemSelector selector) {
		View frame = dialog.findViewById(ViewIds.frame);
		applyFrameBackground(frame);
		
		Resources res = getResources();
		
		addOptionRow(dialog, ViewIds.singlePitchShifter, "Single Pitch Shifter", selector);
		addOptionRow(dialog, ViewIds.dualPitchShifter, "Dual Pitch Shifter", selector);
		addOptionRow(dialog, ViewIds.granulator, "Granulator", selector);				
		addOptionRow(dialog, ViewIds.panVol, "Pan/Vol", selector);		
		addOptionRow(dialog, ViewIds.vocoderA, "Vocoder A (8-Band)", selector);
		addOptionRow(dialog, ViewIds.vocoderB, "Vocoder B (8-Band)", selector);
		addOptionRow(dialog, ViewIds.vocoderC, "Vocoder C (8-Band)", selector);
		addOptionRow(dialog, ViewIds.vocoderD, "Vocoder D (8-Band)", selector);
	}

	protected void show2(final ItemSelector selector) {		
		showTabbedDialog(selector, null);
	}
	
	/**
	 * Returns at once while a dialog is open. A non-null initialTab chooses the first tab shown
	 * and also keeps the user's tab changes out of currentTabTag.
	 */
	protected void showTabbedDialog(final ItemSelector selector, final String initialTab) {
		if(dialog != null) return; // avoid overlapping
		
		Resources res = getResources();
		// These titles serve as both the tab tags and the ids compared in onTabSelected, so
		// currentTabTag always holds one of them.
		final String dynamicsTab = res.getString(StringIds.dynamicsTab);
		final String distortionTab = res.getString(StringIds.distortionTab);
		final String delayTab = res.getString(StringIds.delayTab);
		final String modulationTab = res.getString(StringIds.modulationTab);
		final String filterTab = res.getString(StringIds.filterTab);
		final String pitchTab = res.getString(StringIds.pitchTab);
		
		LayoutInflater factory = LayoutInflater.from(activity);
		View layout = factory.inflate(LayoutIds.effectTypeDialog, null);
		final View dynamicsPage = layout.findViewById(ViewIds.tabDynamics);
		final View distortionPage = layout.findViewById(ViewIds.tabDistortion);
		final View delayPage = layout.findViewById(ViewIds.tabDelay);
		final View modulationPage = layout.findViewById(ViewIds.tabModulation);
		final View filterPage = layout.findViewById(ViewIds.tabFilter);
		final View pitchPage = layout.findViewById(ViewIds.tabPitch);
			
		final CustomTabHost tabs = (CustomTabHost)layout.findViewById(android.R.id.tabhost);
		tabs.setOnTabChangedAdapter(new CustomTabHost.TabChangeListener() {
			// started keeps the first selection the host reports from counting as a user pick;
			// only later selections reach currentTabTag.
			private boolean started = false;
			private Set<String> handled = new HashSet<String>();
		
			@Override
			public void onTabSelected(String tabId) {				
				if(started) {
					if(initialTab == null) {
						currentTabTag = tabId;
					}
				} else {
					started = true;
				}
								
				// each tab page is filled only the first time it is shown
				if(!handled.contains(tabId)) {
					handled.add(tabId);
					
					// An id that matches none of the six titles is still marked handled and fills
					// no page.
					if(dynamicsTab.equals(tabId)) {
						populateDynamicsTab(dynamicsPage, selector);
					} else if(distortionTab.equals(tabId)) {
						populateDistortionTab(distortionPage, selector);
					} else if(delayTab.equals(tabId)) {
						populateDelayTab(delayPage, selector);
					} else if(modulationTab.equals(tabId)) {
						populateModulationTab(modulationPage, selector);
					} else if(filterTab.equals(tabId)) {
						populateFilterTab(filterPage, selector);
					} else if(pitchTab.equals(tabId)) {
						populatePitchTab(pitchPage, selector);
					}
				}	
			}			
		});
		// Tabs are added in the show callback, after the listener above is installed. The first
		// tab is chosen in order: the explicit initialTab, else tab 0 when nothing was saved, else
		// the saved currentTabTag.
		Dialog dialog = new ExtendedAlertBuilder(activity)
		.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			  tabs.initTabs();
			  tabs.addContentTab(ViewIds.tabDynamics, dynamicsTab, dynamicsTab);
			  tabs.addContentTab(ViewIds.tabDistortion, distortionTab, distortionTab);
			  tabs.addContentTab(ViewIds.tabDelay, delayTab, delayTab);
			  tabs.addContentTab(ViewIds.tabModulation, modulationTab, modulationTab);
			  tabs.addContentTab(ViewIds.tabFilter, filterTab, filterTab);
			  tabs.addContentTab(ViewIds.tabPitch, pitchTab, pitchTab);

			  // Example: show2 passes null, so the first dialog opens on tab 0; if the user moves
			  // to the filter tab, the next show2 opens on the filter tab.
			  if(initialTab != null) {
				  tabs.setCurrentTabHostTabByTag(initialTab); 
			  } else if(currentTabTag == null) {
				  tabs.setCurrentTabHostTab(0);					  
			  } else {
				  tabs.setCurrentTabHostTabByTag(currentTabTag);
			  }				  
			}}
		)
		.setView(layout)
		.create();
		
		// The local dialog shadows the field. Storing it before show lets any later call return
		// early until dismissal.
		this.dialog = dialog;
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Row clicks reach this through dismissDialog3, so the next showTabbedDialog can
				// open a fresh dialog.
				ParameterEditDialog.this.dialog = null;
			}
		});
		
		dialog.show();
	}
}
