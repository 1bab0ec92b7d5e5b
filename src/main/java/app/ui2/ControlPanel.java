/*
 * Holds the state of one control panel strip and copies it onto its Android widgets. Each public
 * setter writes one or more package fields, then posts a matching Runnable through a view. That
 * Runnable runs later on the UI thread and reads the fields at that time, so a value set twice
 * before it runs is shown only once, at its latest value. Some setters return early when the value
 * is unchanged; the others post on every call. applyMode, updateStepIcon and updateSendIcon map
 * small indices to drawables and labels. ControlPanel is abstract and adds no abstract methods of
 * its own here.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.TextSpacing;
import audio.meter.AudioFormat2;
import audio.meter.TextFormatter;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.xypad.XyPad;

public abstract class ControlPanel
extends BasePanel
	{

	/**
	 * Fixed in the constructor and read only as the second argument to TextSpacing.abbreviate in
	 * setTrackInfo.
	 */
	private int panelIndex;

	String titleText;
	String subtitleText;
	String detailText;
	/**
	 * Last string passed to setTrackInfo, kept so the next call can compare against it by
	 * reference.
	 */
	String currentValue;

	public boolean muteChecked;
	public boolean armedState;
	public boolean recordActive;
	/**
	 * Only the value 1 selects onBackground in padBackgroundUpdater; every other value selects
	 * offBackground.
	 */
	byte modeIndex;
	public boolean recordState;
	public boolean panelSwapped;
	public boolean monitorChecked;
	boolean stepActive;
	/**
	 * Read with stepActive by updateStepIcon; only 0 through 6 have drawables.
	 */
	int stepIndex;
	boolean sendActive;
	int sendIndex;
	public boolean soloChecked;
	public boolean loopChecked;
	public boolean latchedState;
	public boolean panelVisible;
	boolean backgroundActive;
	CharSequence currentLabel;
	boolean virtualOn;
	String secondaryText;
	public String secondaryTextOn;
	public String secondaryTextOff;
	boolean secondarySelected;
	public boolean sliderEnabled;
	public String titleDefault;
	public String titleAlt;
	public String subtitleDefault;
	public String titleCurrent;
	public String subtitleAlt;
	/**
	 * Read by applyMode when modeUpdater runs; only 0 through 8 change the pads.
	 */
	int presetIndex;
	public CharSequence primaryLabel;
	public CharSequence secondaryLabel;
	public CharSequence tertiaryLabel;
	public CharSequence sendLabel0;
	public CharSequence sendLabel1;
	public CharSequence sendLabel2;
	public CharSequence sendLabel3;
	public CharSequence sendLabel4;
	public CharSequence sendLabel5;
	public CharSequence sendLabel6;
	public CharSequence sendLabel7;
	Drawable currentIcon;
	public Drawable iconOnBase;
	public Drawable iconOffBase;
	public Drawable iconOnAlt;
	public Drawable iconOffAlt;
	public Drawable iconOn;
	public Drawable iconOff;
	public Drawable iconOnFirst;
	public Drawable iconOffFirst;
	public Drawable defaultPad0;
	public Drawable defaultPad1;
	public Drawable defaultPad2;
	public Drawable defaultPad3;
	public Drawable defaultPad4;
	public Drawable defaultPad5;
	public Drawable defaultPad6;
	public Drawable defaultPad7;
	public Drawable activePad0;
	public Drawable activePad1;
	public Drawable activePad2;
	public Drawable activePad3;
	public Drawable activePad4;
	public Drawable activePad5;
	public Drawable activePad7;
	public Drawable activePad8;
	public Drawable backgroundOn;
	public Drawable backgroundOff;
	public Drawable stepOn0;
	public Drawable stepOn1;
	public Drawable stepOn2;
	public Drawable stepOn3;
	public Drawable stepOn4;
	public Drawable stepOn5;
	public Drawable stepOn6;
	public Drawable stepOff0;
	public Drawable stepOff1;
	public Drawable stepOff2;
	public Drawable stepOff3;
	public Drawable stepOff4;
	public Drawable stepOff5;
	public Drawable stepOff6;
	public Drawable onBackground;
	public Drawable offBackground;
	public Drawable monitorOnIcon;
	public Drawable monitorOffIcon;
	Drawable monitorIcon;



	public View panelA;
	public View panelB;
	public View panelC;
	public View panelD;
	public View panelE;

	public DynamicTextView trackNameLabel;
	public DynamicTextView titleView;
	public DynamicTextView subtitleView;
	public DynamicTextView detailView;
	public DynamicTextView labelL1;
	public DynamicTextView labelM1;
	public DynamicTextView valueLabelK;
	public DynamicTextView valueLabel;
	public DynamicTextView titleLabel;
	public DynamicTextView subtitleLabel;
	public DynamicTextView detailLabel;
	public DynamicTextView hintLabel;
	public CustomToggleButton muteToggle;
	public CustomToggleButton soloToggle;
	public CustomToggleButton armToggle;
	public CustomToggleButton latchToggle;
	public CustomToggleButton monitorToggle;
	public CustomButton iconButton;
	public CustomButton stepButton;
	public CustomButton sendButton;
	public CustomButton padMainButton;
	public CustomButton pad0;
	public CustomButton pad1;
	public CustomButton pad2;
	public CustomButton pad3;
	public CustomButton pad4;
	public CustomButton pad5;
	public CustomButton pad6;
	public CustomButton pad7;
	public CustomToggleButton recordToggle;
	public CustomToggleButton checkToggle;
	public CustomToggleButton recordActiveToggle;
	public CustomToggleButton backgroundToggle;
	public VerticalSeekBar levelSliderA;
	public VerticalSeekBar levelSliderB;
	public VerticalSeekBar levelSliderC;
	public VerticalSeekBar levelSliderD;
	public VerticalSeekBar levelSliderY;
	public VerticalSeekBar levelSliderZ;
	public VerticalSeekBar levelSliderG;
	public VerticalSeekBar levelSliderH;
	public VerticalSeekBar levelSliderJ;
	
	public XyPad xyPad;

	public ControlPanel(int myPanelIndex)
		{
		panelIndex = myPanelIndex;
		}
		
	/**
	 * Applies the drawable for backgroundActive to backgroundToggle; the choice is made on the UI
	 * thread so it follows the latest setHighlighted call.
	 */
	private Runnable backgroundUpdater = new Runnable()
		{ public void run() { Drawable drawable = backgroundActive ? backgroundOn : backgroundOff;
		  backgroundToggle.setBackground(drawable); } };

	private Runnable checkedUpdater = new Runnable()
		{ public void run() { checkToggle.setChecked(recordState); } };

	/**
	 * With panelSwapped true panelB is shown and panelA is GONE, which removes it from layout;
	 * false reverses them, so exactly one of the pair is visible.
	 */
	private Runnable visibilityUpdater = new Runnable()
		{ public void run() { if (panelSwapped)
		  { panelA.setVisibility(View.GONE); panelB.setVisibility(View.VISIBLE); }
		  else { panelA.setVisibility(View.VISIBLE); panelB.setVisibility(View.GONE); } } };

	private Runnable labelUpdater = new Runnable()
		{ public void run() { titleView.setText(titleText);
		  subtitleView.setText(subtitleText); detailView.setText(detailText);     } };

	private Runnable muteUpdater = new Runnable()
		{ public void run() { muteToggle.setChecked(muteChecked); } };

	/**
	 * panelVisible true shows panelD and removes panelC from layout; false does the opposite.
	 */
	private Runnable panelVisibilityUpdater = new Runnable()
		{ public void run() { if (panelVisible)
		  { panelC.setVisibility(View.GONE); panelD.setVisibility(View.VISIBLE); }
		  else { panelC.setVisibility(View.VISIBLE); panelD.setVisibility(View.GONE); } } };

	/**
	 * Defers applyMode to the UI thread because it changes many pad views.
	 */
	private Runnable modeUpdater = new Runnable()
		{ public void run() { applyMode(presetIndex); } };

	private Runnable secondaryLabelUpdater = new Runnable()
		{ public void run() { levelSliderY.setSecondaryActive(secondarySelected);
		  trackNameLabel.setText(secondaryText); } };

	private Runnable enabledUpdater = new Runnable()
		{ public void run() { levelSliderB.setEnabled(sliderEnabled); } };

	private Runnable soloUpdater = new Runnable()
		{ public void run() { soloToggle.setChecked(soloChecked); } };

	/**
	 * Copies loopChecked into recordToggle.
	 */
	private Runnable armUpdater = new Runnable()
		{ public void run() { recordToggle.setChecked(loopChecked); } };

	private Runnable padBackgroundUpdater = new Runnable()
		{ public void run() { Drawable drawable = modeIndex == 1 ? onBackground : offBackground;
		  padMainButton.setBackground(drawable); } };

	private Runnable recordUpdater = new Runnable()
		{ public void run() { recordActiveToggle.setChecked(recordActive); } };

	private Runnable monitorUpdater = new Runnable()
		{ public void run() { monitorToggle.setChecked(monitorChecked); } };

	private Runnable monitorBackgroundUpdater = new Runnable()
		{ public void run() { monitorToggle.setBackground(monitorIcon); } };

	/**
	 * Posted by setStepIndex; stepRefreshUpdater below runs the same body and is posted by
	 * setStepActive.
	 */
	private Runnable stepUpdater = new Runnable()
		{ public void run() { updateStepIcon(stepIndex, stepActive); } };

	private Runnable stepRefreshUpdater = new Runnable()
		{ public void run() { updateStepIcon(stepIndex, stepActive); } };

	private Runnable sendUpdater = new Runnable()
		{ public void run() { updateSendIcon(sendIndex, sendActive); } };

	/**
	 * Copies armedState into armToggle.
	 */
	private Runnable muteToggleUpdater = new Runnable()
		{ public void run() { armToggle.setChecked(armedState); } };

	private Runnable latchUpdater = new Runnable()
		{ public void run() { latchToggle.setChecked(latchedState); } };

	/**
	 * Applies the icon, the virtualOn flag and the label in one run, so the three fields set by
	 * one set*Icon call reach iconButton together.
	 */
	private Runnable iconUpdater = new Runnable()
		{ public void run() { iconButton.setBackground(currentIcon);
		  iconButton.setVirtualOn(virtualOn); iconButton.setText(currentLabel); } };

	/**
	 * Highlights at most one of the eight pads: the chosen pad gets its active drawable and
	 * virtualOn true, every other pad gets its default drawable and false. For example index 1
	 * lights pad3 with activePad1, and index 6 lights pad0 with activePad0. Indices 3 and 4 use
	 * titleAlt and subtitleAlt; the rest use the default pair. An index outside 0 to 8 matches no
	 * case and leaves every widget as it was.
	 */
	public void applyMode(int index)
		{
		switch(index)
			{
			case 0:
				pad0.setBackground(defaultPad0);
				pad1.setBackground(defaultPad1);
				pad2.setBackground(defaultPad2);
				pad3.setBackground(defaultPad3);
				pad4.setBackground(defaultPad4);
				pad5.setBackground(defaultPad5);
				pad6.setBackground(defaultPad6);
				pad7.setBackground(defaultPad7);
				pad0.setVirtualOn(false);
				pad1.setVirtualOn(false);
				pad2.setVirtualOn(false);
				pad3.setVirtualOn(false);
				pad4.setVirtualOn(false);
				pad5.setVirtualOn(false);
				pad6.setVirtualOn(false);
				pad7.setVirtualOn(false);
				labelM1.setText(titleDefault);
				// titleCurrent is only stored, not shown; labelM1 above is the label that is
				// displayed.
				titleCurrent = subtitleDefault; break;
			case 1:
				pad0.setBackground(defaultPad0);
				pad1.setBackground(defaultPad1);
				pad2.setBackground(defaultPad2);
				pad3.setBackground(activePad1);
				pad4.setBackground(defaultPad4);
				pad5.setBackground(defaultPad5);
				pad6.setBackground(defaultPad6);
				pad7.setBackground(defaultPad7);
				pad0.setVirtualOn(false);
				pad1.setVirtualOn(false);
				pad2.setVirtualOn(false);
				pad3.setVirtualOn(true);
				pad4.setVirtualOn(false);
				pad5.setVirtualOn(false);
				pad6.setVirtualOn(false);
				pad7.setVirtualOn(false);
				labelM1.setText(titleDefault);
				titleCurrent = subtitleDefault; break;
			case 2:
				pad0.setBackground(defaultPad0);
				pad1.setBackground(activePad2);
				pad2.setBackground(defaultPad2);
				pad3.setBackground(defaultPad3);
				pad4.setBackground(defaultPad4);
				pad5.setBackground(defaultPad5);
				pad6.setBackground(defaultPad6);
				pad7.setBackground(defaultPad7);
				pad0.setVirtualOn(false);
				pad1.setVirtualOn(true);
				pad2.setVirtualOn(false);
				pad3.setVirtualOn(false);
				pad4.setVirtualOn(false);
				pad5.setVirtualOn(false);
				pad6.setVirtualOn(false);
				pad7.setVirtualOn(false);
				labelM1.setText(titleDefault);
				titleCurrent = subtitleDefault; break;
			case 3:
				pad0.setBackground(defaultPad0);
				pad1.setBackground(defaultPad1);
				pad2.setBackground(defaultPad2);
				pad3.setBackground(defaultPad3);
				pad4.setBackground(activePad3);
				pad5.setBackground(defaultPad5);
				pad6.setBackground(defaultPad6);
				pad7.setBackground(defaultPad7);
				pad0.setVirtualOn(false);
				pad1.setVirtualOn(false);
				pad2.setVirtualOn(false);
				pad3.setVirtualOn(false);
				pad4.setVirtualOn(true);
				pad5.setVirtualOn(false);
				pad6.setVirtualOn(false);
				pad7.setVirtualOn(false);
				labelM1.setText(titleAlt);
				titleCurrent = subtitleAlt; break;
			case 4:
				pad0.setBackground(defaultPad0);
				pad1.setBackground(defaultPad1);
				pad2.setBackground(defaultPad2);
				pad3.setBackground(defaultPad3);
				pad4.setBackground(defaultPad4);
				pad5.setBackground(activePad4);
				pad6.setBackground(defaultPad6);
				pad7.setBackground(defaultPad7);
				pad0.setVirtualOn(false);
				pad1.setVirtualOn(false);
				pad2.setVirtualOn(false);
				pad3.setVirtualOn(false);
				pad4.setVirtualOn(false);
				pad5.setVirtualOn(true);
				pad6.setVirtualOn(false);
				pad7.setVirtualOn(false);
				labelM1.setText(titleAlt);
				titleCurrent = subtitleAlt; break;
			case 5:
				pad0.setBackground(defaultPad0);
				pad1.setBackground(defaultPad1);
				pad2.setBackground(activePad5);
				pad3.setBackground(defaultPad3);
				pad4.setBackground(defaultPad4);
				pad5.setBackground(defaultPad5);
				pad6.setBackground(defaultPad6);
				pad7.setBackground(defaultPad7);
				pad0.setVirtualOn(false);
				pad1.setVirtualOn(false);
				pad2.setVirtualOn(true);
				pad3.setVirtualOn(false);
				pad4.setVirtualOn(false);
				pad5.setVirtualOn(false);
				pad6.setVirtualOn(false);
				pad7.setVirtualOn(false);
				labelM1.setText(titleDefault);
				titleCurrent = subtitleDefault; break;
			case 6:
				pad0.setBackground(activePad0);
				pad1.setBackground(defaultPad1);
				pad2.setBackground(defaultPad2);
				pad3.setBackground(defaultPad3);
				pad4.setBackground(defaultPad4);
				pad5.setBackground(defaultPad5);
				pad6.setBackground(defaultPad6);
				pad7.setBackground(defaultPad7);
				pad0.setVirtualOn(true);
				pad1.setVirtualOn(false);
				pad2.setVirtualOn(false);
				pad3.setVirtualOn(false);
				pad4.setVirtualOn(false);
				pad5.setVirtualOn(false);
				pad6.setVirtualOn(false);
				pad7.setVirtualOn(false);
				labelM1.setText(titleDefault);
				titleCurrent = subtitleDefault; break;
			case 7:
				pad0.setBackground(defaultPad0);
				pad1.setBackground(defaultPad1);
				pad2.setBackground(defaultPad2);
				pad3.setBackground(defaultPad3);
				pad4.setBackground(defaultPad4);
				pad5.setBackground(defaultPad5);
				pad6.setBackground(activePad7);
				pad7.setBackground(defaultPad7);
				pad0.setVirtualOn(false);
				pad1.setVirtualOn(false);
				pad2.setVirtualOn(false);
				pad3.setVirtualOn(false);
				pad4.setVirtualOn(false);
				pad5.setVirtualOn(false);
				pad6.setVirtualOn(true);
				pad7.setVirtualOn(false);
				labelM1.setText(titleDefault);
				titleCurrent = subtitleDefault; break;
			case 8:
				pad0.setBackground(defaultPad0);
				pad1.setBackground(defaultPad1);
				pad2.setBackground(defaultPad2);
				pad3.setBackground(defaultPad3);
				pad4.setBackground(defaultPad4);
				pad5.setBackground(defaultPad5);
				pad6.setBackground(defaultPad6);
				pad7.setBackground(activePad8);
				pad0.setVirtualOn(false);
				pad1.setVirtualOn(false);
				pad2.setVirtualOn(false);
				pad3.setVirtualOn(false);
				pad4.setVirtualOn(false);
				pad5.setVirtualOn(false);
				pad6.setVirtualOn(false);
				pad7.setVirtualOn(true);
				labelM1.setText(titleDefault);
				titleCurrent = subtitleDefault; break;
			}
		}
		
	/**
	 * Builds the title, duration and format strings, then shows all three at once.
	 */
	public void setTrackInfo(String newValue, AudioFormat2 audioInfo)
		{
		// skip when the same string instance is passed again
		if (newValue == this.currentValue) return;
		
		// The abbreviation depends on this panel's index, so the same track name may be shortened
		// differently in different panels.
		titleText = TextSpacing.abbreviate(newValue, panelIndex, "..");
		
		this.currentValue = newValue;
		
		// Without format information both the duration and the format text fall back to "Unknown".
		if (audioInfo != null)
			{
			subtitleText = TextFormatter.formatDuration(audioInfo.getFrameCount(), audioInfo.sampleRate);
			detailText = TextFormatter.formatFormat(audioInfo.bitDepth,
				audioInfo.sampleRate, audioInfo.channels);
			}
		else
			{
			detailText = "Unknown";
			
			subtitleText = "Unknown";
			}
		
		// Posted once after all three strings are assigned, so labelUpdater never shows a new
		// title next to the old details.
		titleView.post(labelUpdater);
		}
	
	/**
	 * Resets every level slider except levelSliderB, which this class only enables or disables,
	 * through setDisplayEnabled.
	 */
	public void resetSliders()
		{
		levelSliderZ.reset();
		levelSliderY.reset();
		levelSliderD.reset();
		levelSliderC.reset();
		levelSliderA.reset();
		levelSliderG.reset();
		levelSliderH.reset();
		levelSliderJ.reset();
		}
	
	public void setSecondaryLabel(boolean active)
		{
		// Picks the text for the chosen state; both the text and the flag are read by
		// secondaryLabelUpdater, which updates levelSliderY and trackNameLabel together.
		secondaryText = active ? secondaryTextOn : secondaryTextOff;
		
		secondarySelected = active;
		
		trackNameLabel.post(secondaryLabelUpdater);
		}
		
	/**
	 * Uses the base icon pair with virtualOn true and primaryLabel; it differs from
	 * setSecondaryIcon only in the label it uses.
	 */
	public void setPrimaryIcon(boolean active)
		{
		currentIcon = active ? iconOnBase : iconOffBase;
		
		virtualOn = true;
		
		currentLabel = primaryLabel;
		
		iconButton.post(iconUpdater);
		}
		
	public void setSecondaryIcon(boolean active)
		{
		currentIcon = active ? iconOnBase : iconOffBase;
		
		virtualOn = true;
		
		currentLabel = secondaryLabel;
		
		iconButton.post(iconUpdater);
		}
		
	/**
	 * Unlike the other two icon setters, this uses the alternate icon pair and turns virtualOn
	 * off.
	 */
	public void setTertiaryIcon(boolean active)
		{
		currentIcon = active ? iconOnAlt : iconOffAlt;
		
		virtualOn = false;
		
		currentLabel = tertiaryLabel;
		
		iconButton.post(iconUpdater);
		}
		
	/**
	 * Returns early on an unchanged value; since muteChecked starts false, a first call with false
	 * posts nothing and the toggle keeps whatever state it had.
	 */
	public void setMuteChecked(boolean enabled)
		{
		if (enabled == this.muteChecked) return;
		
		muteChecked = enabled;

		muteToggle.post(muteUpdater);
		}
		
	public void setArmed(boolean enabled)
		{
		if (enabled == armedState) return;
		
		armedState = enabled;

		armToggle.post(muteToggleUpdater);
		}
		
	public void setRecordChecked(boolean enabled)
		{
		if (enabled == recordState) return;
		
		recordState = enabled;

		checkToggle.post(checkedUpdater);
		}
		
	public void setLatched(boolean enabled)
		{
		if (enabled == latchedState) return;
		
		latchedState = enabled;

		latchToggle.post(latchUpdater);
		}
		
	public void setPadActive(boolean active)
		{
		if (active == recordActive) return;
		
		recordActive = active;

		recordActiveToggle.post(recordUpdater);
		}
		
	/**
	 * Stored without a change check, so every call reposts the pad background.
	 */
	public void setModeIndex(byte modeIndex)
		{
		this.modeIndex = modeIndex;
		
		padMainButton.post(padBackgroundUpdater);
		}
		
	public void setPanelVisible(boolean visible)
		{
		this.panelVisible = visible;
	
		muteToggle.post(panelVisibilityUpdater);
		}

	/**
	 * Sets only the on/off half of the step icon; setStepIndex picks which of the seven drawable
	 * pairs is used.
	 */
	public void setStepActive(boolean active)
		{
		this.stepActive = active; stepButton.post(stepRefreshUpdater);
		}
		
	public void setMonitorIcon(boolean active)
		{
		monitorIcon = active ? monitorOnIcon : monitorOffIcon;
		
		monitorToggle.post(monitorBackgroundUpdater);
		}
		
	public void setMonitorChecked(boolean enabled)
		{
		if (enabled == monitorChecked) return;
		
		monitorChecked = enabled;

		monitorToggle.post(monitorUpdater);
		}
	
	/**
	 * Picks the on or off drawable for the given step. For example step 2 with active true uses
	 * stepOn2. Indices outside 0 to 6 leave the background unchanged.
	 */
	void updateStepIcon(int myStepIndex, boolean active)
		{		
		switch(myStepIndex)
			{
			case 0:	stepButton.setBackground(active ? stepOn0 : stepOff0); break;
				
			case 1: stepButton.setBackground(active ? stepOn1 : stepOff1); break;
				
			case 2: stepButton.setBackground(active ? stepOn2 : stepOff2); break;
				
			case 3: stepButton.setBackground(active ? stepOn3 : stepOff3); break;
				
			case 4: stepButton.setBackground(active ? stepOn4 : stepOff4); break;
				
			case 5: stepButton.setBackground(active ? stepOn5 : stepOff5); break;
				
			case 6: stepButton.setBackground(active ? stepOn6 : stepOff6); break;
			}
		}
		
	public void setStepIndex(int index)
		{
		this.stepIndex = index;
		
		stepButton.post(stepUpdater);
		}
		
	/**
	 * A changed value updates soloChecked and sliderEnabled and posts the toggle update; an
	 * unchanged value skips that block.
	 */
	public void setSoloEnabled(boolean enabled)
		{
		if (enabled != soloChecked)
			{
			soloChecked = enabled;
			
			sliderEnabled = enabled;

			soloToggle.post(soloUpdater);
			}
		
		// Called on every call, even when soloChecked did not change, so levelSliderB is always
		// re-enabled or disabled to match.
		setDisplayEnabled(enabled);
		}
		
	public void setLoopChecked(boolean enabled)
		{
		if (enabled == loopChecked) return;
		
		loopChecked = enabled;

		recordToggle.post(armUpdater);
		}
		
	/**
	 * setSendActive and setSendIndex post the same Runnable, which reads both fields, so each call
	 * redraws the send button from the current pair.
	 */
	public void setSendActive(boolean active)
		{
		sendActive = active; sendButton.post(sendUpdater);
		}
		
	public void setSendIndex(int index)
		{
		this.sendIndex = index;
		
		sendButton.post(sendUpdater);
		}

	/**
	 * Index 0 uses its own icon pair, virtualOn false and full text width; indices 1 to 7 share
	 * iconOn and iconOff, turn virtualOn on and scale the text to 95 percent width. Other indices
	 * change nothing.
	 */
	void updateSendIcon(int myStepIndex, boolean active)
		{
		switch(myStepIndex)
			{
			case 0:	sendButton.setBackground(
						active ? iconOnFirst : iconOffFirst);
					sendButton.setText(sendLabel0);
					sendButton.setVirtualOn(false);
					sendButton.setTextScaleX(1f); break;
				
			case 1: sendButton.setBackground(
						active ? iconOn : iconOff);
					sendButton.setText(sendLabel1);
					sendButton.setVirtualOn(true);
					sendButton.setTextScaleX(0.95f); break;
				
			case 2: sendButton.setBackground(
						active ? iconOn : iconOff);
					sendButton.setText(sendLabel2);
					sendButton.setVirtualOn(true);
					sendButton.setTextScaleX(0.95f); break;
				
			case 3: sendButton.setBackground(
						active ? iconOn : iconOff);
					sendButton.setText(sendLabel3);
					sendButton.setVirtualOn(true);
					sendButton.setTextScaleX(0.95f); break;
				
			case 4: sendButton.setBackground(
						active ? iconOn : iconOff);
					sendButton.setText(sendLabel4);
					sendButton.setVirtualOn(true);
					sendButton.setTextScaleX(0.95f); break;
				
			case 5: sendButton.setBackground(
						active ? iconOn : iconOff);
					sendButton.setText(sendLabel5);
					sendButton.setVirtualOn(true);
					sendButton.setTextScaleX(0.95f); break;
				
			case 6: sendButton.setBackground(
						active ? iconOn : iconOff);
					sendButton.setText(sendLabel6);
					sendButton.setVirtualOn(true);
					sendButton.setTextScaleX(0.95f); break;
				
			case 7: sendButton.setBackground(
						active ? iconOn : iconOff);
					sendButton.setText(sendLabel7);
					sendButton.setVirtualOn(true);
					sendButton.setTextScaleX(0.95f); break;
			}
		}
		
		
	/**
	 * Posted on every call, with no equality check.
	 */
	public void setHighlighted(boolean enabled)
		{
		backgroundActive = enabled;
		
		backgroundToggle.post(backgroundUpdater);
		}
	
	public void setDisplayEnabled(boolean enabled)
		{
		sliderEnabled = enabled;
		
		levelSliderB.post(enabledUpdater);
		}
		
	/**
	 * Posted through checkToggle, but visibilityUpdater changes panelA and panelB.
	 */
	public void setExpanded(boolean expanded)
		{
		this.panelSwapped = expanded;
		
		checkToggle.post(visibilityUpdater);
		}
	
	/**
	 * The whole pad update in applyMode runs later on the UI thread through pad0's queue.
	 */
	public void setPresetIndex(int index)
		{
		this.presetIndex = index;
		
		pad0.post(modeUpdater);
		}
	
	}
