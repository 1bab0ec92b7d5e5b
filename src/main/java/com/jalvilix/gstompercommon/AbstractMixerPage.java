/*
 * Builds a mixer screen of six channel strips and the dialogs that edit them. Each attach hands
 * the container to the helper panels and calls buildChannelRows, which uses state.playState and
 * state.groupIndex to pick six tracks (page 0) or six voices (page 1), builds one KnobPanel per
 * strip through buildChannelRow and wires its buttons. Strip buttons open three kinds of dialog
 * per page (control dialog, parameter dialog, slot menu), which link to one another, and each show
 * method opens nothing while its helper already has a dialog open. Slot buttons route through
 * applyEffect to send an effect choice to state. The shared state object receives the strips and a
 * PageHandler, whose messages rebuild the strips or ask the activity to change layout.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.rotaryknob.RotaryKnob;
import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.ReleaseAwareButton;

import app.display.MainHandler;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.display.Prefs;
import app.display.ProgressDrawables;
import app.dialog.DialogUtils;
import app.midi.MidiParamTables;
import app.sequencer.ParamPatch;
import app.sequencer.EmulatorCore;
import app.touch.BaseScreen;
import app.ui2.KnobPanel;
import app.ui2.ModeButtonGroup;
import app.ui2.RepeatButtonControl;
import app.ui2.ToggleHolder;
import app.ui2.XyPadPanel;
import sampler.EfxProvider;

import java.lang.ref.WeakReference;

public abstract class AbstractMixerPage extends MorphGroupSetup
{
	/**
	 * True until the first buildChannelRows finishes. buildChannelRow applies the frame, padding,
	 * margins and horizontal-meter styling only while it is true, so later rebuilds keep the
	 * styling from the first build instead of applying it again. Later rebuilds come from another
	 * attachViewGroup or a PageHandler message.
	 */
	boolean initialBuild=true;

    /**
     * Passed to state.bindTrackViews together with the strips; its messages are handled by
     * PageHandler, which holds this page only weakly.
     */
    final Handler handler = new PageHandler(this);

	/**
	 * Passed to firstPopupHelper.showDialog by both parameter dialogs; its argument goes straight
	 * to state.clearSlot, the same call release makes for pages 0 and 1.
	 */
	com.jalvilix.gstompercommon.DialogPage.DismissCallback firstParamListener = new com.jalvilix.gstompercommon.DialogPage.DismissCallback()
	{
        @Override
		public void onSelected(int delta1)
		{
			state.clearSlot(delta1);
		}
    };

	/**
	 * Passed to secondPopupHelper.showDialog by both control dialogs; forwards its argument to
	 * state.clearPendingTask.
	 */
	com.jalvilix.gstompercommon.ControlDialogPanel.ResultCallback secondParamListener = new com.jalvilix.gstompercommon.ControlDialogPanel.ResultCallback()
	{
        @Override
		public void onResult(int delta1)
		{
			state.clearPendingTask(delta1);
		}
    };

	/**
	 * Passed to sliderHelper.showDialog by both slot menus; forwards its argument to
	 * state.clearSlotEntry.
	 */
	com.jalvilix.gstompercommon.SettingsPanel.DismissCallback thirdParamListener = new com.jalvilix.gstompercommon.SettingsPanel.DismissCallback()
	{
        @Override
		public void onDismissed(int delta1)
		{
			state.clearSlotEntry(delta1);
		}
    };

	/**
	 * Helper panels are built with this page during field initialisation, and one instance of each
	 * serves page 0 and page 1. That is why each show method checks the shared helper's open
	 * dialog rather than a per-page one. release and attachViewGroup forward to all seven helpers.
	 * pause and handleBackPressed forward only to firstPopupHelper, secondPopupHelper and
	 * sliderHelper.
	 */
	protected com.jalvilix.gstompercommon.ParameterEditDialog selectionHelper = new com.jalvilix.gstompercommon.ParameterEditDialog(this);
	protected com.jalvilix.gstompercommon.SettingsPanel sliderHelper = new com.jalvilix.gstompercommon.SettingsPanel(this);
	protected com.jalvilix.gstompercommon.ParamDialogPanel pageHelper = new com.jalvilix.gstompercommon.ParamDialogPanel(this);
	protected com.jalvilix.gstompercommon.DialogPage firstPopupHelper = new com.jalvilix.gstompercommon.DialogPage(this);
	protected com.jalvilix.gstompercommon.ParameterSelectionMenu firstRowHelper = new com.jalvilix.gstompercommon.ParameterSelectionMenu(this);
	protected com.jalvilix.gstompercommon.ForwardingPanel nameHelper = new com.jalvilix.gstompercommon.ForwardingPanel(this);
	protected com.jalvilix.gstompercommon.ControlDialogPanel secondPopupHelper = new com.jalvilix.gstompercommon.ControlDialogPanel(this);

    /**
     * Only hands the activity and layout resource to the superclass; strips are built later, in
     * attachViewGroup.
     */
    public AbstractMixerPage(GprdBaseActivity par, int resId) {
        super(par, resId);
    }

	/**
	 * Builds the holder for one strip by capturing its child views into a new KnobPanel, setting
	 * texts from labels, registering views with addLockable or addUnlockable and storing every
	 * drawable the strip can switch between. Only one of vfxIndex and voiceIndex is a real index;
	 * the other is -1. No click handlers are set here; buildChannelRows wires them after
	 * state.bindTrackViews. A holder is returned even for an out-of-range index, with the matching
	 * field set to -1.
	 */
	private KnobPanel buildChannelRow(
	               // the view id of the mixer channel strip
	               int resid,
	               
	               // labels for the row
	               ButtonLabels labels,
	               
	               // the channel title
	               String title,
	               // track index; -1 for voice rows
	               int vfxIndex,
	               // voice index; -1 for track rows
	               int voiceIndex
				  ) {
		// Root of the strip with id resid; every lookup below is relative to it, so the same child
		// ids serve all six strips.
		final View resIdLowerK=findView(resid);
		
		KnobPanel mvh=new KnobPanel(16);

        {
            // The strip's pad-button row comes from nameHelper and is stored as mvh.listener;
            // buildChannelRows later reads its elements and its pendingState.
            mvh.listener=nameHelper.createButtonRow(resid,labels.sourceLabels);
        }

		// A track index at or past EmulatorCore.pageSize becomes -1, so the strip counts as having
		// no track. A -1 passed in for voice rows comes out as -1 from either branch.
		mvh.selectedMode= (vfxIndex >= EmulatorCore.pageSize)?-1: vfxIndex;
        // Likewise, a voice index at or past EmulatorCore.lineCount becomes -1, and the -1 passed
        // for track rows stays -1 whichever branch is taken.
        mvh.selectedIndex= (voiceIndex < EmulatorCore.lineCount)?voiceIndex:-1;

		// Each child captured below first goes to dropView; the mode button goes to removeView
		// with true and the info view to releaseView. The addLockable calls further down run after
		// these, so on a rebuild the same views pass through both steps in that order.
		dropView(resIdLowerK.findViewById(ViewIds.knob));

		dropView(resIdLowerK.findViewById(ViewIds.slider));

		dropView(resIdLowerK.findViewById(ViewIds.playSoundButton));

		dropView(resIdLowerK.findViewById(ViewIds.muteButton));

		dropView(resIdLowerK.findViewById(ViewIds.soloButton));

		dropView(resIdLowerK.findViewById(ViewIds.channelTitle));
		removeView(resIdLowerK.findViewById(ViewIds.modeButton),true);
		dropView(resIdLowerK.findViewById(ViewIds.optionButton1));

		dropView(resIdLowerK.findViewById(ViewIds.optionButton2));

		releaseView(resIdLowerK.findViewById(ViewIds.infoView));

        // The knob, slider and title are registered with addLockable as they are captured. The
        // casts require the layout to hold exactly these view types under these ids.
        addLockable(mvh.knob=(RotaryKnob) resIdLowerK.findViewById(ViewIds.knob));

		addLockable(mvh.slider=(VerticalSeekBar) resIdLowerK.findViewById(ViewIds.slider));

		addLockable(mvh.titleView=(DynamicTextView) resIdLowerK.findViewById(ViewIds.channelTitle));
		mvh.titleView.setText(title);
		
		// Both meters are captured but not registered with addLockable.
		mvh.meter=(VerticalProgressBar) resIdLowerK.findViewById(ViewIds.levelMeter);

		mvh.progressBar=(HorizontalProgressBar) resIdLowerK.findViewById(ViewIds.horizontalMeter);
		// Progress on the horizontal meter is measured against a maximum of 128.
		mvh.progressBar.setMax(128);

        // Styling done once per view: the frame and title padding, strip padding, knob, slider and
        // meter styles, meter container margins, and the horizontal meter's drawable and margins.
        if(initialBuild) {
            // The SkinLoader scale is used directly as a pixel count for padding and margins; with
            // scale 2 the title gets 2 px on its left and right.
            final int scale= SkinLoader.getScale();
            BaseCommonScreen.applyDefaultFrame(resIdLowerK, mvh.titleView);
            mvh.titleView.setPadding(scale,0,scale,0);
            {
                {
                    // The same half spacing is applied on all four sides of the strip.
                    final float base = BaseCommonScreen.halfSpacing;
                    BaseScreen.applyPadding(resIdLowerK, base, base, base, base);
                }
                // The meter style is applied with false as its second argument.
                setupKnob(mvh.knob);
                setupVerticalSeek(mvh.slider);
                setupVerticalMeterStyle(mvh.meter,false);
            }
            {
                ViewGroup vg=(ViewGroup) resIdLowerK.findViewById(ViewIds.meterContainer);
                // Multiplies the scale by 1.75 and rounds to nearest by adding 0.5 before the int
                // cast. Scale 2 gives 3.5 + 0.5 = 4.0, so 4; scale 3 gives 5.25 + 0.5 = 5.75, so
                // 5.
                final int verticalMargin= (int) ((1.75f*scale) + 0.5f);
                ViewGroup.MarginLayoutParams marginLayoutParams= (ViewGroup.MarginLayoutParams) vg.getLayoutParams();
                // The left margin is the plain scale, while top, right and bottom use the rounded
                // 1.75 value; scale 2 gives 2, 4, 4, 4.
                marginLayoutParams.setMargins(scale,verticalMargin,verticalMargin,verticalMargin);
                vg.setLayoutParams(marginLayoutParams);
            }
            {
                // The background, primary and secondary images are combined by ProgressDrawables
                // into one progress drawable for the horizontal meter.
                final Drawable trackHorizontal=SkinLoader.getDrawable("rprogress_h_bg.9.png");
                final Drawable primary=SkinLoader.getDrawable("rprogress_h_prim.9.png");
                final Drawable secondary=SkinLoader.getDrawable("rprogress_h_sec.9.png");
                final Drawable progressHorizontal=ProgressDrawables.createHorizontalProgress(trackHorizontal,primary,secondary);
                mvh.progressBar.setProgressDrawable(progressHorizontal);
                // The horizontal meter gets scale-sized left and right margins and no vertical
                // margin.
                ViewGroup.MarginLayoutParams marginLayoutParams= (ViewGroup.MarginLayoutParams) mvh.progressBar.getLayoutParams();
                marginLayoutParams.setMargins(scale,0,scale,0);
                mvh.progressBar.setLayoutParams(marginLayoutParams);
            }
        }

		// Both option buttons use setPressedStateAware(false). Each keeps three backgrounds built
		// from the lc images (active, idle and disabled), stored on the holder but not applied
		// here.
		mvh.primaryButton=(CustomButton) resIdLowerK.findViewById(ViewIds.optionButton1);
		mvh.primaryButton.setPressedStateAware(false);

		{
			// Every stored background is wrapped by TintDrawables.createLayered with null as its
			// second argument.
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"),null);
			mvh.primaryActiveBackground= layerList;
		}
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"),null);
			mvh.primaryIdleBackground= layerList;
		}
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),null);
			mvh.primaryDisabledBackground= layerList;
		}

		// The option buttons use the wider 0.3 text-box factor with labels 1 and 2.
		mvh.primaryButton.setCustomWidthTextBoxFactor(0.3f);
		mvh.primaryButton.setText(labels.label1);
		addLockable(mvh.primaryButton);
		
		mvh.secondaryButton=(CustomButton) resIdLowerK.findViewById(ViewIds.optionButton2);
		mvh.secondaryButton.setPressedStateAware(false);

		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"),null);
			mvh.secondaryActiveBackground= layerList;
		}
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"),null);
			mvh.secondaryIdleBackground= layerList;
		}
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"),null);
			mvh.secondaryDisabledBackground= layerList;
		}

		mvh.secondaryButton.setCustomWidthTextBoxFactor(0.3f);
		mvh.secondaryButton.setText(labels.label2);
		addLockable(mvh.secondaryButton);

		// The four edge views are kept on the holder with no setup here.
		mvh.firstRow=resIdLowerK.findViewById(ViewIds.edgeTop);

        mvh.secondRow=resIdLowerK.findViewById(ViewIds.edgeBottom);

        mvh.thirdRow=resIdLowerK.findViewById(ViewIds.edgeLeft);

        mvh.fourthRow=resIdLowerK.findViewById(ViewIds.edgeRight);
		
		// Extra buttons A to D get a three-state background from the on, off and disabled images
		// and are not registered with addLockable. A and B take labels 9 and 10, whose text
		// depends on playState; C and D take labels 11 and 12.
		mvh.extraButtonA =(CustomButton) resIdLowerK.findViewById(ViewIds.extraButtonA);
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false),null);
			mvh.extraButtonA.setBackground(layerList);
		}

		// the synth strips' Sequencer and Keyboard fit on the line only at the smaller factor
		mvh.extraButtonA.setCustomWidthTextBoxFactor(0.2f);
		mvh.extraButtonA.setText(labels.label9);

		mvh.extraButtonB =(CustomButton) resIdLowerK.findViewById(ViewIds.extraButtonB);
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false),null);
			mvh.extraButtonB.setBackground(layerList);
		}

		mvh.extraButtonB.setCustomWidthTextBoxFactor(0.2f);
		mvh.extraButtonB.setText(labels.label10);

		mvh.extraButtonC =(CustomButton) resIdLowerK.findViewById(ViewIds.extraButtonC);
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false),null);
			mvh.extraButtonC.setBackground(layerList);
		}

		// C and D keep the wider 0.3 factor that A and B give up.
		mvh.extraButtonC.setCustomWidthTextBoxFactor(0.3f);
		mvh.extraButtonC.setText(labels.label11);

		mvh.extraButtonD =(CustomButton) resIdLowerK.findViewById(ViewIds.extraButtonD);
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false),null);
			mvh.extraButtonD.setBackground(layerList);
		}

		mvh.extraButtonD.setCustomWidthTextBoxFactor(0.3f);
		mvh.extraButtonD.setText(labels.label12);

		// The play-sound button keeps three backgrounds. releasedDrawable is a three-state
		// drawable and is applied now; holdDrawable is the play-sound image and pressedDrawable is
		// the off image.
		mvh.pressButton =(ReleaseAwareButton) resIdLowerK.findViewById(ViewIds.playSoundButton);
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false),null);
			mvh.releasedDrawable= layerList;
		}
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"),null);
			mvh.holdDrawable= layerList;
		}
		{
			final Drawable layerList=TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"),null);
			mvh.pressedDrawable= layerList;
		}
		mvh.pressButton.setBackground(mvh.releasedDrawable);

		// smaller than the strip's one-word buttons, so that its two words fit on the line
		mvh.pressButton.setCustomWidthTextBoxFactor(0.2f);
		mvh.pressButton.setText(labels.label8);
		// This is the only strip view registered through addUnlockable instead of addLockable.
		addUnlockable(mvh.pressButton);
		
		// The mute and solo toggles get only a width factor and addLockable here. Their texts and
		// on/off drawables are set further down, and the drawables are stored but not applied.
		mvh.firstToggle =(CustomToggleButton) resIdLowerK.findViewById(ViewIds.muteButton);
		mvh.firstToggle.setCustomWidthTextBoxFactor(0.3f);
		addLockable(mvh.firstToggle);

		mvh.secondToggle =(CustomToggleButton) resIdLowerK.findViewById(ViewIds.soloButton);
		mvh.secondToggle.setCustomWidthTextBoxFactor(0.3f);
		addLockable(mvh.secondToggle);

		// The mode button allows two lines of text and gets a tooltip tied to the page container
		// and typeface. Above, it went through removeView with true rather than dropView.
		mvh.modeButton =(CustomButton) resIdLowerK.findViewById(ViewIds.modeButton);
		mvh.modeButton.setMaxLines(2);
		mvh.modeButton.setCustomWidthTextBoxFactor(0.3f);
		mvh.modeButton.setPressedStateAware(false);
		mvh.modeButton.initToolTip(container,getTypeface());
		addLockable(mvh.modeButton);

		mvh.upperButton =(CustomButton) resIdLowerK.findViewById(ViewIds.upperButton);
		// Parameters is the strip's longest word
		mvh.upperButton.setCustomWidthTextBoxFactor(0.2f);

		// The upper and lower buttons are not registered with addLockable. Their click handlers
		// come from buildChannelRows, which removes them again for inactive strips.
		mvh.lowerButton =(CustomButton) resIdLowerK.findViewById(ViewIds.lowerButton);
		mvh.lowerButton.setMaxLines(2);
		mvh.lowerButton.setCustomWidthTextBoxFactor(0.3f);

        // The info view is styled by styleSolidTextView, whose returned drawable is stored as
        // activeBackground; idleBackground is the label box drawable for the same index 1.
        mvh.activeBackground=styleSolidTextView(mvh.valueView=(DynamicSolidTwWithToolTip) resIdLowerK.findViewById(ViewIds.infoView),1);

		mvh.idleBackground=BaseCommonScreen.getLabelBoxDrawable(1);
        {
            // firstToggleOn holds a state drawable made from the mute and off images, and
            // firstToggleOff the disabled image; the solo toggle below gets the same pair with the
            // solo image.
            Drawable stateDrawable=SkinLoader.createStateDrawable("rbutton_mute.9.png","rbutton_off.9.png",true);
            Drawable layerDrawable=TintDrawables.createLayered(stateDrawable,null);
            mvh.firstToggleOn= layerDrawable;
            Drawable d2=SkinLoader.getDrawable("rbutton_disabled.9.png");
            Drawable disabledLayerDrawable=TintDrawables.createLayered(d2,null);
            mvh.firstToggleOff= disabledLayerDrawable;
        }

		mvh.firstToggle.setText(labels.label3);

        {
            Drawable stateDrawable=SkinLoader.createStateDrawable("rbutton_solo.9.png","rbutton_off.9.png",true);
            Drawable layerDrawable=TintDrawables.createLayered(stateDrawable,null);
            mvh.secondToggleOn= layerDrawable;
            Drawable d2=SkinLoader.getDrawable("rbutton_disabled.9.png");
            Drawable disabledLayerDrawable=TintDrawables.createLayered(d2,null);
            mvh.secondToggleOff= disabledLayerDrawable;
        }

		mvh.secondToggle.setText(labels.label4);

        {
            // For the upper button, upperOff is a state drawable of the lc on and off images,
            // upperOn the plain lc on image and upperIdle the disabled image. The lower button
            // below gets the same set from the non-lc images.
            Drawable stateDrawable=SkinLoader.createStateDrawable("rbutton_on_lc.9.png","rbutton_off_lc.9.png",false);
            Drawable layerDrawable=TintDrawables.createLayered(stateDrawable,null);
            mvh.upperOff= layerDrawable;
            {
                Drawable d2=SkinLoader.getDrawable("rbutton_on_lc.9.png");
                Drawable layerDrawable2=TintDrawables.createLayered(d2,null);
                mvh.upperOn= layerDrawable2;
            }
            {
                Drawable d2=SkinLoader.getDrawable("rbutton_disabled.9.png");
                Drawable layerDrawable2=TintDrawables.createLayered(d2,null);
                mvh.upperIdle= layerDrawable2;
            }
        }

		mvh.upperButton.setText(labels.label5);

        {
            Drawable stateDrawable=SkinLoader.createStateDrawable("rbutton_on.9.png","rbutton_off.9.png",false);
            Drawable layerDrawable=TintDrawables.createLayered(stateDrawable,null);
            mvh.lowerOff= layerDrawable;
            {
                Drawable d2=SkinLoader.getDrawable("rbutton_on.9.png");
                Drawable layerDrawable2=TintDrawables.createLayered(d2,null);
                mvh.lowerOn= layerDrawable2;
            }
            {
                Drawable d2=SkinLoader.getDrawable("rbutton_disabled.9.png");
                Drawable layerDrawable2=TintDrawables.createLayered(d2,null);
                mvh.lowerIdle= layerDrawable2;
            }
        }
		
		mvh.lowerButton.setText(labels.label6);
		
		// stepLabels needs at least four entries. Entry 0 becomes offLabel and entries 1 to 3
		// shift down into label0 to label2, so label0 holds the first step option, not the hyphen
		// entry.
		final String[] stepButtonLabels=labels.stepLabels;
		mvh.offLabel =stepButtonLabels[0];
		mvh.label0 =stepButtonLabels[1];
		mvh.label1 =stepButtonLabels[2];
		mvh.label2 =stepButtonLabels[3];

        {
            // Five mode drawables are built from lc images: modeOff is lc off, modeOn is its lcsel
            // variant, modeIdleDrawable is lc disabled, modeAlt0 is lc on and modeAlt is the lcsel
            // variant of lc on.
            Drawable d=SkinLoader.getDrawable("rbutton_off_lc.9.png");
            Drawable layerDrawable=TintDrawables.createLayered(d,null);
            mvh.modeOff= layerDrawable;
        }

        {
            Drawable d=SkinLoader.getDrawable("rbutton_off_lc_lcsel.9.png");
            Drawable layerDrawable=TintDrawables.createLayered(d,null);
            mvh.modeOn= layerDrawable;
        }

        {
            Drawable d=SkinLoader.getDrawable("rbutton_disabled_lc.9.png");
            Drawable layerDrawable=TintDrawables.createLayered(d,null);
            mvh.modeIdleDrawable= layerDrawable;
        }

        {
            Drawable d=SkinLoader.getDrawable("rbutton_on_lc.9.png");
            Drawable layerDrawable=TintDrawables.createLayered(d,null);
            mvh.modeAlt0= layerDrawable;
        }


        {
            Drawable d=SkinLoader.getDrawable("rbutton_on_lc_lcsel.9.png");
            Drawable layerDrawable=TintDrawables.createLayered(d,null);
            mvh.modeAlt= layerDrawable;
        }

		return mvh;
	}

	/**
	 * Wires the two effect-slot panels of a slot menu. A click opens the effect chooser through
	 * applyEffect, and a long click asks to reset the slot through ConfirmLongClickListener. Both
	 * use the panel's position in engineSpecs, 0 or 1, as the slot number, not the value given to
	 * createEffectPanel. state.bindRow then receives the play row, the panels and the page index.
	 */
	private void bindSlots(ToggleHolder autoPlayMode, XyPadPanel[] engineSpecs, int pageIndex)
	{
		// Fetched once and shared by every long-click listener made in the loop.
		final Resources res= getResources();

        for(int i=0, enginesSize=engineSpecs.length; i<enginesSize; i++) {
            XyPadPanel kv=engineSpecs[i];
            // Copied into a final local so that each anonymous listener captures its own
            // iteration's slot number.
            final int index=i;

            kv.sideButtonA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // false makes applyEffect open the chooser instead of applying the reset value
                    // at once.
                    applyEffect(index, pageIndex, kv, false);
                }
            });

            // Here this is the page, because the statement sits outside the anonymous class;
            // pageIndex becomes the listener's mode and i its slot index.
            kv.sideButtonA.setOnLongClickListener(new ConfirmLongClickListener(this,kv,pageIndex,i,res));
        }

		// Bound only after every panel has its listeners.
		state.bindRow(autoPlayMode, engineSpecs, pageIndex);
	}

    /**
     * Runs after an effect was chosen or reset. It refreshes the panel's display row for slot cpi
     * with that slot's enabled flag, then refreshes the page's voice set. For page 0 or 1 it then
     * updates the entry's effects on that page; any other page index skips that step.
     */
    private void applySelection(int cpi, XyPadPanel kv, EfxProvider sf, int pageIndex) {
        // enabledFlags is indexed by page, then the panel's selectedIndex, then the slot, so all
        // three must be in range.
        state.fillDisplayRow(kv, sf, state.enabledFlags[pageIndex][kv.selectedIndex][cpi], false);
        state.refreshVoiceSet(pageIndex);

        switch(pageIndex) {
            case 0:
                {
                    state.updateTrackEffects(kv.selectedIndex, 0);
                }
                break;

            case 1:
                {
                    state.updateTrackEffects(kv.selectedIndex, 1);
                }
                break;
        }

    }
	
	/**
	 * Rebuilds the six strips for the current playState and groupIndex. On the track page
	 * (playState 0), group g covers track indices 6g to 6g+5; group 2, for example, gives indices
	 * 12 to 17 titled track13 to track18. On the voice page (playState 1), groups 0 and 1 give
	 * voice indices 0 to 5 and 6 to 11. A playState or groupIndex without a case leaves array
	 * entries null. It is called from attachViewGroup and PageHandler.
	 */
	void buildChannelRows() {
		final android.content.res.Resources res= getResources();
		
		// Positions 0 to 5 match the views mixerChannel1 to mixerChannel6 in every case below.
		KnobPanel[] mixerViews=new KnobPanel[6];

		// One ButtonLabels is filled once and read by all six buildChannelRow calls.
		ButtonLabels labels=new ButtonLabels();
	
		labels.label1=res.getString(StringIds.optionLabel1);
		labels.label2=res.getString(StringIds.optionLabel2);

		labels.label3=res.getString(StringIds.mute);
		labels.label4=res.getString(StringIds.solo);
		labels.label5=res.getString(StringIds.upperLabel);
		labels.label6=res.getString(StringIds.lowerLabel);
		
		labels.label8=res.getString(StringIds.playSound);

		// Exactly four entries, the minimum buildChannelRow reads.
		labels.stepLabels=new String[4];
		// Every step label passes its text through the same format string; entry 0 formats a
		// non-breaking hyphen.
		labels.stepLabels[0]= res.getString(StringIds.stepLabelFormat, "\u2011");
		labels.stepLabels[1]= res.getString(StringIds.stepLabelFormat, res.getString(StringIds.stepOption1));
		labels.stepLabels[2]= res.getString(StringIds.stepLabelFormat, res.getString(StringIds.stepOption2));
		labels.stepLabels[3]= res.getString(StringIds.stepLabelFormat, res.getString(StringIds.stepOption3));

        {
            // The chained assignment makes labels.sourceLabels and this local the same object,
            // which buildChannelRow hands to nameHelper.createButtonRow. It carries four row
            // labels and sixteen slot labels, track1 to track16.
            final ForwardingPanel.ButtonLabels sourceLabels=labels.sourceLabels= new ForwardingPanel.ButtonLabels();
            sourceLabels.first=res.getString(StringIds.rowLabel1);
            sourceLabels.second=res.getString(StringIds.rowLabel2);
            sourceLabels.third=res.getString(StringIds.rowLabel3);
            sourceLabels.fourth=res.getString(StringIds.rowLabel4);
            sourceLabels.slot1=res.getString(StringIds.track1);
            sourceLabels.slot2=res.getString(StringIds.track2);
            sourceLabels.slot3=res.getString(StringIds.track3);
            sourceLabels.slot4=res.getString(StringIds.track4);
            sourceLabels.slot5=res.getString(StringIds.track5);
            sourceLabels.slot6=res.getString(StringIds.track6);
            sourceLabels.slot7=res.getString(StringIds.track7);
            sourceLabels.slot8=res.getString(StringIds.track8);
            sourceLabels.slot9=res.getString(StringIds.track9);
            sourceLabels.slot10=res.getString(StringIds.track10);
            sourceLabels.slot11=res.getString(StringIds.track11);
            sourceLabels.slot12=res.getString(StringIds.track12);
            sourceLabels.slot13=res.getString(StringIds.track13);
            sourceLabels.slot14=res.getString(StringIds.track14);
            sourceLabels.slot15=res.getString(StringIds.track15);
            sourceLabels.slot16=res.getString(StringIds.track16);
        }

		// Labels 11 and 12 are the same on both pages; labels 9 and 10 are set inside each
		// playState case.
		labels.label11=res.getString(StringIds.extraLabel3);

		labels.label12=res.getString(StringIds.extraLabel4);

		// Between the track and voice cases only labels 9 and 10 and the strip titles differ;
		// titles use trackTitle or voiceTitle as the format.
		switch(state.playState) {
			case 0:
				{
					labels.label9=res.getString(StringIds.trackExtraLabel1);
					labels.label10=res.getString(StringIds.trackExtraLabel2);

					switch(state.groupIndex) {
						case 0:
							{
								// Track rows pass the track index and -1 for the voice index.
								mixerViews[0]=buildChannelRow(ViewIds.mixerChannel1, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track1)),0,-1);
								mixerViews[1]=buildChannelRow(ViewIds.mixerChannel2, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track2)),1,-1);
								mixerViews[2]=buildChannelRow(ViewIds.mixerChannel3, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track3)),2,-1);
								mixerViews[3]=buildChannelRow(ViewIds.mixerChannel4, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track4)),3,-1);
								mixerViews[4]=buildChannelRow(ViewIds.mixerChannel5, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track5)),4,-1);
								mixerViews[5]=buildChannelRow(ViewIds.mixerChannel6, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track6)),5,-1);
							}
							break;

                        case 1:
							{
								// Group 1 shifts every index by six: 6 to 11, titled track7 to
								// track12.
								mixerViews[0]=buildChannelRow(ViewIds.mixerChannel1, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track7)),6,-1);
								mixerViews[1]=buildChannelRow(ViewIds.mixerChannel2, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track8)),7,-1);
								mixerViews[2]=buildChannelRow(ViewIds.mixerChannel3, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track9)),8,-1);
								mixerViews[3]=buildChannelRow(ViewIds.mixerChannel4, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track10)),9,-1);
								mixerViews[4]=buildChannelRow(ViewIds.mixerChannel5, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track11)),10,-1);
								mixerViews[5]=buildChannelRow(ViewIds.mixerChannel6, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track12)),11,-1);
							}
							break;

                        case 2:
							{
								mixerViews[0]=buildChannelRow(ViewIds.mixerChannel1, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track13)),12,-1);
								mixerViews[1]=buildChannelRow(ViewIds.mixerChannel2, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track14)),13,-1);
								mixerViews[2]=buildChannelRow(ViewIds.mixerChannel3, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track15)),14,-1);
								mixerViews[3]=buildChannelRow(ViewIds.mixerChannel4, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track16)),15,-1);
								mixerViews[4]=buildChannelRow(ViewIds.mixerChannel5, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track17)),16,-1);
								mixerViews[5]=buildChannelRow(ViewIds.mixerChannel6, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track18)),17,-1);
							}
							break;

                        case 3:
							{
								// Group 3 gives indices 18 to 23, titled track19 to track24.
								mixerViews[0]=buildChannelRow(ViewIds.mixerChannel1, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track19)),18,-1);
								mixerViews[1]=buildChannelRow(ViewIds.mixerChannel2, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track20)),19,-1);
								mixerViews[2]=buildChannelRow(ViewIds.mixerChannel3, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track21)),20,-1);
								mixerViews[3]=buildChannelRow(ViewIds.mixerChannel4, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track22)),21,-1);
								mixerViews[4]=buildChannelRow(ViewIds.mixerChannel5, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track23)),22,-1);
								mixerViews[5]=buildChannelRow(ViewIds.mixerChannel6, labels, res.getString(StringIds.trackTitle,res.getString(StringIds.track24)),23,-1);
							}
							break;
					}
				}
				break;

            case 1:
				{
					labels.label9=res.getString(StringIds.voiceExtraLabel1);
					labels.label10=res.getString(StringIds.voiceExtraLabel2);

					switch(state.groupIndex) {
						case 0:
							{
								// Voice rows pass -1 for the track index, then the voice index.
								mixerViews[0]=buildChannelRow(ViewIds.mixerChannel1, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track1)),-1,0);
								mixerViews[1]=buildChannelRow(ViewIds.mixerChannel2, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track2)),-1,1);
								mixerViews[2]=buildChannelRow(ViewIds.mixerChannel3, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track3)),-1,2);
								mixerViews[3]=buildChannelRow(ViewIds.mixerChannel4, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track4)),-1,3);
								mixerViews[4]=buildChannelRow(ViewIds.mixerChannel5, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track5)),-1,4);
								mixerViews[5]=buildChannelRow(ViewIds.mixerChannel6, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track6)),-1,5);
							}
							break;

                        case 1:
							{
								mixerViews[0]=buildChannelRow(ViewIds.mixerChannel1, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track7)),-1,6);
								mixerViews[1]=buildChannelRow(ViewIds.mixerChannel2, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track8)),-1,7);
								mixerViews[2]=buildChannelRow(ViewIds.mixerChannel3, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track9)),-1,8);
								mixerViews[3]=buildChannelRow(ViewIds.mixerChannel4, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track10)),-1,9);
								mixerViews[4]=buildChannelRow(ViewIds.mixerChannel5, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track11)),-1,10);
								mixerViews[5]=buildChannelRow(ViewIds.mixerChannel6, labels, res.getString(StringIds.voiceTitle,res.getString(StringIds.track12)),-1,11);
							}
							break;
					}
				}
				break;
		}
		
		// Cleared only after all rows are built, so every strip of the first build gets the
		// one-time styling.
		initialBuild=false;

        // state receives the strips and this page's handler before any click handler is set.
        state.bindTrackViews(mixerViews,handler);

        for(int ii=0, mixerViewsLength=mixerViews.length; ii<mixerViewsLength; ii++) {
            final KnobPanel mvh= mixerViews[ii];
            // Stays false for a strip that has neither a valid track index nor a valid voice
            // index.
            boolean isActive=false;

            // A strip whose selectedMode passes isSelectedModeValid is wired as a track strip and
            // checked first. Dialogs and pad touches for it use page 0.
            if(mvh.isSelectedModeValid()) {
                isActive=true;

                // Upper click opens the page-0 parameter dialog, upper long click the page-0
                // control dialog and lower click the page-0 slot menu. Each uses the strip's track
                // index, read from mvh when the click happens.
                mvh.upperButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // handleBackPressed runs first, so whatever the superclass or a helper
                        // handles gets closed. pause follows only if something handled the press
                        // and the target helper has no open dialog; showSecondPopup itself returns
                        // early if that helper already shows one.
                        if (handleBackPressed() && firstPopupHelper.dialog == null) {
                            pause();
                        }
                        showSecondPopup(mvh.selectedMode);
                    }
                });

                mvh.upperButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        if(handleBackPressed() && secondPopupHelper.dialog ==null) {
                            pause();
                        }

                        // Returning true below consumes the long click, so Android performs no
                        // click after it.
                        showFirstPopup(mvh.selectedMode);

                        return true;
                    }
                });

                mvh.lowerButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(handleBackPressed() && sliderHelper.currentDialog2 ==null) {
                            pause();
                        }

                        showFirstSlotMenu(mvh.selectedMode);
                    }
                });

                // pd is the pad-button row made in buildChannelRow; its pendingState is read at
                // each touch, not captured here.
                final ModeButtonGroup pd = mvh.listener;
                final RepeatButtonControl[] at = pd.elements;

                // Reads elements 0 to 15, so the row from createButtonRow must hold at least 16.
                for(int ii2=0; ii2<16; ii2++) {
                    final RepeatButtonControl ui=at[ii2];
                    final int ii3=ii2;

                    ui.button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            // panel is read when the touch happens. While it is null a click does
                            // nothing and a long click returns false, leaving the long press
                            // unconsumed.
                            final BaseEditorActivity mainTabbedActivity=panel;

                            if(mainTabbedActivity!=null) {
                                // Passes the strip's track index, page 0, the pad number, the
                                // row's current pendingState and false.
                                mainTabbedActivity.onPadTouched(mvh.selectedMode,0,ii3,pd.pendingState,false,view);
                            }
                        }
                    });

                    ui.button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0)
                        {
                            final BaseEditorActivity mainTabbedActivity=panel;
                            return mainTabbedActivity != null && mainTabbedActivity.onPadTouched2(mvh.selectedMode, 0, ii3, pd.pendingState, false, arg0);
                        }
                    });
                }

                // Each extra button selects this track on page 0, stores which group of twelve it
                // falls in as pageOffset and asks the activity to show a layout later. A, C, B and
                // D lead to screenV, screenW, screenX and screenU.
                mvh.extraButtonA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        state.selectTrack(mvh.selectedMode,0);
                        // Integer division by 12 gives the group: track 5 gives 0, track 14 gives
                        // 1 and track 23 gives 1.
                        state.pageOffset= mvh.selectedMode / 12;

                        activity3.notifyControllerLater(LayoutIds.screenV);
                    }
                });

                mvh.extraButtonC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        state.selectTrack(mvh.selectedMode,0);
                        state.pageOffset= mvh.selectedMode / 12;

                        activity3.notifyControllerLater(LayoutIds.screenW);
                    }
                });

                mvh.extraButtonB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View epar) {
                        state.selectTrack(mvh.selectedMode,0);
                        state.pageOffset=mvh.selectedMode / 12;

                        activity3.notifyControllerLater(LayoutIds.screenX);
                    }
                });

                mvh.extraButtonD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        state.selectTrack(mvh.selectedMode,0);
                        state.pageOffset=mvh.selectedMode / 12;

                        activity3.notifyControllerLater(LayoutIds.screenU);
                    }
                });
            }
            else if(mvh.isSelectedIndexValid()) {
                // Voice strips get the same wiring on page 1, through the third and fourth popups
                // and the second slot menu. Their extra buttons select the voice without touching
                // pageOffset; A, C, B and D lead to screenY, screenZ, screenA and screenU.
                isActive=true;

                mvh.upperButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (handleBackPressed() && firstPopupHelper.dialog == null) {
                            pause();
                        }

                        // Opens the page-1 parameter dialog, guarded by the same firstPopupHelper
                        // as the track strips.
                        showFourthPopup(mvh.selectedIndex);
                    }
                });

                mvh.upperButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        if(handleBackPressed() && secondPopupHelper.dialog ==null) {
                            pause();
                        }

                        showThirdPopup(mvh.selectedIndex);
                        return true;
                    }
                });

                mvh.lowerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View epar) {
                        if(handleBackPressed() && sliderHelper.currentDialog2 ==null) {
                            pause();
                        }

                        showSecondSlotMenu(mvh.selectedIndex);
                    }
                });

                final ModeButtonGroup pd = mvh.listener;
                final RepeatButtonControl[] at = pd.elements;

                for(int ii2=0; ii2<16; ii2++) {
                    final RepeatButtonControl ui=at[ii2];
                    final int ii3=ii2;

                    ui.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final BaseEditorActivity mainTabbedActivity=panel;

                            if(mainTabbedActivity!=null) {
                                // The same pad call as for tracks, but with the voice index and
                                // page 1.
                                mainTabbedActivity.onPadTouched(mvh.selectedIndex,1,ii3,pd.pendingState,false,view);
                            }
                        }
                    });

                    ui.button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0)
                        {
                            final BaseEditorActivity mainTabbedActivity=panel;
                            return mainTabbedActivity != null && mainTabbedActivity.onPadTouched2(mvh.selectedIndex, 1, ii3, pd.pendingState, false, arg0);
                        }
                    });
                }

                mvh.extraButtonA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View epar) {
                        state.selectTrack(mvh.selectedIndex,1);

                        activity3.notifyControllerLater(LayoutIds.screenY);
                    }
                });

                mvh.extraButtonC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View idx) {
                        state.selectTrack(mvh.selectedIndex,1);

                        activity3.notifyControllerLater(LayoutIds.screenZ);
                    }
                });

                mvh.extraButtonB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View idx) {
                        state.selectTrack(mvh.selectedIndex,1);

                        activity3.notifyControllerLater(LayoutIds.screenA);
                    }
                });

                mvh.extraButtonD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View idx) {
                        state.selectTrack(mvh.selectedIndex,1);

                        activity3.notifyControllerLater(LayoutIds.screenU);
                    }
                });
            }

            // Track and voice strips alike end up active; only strips with neither index are set
            // inactive.
            mvh.setActive(isActive);

            // An inactive strip shows "-", has its slider and both meter values zeroed, and loses
            // any click handlers an earlier build set on its upper and lower buttons.
            if(!isActive) {
                mvh.setFullText("-");
                mvh.slider.setProgress(0);
                mvh.meter.setProgress(0);
                mvh.meter.setSecondaryProgress(0);
                mvh.upperButton.setOnClickListener(null);
                mvh.lowerButton.setOnClickListener(null);
            }
        }
	}
	
	// show control dialog
	void showFirstPopup(int no) {
        // Returns without doing anything while secondPopupHelper shows a dialog from either page,
        // so these methods never open a second control dialog on top of one.
        if(secondPopupHelper.dialog!=null) {
            return;
        }

        // A fresh dialog view is inflated without a parent on every call, then prepared for track
        // no on page 0.
        final ViewGroup dialogView= (ViewGroup) LayoutInflater.from(activity3).inflate(LayoutIds.controlDialog, null);

        secondPopupHelper.setupDialogButtons(dialogView, no, 0);

        // The holder is bound to state for page 0 before the dialog is shown.
        state.bindControlHolder(secondPopupHelper.buildViewHolder(dialogView, no), 0);

        // opens the slot menu
        dialogView.findViewById(ViewIds.slotMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The same back-press and pause step as on the strip buttons, guarded by the
                // slot-menu helper, before moving to the slot menu for the same track.
                if(handleBackPressed() && sliderHelper.currentDialog2 ==null) {
                    pause();
                }

                showFirstSlotMenu(no);
            }
        });

        // opens the parameter dialog
        dialogView.findViewById(ViewIds.paramDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && firstPopupHelper.dialog ==null) {
                    pause();
                }

                // Reaches the parameter dialog for the same track; it returns early if
                // firstPopupHelper already shows one.
                showSecondPopup(no);
            }
        });

        // Shown only after every button is wired, with secondParamListener as the helper's
        // callback.
        secondPopupHelper.showDialog(dialogView,0,secondParamListener);
	}
	
	// show parameter dialog
	void showSecondPopup(int pz) {
        // Guarded by firstPopupHelper, the helper both parameter dialogs share.
        if(firstPopupHelper.dialog!=null) {
            return;
        }

        final ViewGroup dialogView= (ViewGroup) LayoutInflater.from(activity3).inflate(LayoutIds.paramDialog, null);

        firstPopupHelper.setupViews(dialogView,pz,0);

        // createSections and createPanel both build from this view; state binds them together for
        // page 0.
        state.bindRows(firstPopupHelper.createSections(dialogView),firstPopupHelper.createPanel(dialogView,pz),0);

        // "Menu" button
        dialogView.findViewById(ViewIds.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The menu opens directly, without the back-press and pause step the dialog links
                // use.
                firstRowHelper.showMenu(pz,0);
            }
        });

        // opens the slot menu
        dialogView.findViewById(ViewIds.slotMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && sliderHelper.currentDialog2 ==null) {
                    pause();
                }
                
                showFirstSlotMenu(pz);
            }
        });

        // opens the control dialog
        dialogView.findViewById(ViewIds.controlDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && secondPopupHelper.dialog ==null) {
                    pause();
                }
                
                showFirstPopup(pz);
            }
        });

        firstPopupHelper.showDialog(dialogView,0,firstParamListener);
	}
	
	// slot selection dialog
	void showFirstSlotMenu(int pz) {
        // Guarded by sliderHelper.currentDialog2, the same field every slot-menu link checks
        // before pausing.
        if(sliderHelper.currentDialog2!=null) {
            return;
        }

        final Resources res= getResources();

        final ViewGroup dialogView= (ViewGroup)LayoutInflater.from(activity3).inflate(LayoutIds.slotMenu, null);

        sliderHelper.setupPanel(dialogView, pz, 0);

        // Two effect panels titled effectSlot1 and effectSlot2; their array positions 0 and 1
        // become the slot numbers in bindSlots.
        final XyPadPanel[] engineSpecs={
                sliderHelper.createEffectPanel(dialogView, ViewIds.effectPanel1, res.getString(StringIds.effectSlot1), 0, pz, 0),
                sliderHelper.createEffectPanel(dialogView, ViewIds.effectPanel2, res.getString(StringIds.effectSlot2), 2, pz, 0),
        };

        // The play row for track pz is bound to state together with the panels in bindSlots.
        final ToggleHolder mpr=sliderHelper.createPlayRow(dialogView,pz);

        bindSlots(mpr, engineSpecs, 0);

        // "Menu" button
        dialogView.findViewById(ViewIds.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Like the parameter dialog's menu, this opens without the back-press step,
                // through pageHelper.
                pageHelper.showMenu(pz,0);
            }
        });

        // opens the parameter dialog
        dialogView.findViewById(ViewIds.paramDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && firstPopupHelper.dialog ==null) {
                    pause();
                }

                showSecondPopup(pz);
            }
        });

        // opens the control dialog
        dialogView.findViewById(ViewIds.controlDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && secondPopupHelper.dialog ==null) {
                    pause();
                }

                showFirstPopup(pz);
            }
        });

        // thirdParamListener forwards the helper's callback argument to state.clearSlotEntry.
        sliderHelper.showDialog(dialogView, 0, thirdParamListener);
	}
	
	/**
	 * Applies an effect choice to slot par2 of the panel's selected entry on page pz. With
	 * confirmPending false it opens the chooser from selectionHelper and acts on the picked index.
	 * With true, as after the reset dialog's Yes, it applies index -1 at once and shows no notice.
	 * Nothing happens when state has no notes for the entry.
	 */
	void applyEffect(
					  final int par2,
					  final int  pz,
					  final XyPadPanel kv,
					  boolean confirmPending
					) {
		final ParamPatch[] notes=state.getTrackNotes(kv.selectedIndex, pz);
		if(notes==null) return;
        // par2 indexes both the notes array and the insFx type-id tables, so it must be in range
        // of both.
        final ParamPatch bts=notes[par2];

        // The selector is built on the slot's synthParams; select is called with the chosen index.
        final com.jalvilix.gstompercommon.ParameterEditDialog.ItemSelector sod = new com.jalvilix.gstompercommon.ParameterEditDialog.ItemSelector(bts.synthParams)
        {
			@Override
			public void select(int index) {
                // Page 0 sends through sendNote with insFx1TypeIds and page 1 through
                // applyControlValue with insFx2TypeIds. Any other page sends nothing but is still
                // refreshed below.
                switch(pz) {
                    case 0:
                        {
                            // The index is narrowed to a byte, so -1 from the reset path stays -1,
                            // while an index of 200 would become -56.
                            state.sendNote(kv.selectedIndex, bts, (byte)index, MidiParamTables.insFx1TypeIds[par2]);
                        }
                        break;

                    case 1:
                        {
                            state.applyControlValue(kv.selectedIndex, bts, (byte) index,MidiParamTables.insFx2TypeIds[par2]);
                        }
                        break;
                }

				// The display and track effects are refreshed after the value is sent, on both the
				// chooser path and the reset path.
				applySelection(par2,kv,bts.synthParams, pz);

                // The reset path skips the notice. The chooser path shows it unless the
                // showSelEfxConfirm preference, which defaults to true, is false.
                if(!confirmPending) {
                    if(Prefs.getDefaultPrefs(activity3).getBoolean("showSelEfxConfirm",true)) {
                        final Resources res=getResources();
                        // The same preference key goes to showConfirmDialog; the message names the
                        // slot's title and the picked effect.
                        DialogUtils.showConfirmDialog(activity3,res.getString(StringIds.effectSelectedTitle),res.getString(StringIds.effectSelectedMessage,sliderHelper.titleForMode(par2),bts.synthParams.getEffectName(index)),"showSelEfxConfirm");
                    }
                }
            }
		};

        if(confirmPending) {
            // Reset path: no dialog, the value -1 is applied directly.
            sod.select(-1);
        }
        else {
            selectionHelper.show2(sod);
        }
		
	}

	/**
	 * Page-1 counterpart of showFirstPopup: the same guard on secondPopupHelper and the same
	 * layout, with buttons leading to the page-1 slot menu and parameter dialog.
	 */
	void showThirdPopup(int pz) {
        if(secondPopupHelper.dialog!=null) {
            return;
        }

        final ViewGroup dialogView= (ViewGroup) LayoutInflater.from(activity3).inflate(LayoutIds.controlDialog, null);

        secondPopupHelper.setupDialogButtons(dialogView, pz, 1);

        // Bound for page 1, so it does not replace the page-0 binding made by showFirstPopup.
        state.bindControlHolder(secondPopupHelper.buildViewHolder(dialogView, pz), 1);

        // opens the slot menu
        dialogView.findViewById(ViewIds.slotMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && sliderHelper.currentDialog2 ==null) {
                    pause();
                }

                showSecondSlotMenu(pz);
            }
        });

        // opens the parameter dialog
        dialogView.findViewById(ViewIds.paramDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && firstPopupHelper.dialog ==null) {
                    pause();
                }

                showFourthPopup(pz);
            }
        });

        // Page 1 is passed here and in the setup calls above, with the same secondParamListener.
        secondPopupHelper.showDialog(dialogView,1,secondParamListener);
	}

	/**
	 * Page-1 counterpart of showSecondPopup, guarded by the same firstPopupHelper, so only one
	 * parameter dialog opens across both pages.
	 */
	void showFourthPopup(int pz) {
        if(firstPopupHelper.dialog!=null) {
            return;
        }

        final ViewGroup dialogView= (ViewGroup) LayoutInflater.from(activity3).inflate(LayoutIds.paramDialog, null);

        firstPopupHelper.setupViews(dialogView,pz,1);

        // Sections and panel are bound to state for page 1.
        state.bindRows(firstPopupHelper.createSections(dialogView), firstPopupHelper.createPanel(dialogView, pz), 1);

        // "Menu" button
        dialogView.findViewById(ViewIds.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                firstRowHelper.showMenu(pz, 1);
            }
        });

        // opens the slot menu
        dialogView.findViewById(ViewIds.slotMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && sliderHelper.currentDialog2 ==null) {
                    pause();
                }

                showSecondSlotMenu(pz);
            }
        });

        // opens the control dialog
        dialogView.findViewById(ViewIds.controlDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && secondPopupHelper.dialog ==null) {
                    pause();
                }

                showThirdPopup(pz);
            }
        });

        // Same callback as page 0; the helper's argument decides which slot state clears.
        firstPopupHelper.showDialog(dialogView,1,firstParamListener);
	}
	
	/**
	 * Page-1 counterpart of showFirstSlotMenu, sharing sliderHelper and its guard.
	 */
	void showSecondSlotMenu(int pz) {
        if(sliderHelper.currentDialog2!=null) {
            return;
        }

        final Resources res= getResources();

        final ViewGroup dialogView= (ViewGroup)LayoutInflater.from(activity3).inflate(LayoutIds.slotMenu, null);

        sliderHelper.setupPanel(dialogView, pz, 1);

        final XyPadPanel[] engineSpecs={
                sliderHelper.createEffectPanel(dialogView, ViewIds.effectPanel1, res.getString(StringIds.effectSlot1), 0, pz, 1),
                sliderHelper.createEffectPanel(dialogView, ViewIds.effectPanel2, res.getString(StringIds.effectSlot2), 2, pz, 1),
        };

        final ToggleHolder mpr=sliderHelper.createPlayRow(dialogView,pz);

        // Slot clicks on this menu reach applyEffect with page 1, so choices go through
        // applyControlValue.
        bindSlots(mpr, engineSpecs, 1);

        // "Menu" button
        dialogView.findViewById(ViewIds.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pageHelper.showMenu(pz, 1);
            }
        });

        // opens the parameter dialog
        dialogView.findViewById(ViewIds.paramDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && firstPopupHelper.dialog ==null) {
                    pause();
                }

                showFourthPopup(pz);
            }
        });

        // opens the control dialog
        dialogView.findViewById(ViewIds.controlDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(handleBackPressed() && secondPopupHelper.dialog ==null) {
                    pause();
                }

                showThirdPopup(pz);
            }
        });

        sliderHelper.showDialog(dialogView, 1, thirdParamListener);
	}

	/**
	 * Releases the superclass first, then each helper, then unbinds state's views. Last it clears
	 * slot, slot-entry and pending-task data for pages 0 and 1, the same calls the three dialog
	 * listeners make with their argument.
	 */
	@Override
	public void release() {
        super.release();

		if(selectionHelper!=null) {
			selectionHelper.release();
		}

		if(sliderHelper!=null) {
			sliderHelper.release();
		}

		if(pageHelper!=null) {
			pageHelper.release();
		}

        if(firstPopupHelper!=null) {
            firstPopupHelper.release();
        }

        if(firstRowHelper!=null) {
            firstRowHelper.release();
        }

        if(secondPopupHelper!=null) {
            secondPopupHelper.release();
        }

        if(nameHelper!=null) {
			nameHelper.release();
		}

		if(state!=null) {
			state.unbindViews();
			
			state.clearSlot(0);
			state.clearSlot(1);

			state.clearSlotEntry(0);
			state.clearSlotEntry(1);

            state.clearPendingTask(0);
            state.clearPendingTask(1);
        }
	}
	
	/**
	 * Pauses the superclass, then only the parameter, control and slot-menu helpers; the other
	 * four helpers are not paused.
	 */
	@Override
	public void pause() {
		super.pause();
		
		if(firstPopupHelper!=null) {
			firstPopupHelper.pause();
		}

        if(secondPopupHelper!=null) {
            secondPopupHelper.pause();
        }

        if(sliderHelper!=null) {
            sliderHelper.pause();
        }
	}
	
	/**
	 * Runs on every attach. The container goes to the superclass and all seven helpers, the
	 * progress bar and default layout are set up, and the strips are rebuilt last. initialBuild is
	 * true only on the first attach.
	 */
	@Override
	public void attachViewGroup(ViewGroup container) {
        super.attachViewGroup(container);

		if(selectionHelper!=null) {
			selectionHelper.attachViewGroup(container);
		}
		if(sliderHelper!=null) {
			sliderHelper.attachViewGroup(container);
		}
		if(pageHelper!=null) {
			pageHelper.attachViewGroup(container);
		}
		if(firstPopupHelper!=null) {
			firstPopupHelper.attachViewGroup(container);
		}
		if(firstRowHelper!=null) {
			firstRowHelper.attachViewGroup(container);
		}
        if(secondPopupHelper!=null) {
            secondPopupHelper.attachViewGroup(container);
        }
        if(nameHelper!=null) {
            nameHelper.attachViewGroup(container);
        }

		setupProgressBar();

        final View activityMain=findView(ViewIds.mixerRoot);
		layoutDefault(activityMain);

        // Rebuilds the strips with the labels and wiring for the current playState and groupIndex.
        buildChannelRows();
	}
	
	/**
	 * Offers the press to the superclass, then the parameter, control and slot-menu helpers in
	 * that order, stopping at the first that handles it; false means none did. The dialog links
	 * call this before opening another dialog.
	 */
	@Override
	public boolean handleBackPressed() {
		if(super.handleBackPressed()) {
			return true;
		}

        if(firstPopupHelper!=null && firstPopupHelper.handleBackPressed()) {
            return true;
        }

        if(secondPopupHelper!=null && secondPopupHelper.handleBackPressed()) {
            return true;
        }

        if(sliderHelper!=null && sliderHelper.handleBackPressed()) {
            return true;
        }

		return false;
	}

    /**
     * Texts shared by all six strips. label1 and label2 go to the option buttons, label3 and
     * label4 to the toggles, label5 and label6 to the upper and lower buttons, and stepLabels
     * holds four step texts. label8 is the play button, label9 and label10 extra buttons A and B
     * (track or voice variants), and label11 and label12 extra buttons C and D.
     */
    static class ButtonLabels {
        String label1, label2,
                label3, label4,
                label5, label6,
                stepLabels[];

        String label8, label9,
                label10, label11,
                label12;

        /**
         * Labels for the pad-button row built by nameHelper.
         */
        ForwardingPanel.ButtonLabels sourceLabels;
    }

    /**
     * Acts on the page's current playState whenever a message arrives; the message's content is
     * not read.
     */
    static class PageHandler extends MainHandler {
        /**
         * Weak, so a pending message does not keep a released page reachable; once the page is
         * collected, messages are dropped.
         */
        private final WeakReference<AbstractMixerPage> activityRef;

        PageHandler(AbstractMixerPage activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AbstractMixerPage activity = activityRef.get();
            if (activity != null) {
                // playState 0 or 1 rebuilds the strips, 2 asks the activity to show screenS later,
                // and other values do nothing.
                switch(activity.state.playState) {
                    case 0:
                    case 1:
                        {
                            // A NullPointerException during the rebuild is caught and ignored, so
                            // the message ends quietly with the strips built as far as the rebuild
                            // got.
                            try {
                                activity.buildChannelRows();
                            } catch(NullPointerException ignored) {
                            }
                        }
                        break;

                    case 2:
                        {
                            activity.activity3.notifyControllerLater(LayoutIds.screenS);
                        }
                        break;
                }
            }
        }
    }
}
