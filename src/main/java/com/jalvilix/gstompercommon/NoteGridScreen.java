/*
 * Builds a step-grid screen when a view group is attached and hands every group of controls to the
 * shared PatternEditor in state through its bind methods. attachViewGroup styles the frames, then
 * sets up the note rows, the transport and counter controls, the edit-position panel, the track
 * buttons and the mute/solo pair, in that order. Step cell backgrounds are two-layer stacks: a
 * skin image or a coloured gradient, with a tinted overlay on top. refreshRoundButtons rebuilds
 * the twelve track buttons for the current page, both during setup and whenever UpdateHandler
 * receives a message. Two dialogs change static MidiSetup flags or the selected track, and the
 * options dialog also writes its flags to preferences.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.ReleaseAwarePaddingButton;

import app.display.AppSettings;
import app.display.ColorTint;
import app.display.MainHandler;
import app.display.Prefs;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.dialog.ExtendedAlertBuilder;
import app.sequencer.EmulatorCore;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;
import app.touch.BaseScreen;
import app.ui2.ButtonStyleUpdater;
import ui2.ControlsHolder;
import app.ui2.CounterPanel;
import app.ui2.PaddedButtonCell;
import app.ui2.ToggleLabelStyler;
import app.ui2.TooltipValueControl;

import java.lang.ref.WeakReference;

/**
 * Grid screen made of thirteen pitch rows plus trigger and accent rows of 16 steps each, twelve
 * round track buttons per page, section and bar counters, and a mute/solo row. All of them are
 * bound to state.
 */
public abstract class NoteGridScreen extends MorphGroupSetup {
   /**
    * Passes both arguments unchanged to MorphGroupSetup; no views exist yet, so no setup runs
    * until attachViewGroup is called.
    */
   public NoteGridScreen(GprdBaseActivity activity, int i0) {
      super(activity, i0);
   }
   /**
    * Created once per screen and given to the mute/solo holder in setupMuteSoloRow, so any message
    * posted to it triggers refreshRoundButtons on this screen.
    */
   final Handler handler = new UpdateHandler(this);
   /**
    * Non-null only while the grid options dialog is open; showGridOptionsDialog sets it, and the
    * dismiss listener clears it.
    */
   Dialog dialog = null;

   /**
    * Turns one layout row into a PaddedButtonCell. Child 0 becomes the row label, and children 1
    * to 16 become the sixteen step cells. Each drawable array must hold at least 16 entries, and
    * the row must have at least 17 children. Otherwise the loop throws.
    */
   private PaddedButtonCell createNoteRow(
      int rowId, View selectedView, String label,
      Drawable borderDrawable, Drawable[] drawableOn, Drawable[] drawableOnSel, Drawable[] drawableOff, Drawable[] drawableOffSel, Drawable[] drawableNext, Drawable[] drawableNextSel, Drawable[] labelDrawable, Drawable selectedDrawable, Typeface typeface, int textStyle) {

      PaddedButtonCell holder = new PaddedButtonCell();
      // The cast requires the row view to be a LinearLayout; the result is then only used through
      // the ViewGroup child accessors.
      ViewGroup row = (LinearLayout)findView(rowId);

      ReleaseAwarePaddingButton textViewBox;

      // The trigger and accent rows pass null here, so they get no highlight panel, and their
      // holder.panel keeps its default value.
      if (selectedView != null) {
         holder.panel = selectedView;
         selectedView.setBackground(selectedDrawable);
      }

      // The label sits right-aligned and is narrowed by the 0.7 text-box factor and the 0.15
      // right-padding factor. For the trigger and accent rows, borderDrawable is null, which
      // clears the label background.
      textViewBox = (ReleaseAwarePaddingButton)row.getChildAt(0);
      textViewBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      textViewBox.setCustomTextBoxFactor(0.7f);
      textViewBox.setRightPaddingFactor(0.15f);
      textViewBox.setBackground(borderDrawable);

      holder.padButton = textViewBox;
      // The trigger and accent labels are fixed text that cannot be clicked or focused, and they
      // are not added to the unlockable set. Pitch-row labels instead store their text in baseText
      // without calling setText, and they use the track, border and text colours at index 0.
      if (rowId == ViewIds.trigRow || rowId == ViewIds.accentRow) {
         textViewBox.setTextColor(DynamicTextView.defaultTextColor);
         textViewBox.setClickable(false);
         textViewBox.setFocusable(false);
         textViewBox.setText(label);
      } else {
         holder.baseText = label;
         textViewBox.setTextColors(AppSettings.trackColors[0], AppSettings.borderColors[0], AppSettings.textColors[0]);
         addUnlockable(textViewBox);
      }

      TextView textView;
      ToggleLabelStyler columnHolder;
      // One ToggleLabelStyler per step column. Column index equals child index minus one, so child
      // 1 is column 0 and child 16 is column 15.
      ToggleLabelStyler[] labelStyleColumns = new ToggleLabelStyler[16];

      for (int i = 1; i < 17; i++) {
         int index = i-1;
         textView = (TextView)row.getChildAt(i);
         textView.setBackground(drawableOff[index]);
         // -1 is the Android colour int for opaque white. The typeface and style are the grid-wide
         // values from AppSettings.
         textView.setTextColor(-1);
         textView.setTypeface(typeface, textStyle);

         addUnlockable(textView);

         // Each styler gets three on/off drawable pairs. The drawableOn/OnSel arguments fill the
         // secondary pair, drawableOff/OffSel fill the primary pair, and drawableNext/NextSel fill
         // the tertiary pair. The initial background set above is drawableOff[index], which is the
         // primary off drawable.
         columnHolder = new ToggleLabelStyler();
         columnHolder.secondaryOffDrawable = drawableOn[index];
         columnHolder.secondaryOnDrawable = drawableOnSel[index];
         columnHolder.primaryOffDrawable = drawableOff[index];
         columnHolder.primaryOnDrawable = drawableOffSel[index];
         columnHolder.tertiaryOffDrawable = drawableNext[index];
         columnHolder.tertiaryOnDrawable = drawableNextSel[index];
         // refreshStyle runs before fallbackDrawable and label are assigned, so it works only from
         // the three drawable pairs set just above.
         columnHolder.refreshStyle();
         columnHolder.fallbackDrawable = labelDrawable[index];
         columnHolder.label = textView;
         labelStyleColumns[index] = columnHolder;
      }

      // The sixteen stylers are returned inside the holder. setupNoteRows collects one holder per
      // row and passes them all to state.bindButtons together.
      holder.cells = labelStyleColumns;
      return holder;
   }

   /**
    * Opens at most one options dialog. A second call returns at once while the field is non-null.
    * The dismiss listener resets the field, so the dialog can be opened again after it closes.
    */
   void showGridOptionsDialog() {
      if (dialog != null)
         return;

      LayoutInflater inflater = LayoutInflater.from(activity);
      View dialogLayout = inflater.inflate(LayoutIds.gridOptionsDialog, null);
      BaseCommonScreen.applyFrameBackground(dialogLayout.findViewById(ViewIds.gridOptionsFrame1));
      BaseCommonScreen.applyFrameBackground(dialogLayout.findViewById(ViewIds.gridOptionsFrame2));

      // Fetched once and captured by all three listeners, so each change is written to the same
      // default preferences.
      final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

      final boolean globalEnabled = MidiSetup.globalEnabled;

      // The two radio buttons show the current MidiSetup.globalEnabled value as an on/off pair.
      // Each click sets the static flag first and then stores it under
      // "tonalGridSingleNoteTouchMoveDrp". The new value takes effect in memory immediately;
      // apply() writes it to storage asynchronously.
      RadioButton optionButton0 = (RadioButton)dialogLayout.findViewById(ViewIds.touchMoveOnRadio);
      RadioButton optionButton1 = (RadioButton)dialogLayout.findViewById(ViewIds.touchMoveOffRadio);
      optionButton0.setChecked(globalEnabled);
      optionButton1.setChecked(!globalEnabled);
      optionButton0.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            MidiSetup.globalEnabled = true;
            Prefs.Reader.Writer editor = prefs.edit();
            editor.putBoolean("tonalGridSingleNoteTouchMoveDrp", MidiSetup.globalEnabled);
            editor.apply();
         }
      });
      optionButton1.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            MidiSetup.globalEnabled = false;
            Prefs.Reader.Writer editor = prefs.edit();
            editor.putBoolean("tonalGridSingleNoteTouchMoveDrp", MidiSetup.globalEnabled);
            editor.apply();
         }
      });

      // The checkbox mirrors MidiSetup.velocityEnabled. Every change updates the static flag and
      // stores the same boolean under "nseqPlayOnTouchGrid".
      CompoundButton checkBox = (CheckBox)dialogLayout.findViewById(ViewIds.playOnTouchCheckBox);
      checkBox.setChecked(MidiSetup.velocityEnabled);
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MidiSetup.velocityEnabled = isChecked;
            Prefs.Reader.Writer editor = prefs.edit();
            editor.putBoolean("nseqPlayOnTouchGrid", isChecked);
            editor.apply();
         }
      });

      // The field is assigned before the dismiss listener is attached and before show(), so a
      // repeated call made while the dialog is visible sees a non-null field and returns.
      Dialog d = new ExtendedAlertBuilder(activity).setView(dialogLayout).create();
      dialog = d;
      d.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface paramDialogInterface) {
            dialog = null;
         }
      });
      d.show();
   }

   /**
    * Calls refreshRoundButtons for any message, whatever its what or arguments. It reaches the
    * screen through a weak reference, so queued messages do not keep a released screen reachable.
    */
   static class UpdateHandler extends MainHandler {
      private final WeakReference<NoteGridScreen> screenRef;

      UpdateHandler(NoteGridScreen screen) {
         this.screenRef = new WeakReference<NoteGridScreen>(screen);
      }

      /**
       * Returns silently once the screen has been garbage collected.
       */
      @Override
      public void handleMessage(Message msg) {
         NoteGridScreen screen = screenRef.get();
         if (screen == null) {
            return;
         }
         // A NullPointerException thrown during the refresh is caught and ignored, so the message
         // handling itself does not throw. Any other exception still propagates.
         try {
            screen.refreshRoundButtons();
         } catch (NullPointerException ex) {
         }
      }
   }

   /**
    * Builds the thirteen pitch rows (C to high C), then the trigger and accent rows, and binds all
    * fifteen holders in that fixed order. The order of the rows array is the order
    * state.bindButtons receives.
    */
   private void setupNoteRows() {
      Resources resources = getResources();

      // Every pitch row is given the same four skin-based arrays. Only the colour-based arrays are
      // built anew per row.
      Drawable[] drawableOn = loadDrawableFrames("grid_note.9.png");
      Drawable[] drawableOnSel = loadDrawableFrames("grid_note2.9.png");
      Drawable[] drawableOff = loadDrawableFrames("grid_note_sel.9.png");
      Drawable[] drawableOffSel = loadDrawableFrames("grid_note_sel2.9.png");

      // A single selectedDrawable instance is passed to every pitch row, and each row sets it as
      // the background of its highlight view.
      Drawable selectedDrawable = SkinLoader.getDrawable("grid_activerow.9.png", true);
      Typeface typeface = AppSettings.gridTypeface;
      int textStyle = AppSettings.gridTypefaceStyle;
      // Indexes 1 to 5 are read below, so gradientColors must hold at least six entries. Index 0 is
      // not used here.
      int[] colors = AppSettings.gradientColors;

      // Natural rows use indexes 4 and 5, sharp rows and the trigger and accent rows use indexes 1
      // and 2, and every row's label array uses index 3.
      int colorB3 = colors[1];
      int colorF4 = colors[2];
      int colorC6 = colors[4];
      int colorA5 = colors[5];
      int colorDull = colors[3];

      String str_b3 = resources.getString(StringIds.noteNameC);
      // The third and fourth array arguments become the cell's primary off/on pair and its initial
      // background. Natural-note rows therefore show empty steps in colours 4 and 5, and sharp
      // rows in colours 1 and 2. Each createNoteDrawables call builds a fresh array, so no two
      // rows share those drawables.
      PaddedButtonCell rowC = createNoteRow(ViewIds.noteRowC, findView(ViewIds.noteRowCHighlight), str_b3, SkinLoader.getDrawable("grid_fullnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorC6), createNoteDrawables(colorA5), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowCSharp = createNoteRow(ViewIds.noteRowCSharp, findView(ViewIds.noteRowCSharpHighlight), null, SkinLoader.getDrawable("grid_halfnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorB3), createNoteDrawables(colorF4), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowD = createNoteRow(ViewIds.noteRowD, findView(ViewIds.noteRowDHighlight), resources.getString(StringIds.noteNameD), SkinLoader.getDrawable("grid_fullnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorC6), createNoteDrawables(colorA5), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowDSharp = createNoteRow(ViewIds.noteRowDSharp, findView(ViewIds.noteRowDSharpHighlight), null, SkinLoader.getDrawable("grid_halfnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorB3), createNoteDrawables(colorF4), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowE = createNoteRow(ViewIds.noteRowE, findView(ViewIds.noteRowEHighlight), resources.getString(StringIds.noteNameE), SkinLoader.getDrawable("grid_fullnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorC6), createNoteDrawables(colorA5), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowF = createNoteRow(ViewIds.noteRowF, findView(ViewIds.noteRowFHighlight), resources.getString(StringIds.noteNameF), SkinLoader.getDrawable("grid_fullnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorC6), createNoteDrawables(colorA5), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowFSharp = createNoteRow(ViewIds.noteRowFSharp, findView(ViewIds.noteRowFSharpHighlight), null, SkinLoader.getDrawable("grid_halfnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorB3), createNoteDrawables(colorF4), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowG = createNoteRow(ViewIds.noteRowG, findView(ViewIds.noteRowGHighlight), resources.getString(StringIds.noteNameG), SkinLoader.getDrawable("grid_fullnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorC6), createNoteDrawables(colorA5), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowGSharp = createNoteRow(ViewIds.noteRowGSharp, findView(ViewIds.noteRowGSharpHighlight), null, SkinLoader.getDrawable("grid_halfnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorB3), createNoteDrawables(colorF4), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowA = createNoteRow(ViewIds.noteRowA, findView(ViewIds.noteRowAHighlight), resources.getString(StringIds.noteNameA), SkinLoader.getDrawable("grid_fullnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorC6), createNoteDrawables(colorA5), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowASharp = createNoteRow(ViewIds.noteRowASharp, findView(ViewIds.noteRowASharpHighlight), null, SkinLoader.getDrawable("grid_halfnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorB3), createNoteDrawables(colorF4), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);
      PaddedButtonCell rowB = createNoteRow(ViewIds.noteRowB, findView(ViewIds.noteRowBHighlight), resources.getString(StringIds.noteNameB), SkinLoader.getDrawable("grid_fullnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorC6), createNoteDrawables(colorA5), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);

      // The high C row reuses the C note-name string, so both C rows carry the same label text.
      PaddedButtonCell rowHighC = createNoteRow(ViewIds.noteRowHighC, findView(ViewIds.noteRowHighCHighlight), resources.getString(StringIds.noteNameC), SkinLoader.getDrawable("grid_fullnote_off.9.png", true), drawableOn, drawableOnSel, createNoteDrawables(colorC6), createNoteDrawables(colorA5), drawableOff, drawableOffSel, createNoteDrawables(colorDull), selectedDrawable, typeface, textStyle);

      // The trigger and accent rows share these arrays
      Drawable[] trigOff = createNoteDrawables(colorB3);
      Drawable[] trigOffSel = createNoteDrawables(colorF4);
      Drawable[] labelDrawable = createNoteDrawables(colorDull);
      // The trigger row takes its secondary pair from the grid_trig images, and the accent row
      // below takes it from the grid_acc images. Both rows use the tertiary pair that the pitch
      // rows use.
      Drawable[] drawable = loadDrawableFrames("grid_trig.9.png");
      Drawable[] drawableSel = loadDrawableFrames("grid_trig2.9.png");
      // A null selectedView and a null borderDrawable mean no highlight panel and no label
      // background for this row. Because of the rowId check in createNoteRow, its label shows the
      // trigger string directly.
      PaddedButtonCell rowTrig = createNoteRow(ViewIds.trigRow, null, resources.getString(StringIds.trigLabel), null, drawable, drawableSel, trigOff, trigOffSel, drawableOff, drawableOffSel, labelDrawable, null, typeface, textStyle);

      PaddedButtonCell rowAccent = createNoteRow(ViewIds.accentRow, null, resources.getString(StringIds.accentLabel), null, loadDrawableFrames("grid_acc.9.png"), loadDrawableFrames("grid_acc2.9.png"), trigOff, trigOffSel, drawableOff, drawableOffSel, labelDrawable, null, typeface, textStyle);

      // Index 13 is the trigger row and index 14 is the accent row. Indexes 0 to 12 run upward
      // from C through B to high C, with sharps placed between their naturals.
      PaddedButtonCell[] rows = new PaddedButtonCell[] {
            rowC, rowCSharp, rowD, rowDSharp, rowE, rowF, rowFSharp,
            rowG, rowGSharp, rowA, rowASharp, rowB, rowHighC,
            rowTrig, rowAccent };

      state.bindButtons(rows);
   }

   /**
    * Wraps the edit-position panel in a holder built against the current state. That holder is
    * then bound back to the same state.
    */
   private void setupSelectorRow() {
      View container = findView(ViewIds.editPosPanel);
      state.bindEditPanel(createPanelHolder(container, state));
   }

   /**
    * Builds the two mute/solo buttons and their style sets, then attaches the shared handler.
    * bindMuteSolo adds the click behaviour and hands the holder to state.
    */
   private void setupMuteSoloRow() {
      Resources resources = getResources();

      ButtonStyleUpdater holder = new ButtonStyleUpdater();
      // The holder carries a primary mute/solo background and text pair. It also carries a
      // secondary on/play/off text set, with on and play-sound backgrounds.
      holder.spanCount = 1;

      holder.primaryButton = (CustomButton) bindLockable(ViewIds.muteSoloStateButton);
      holder.primaryButton.setPressedStateAware(false);

      // Each background is a TintDrawables layer with no second layer. The tint and layering come
      // from createLayered.
      holder.primaryOnBackground = TintDrawables.createLayered(
         SkinLoader.getDrawable("rbutton_mute.9.png"),
         null);
      holder.primaryOffBackground = TintDrawables.createLayered(
         SkinLoader.getDrawable("rbutton_solo.9.png"),
         null);
      holder.secondaryOnBackground = TintDrawables.createLayered(
         SkinLoader.getDrawable("rbutton_on.9.png"),
         null);
      holder.secondaryOffBackground = TintDrawables.createLayered(
         SkinLoader.getDrawable("rbutton_playsound.9.png"),
         null);

      holder.primaryOnText = resources.getString(StringIds.stateMuteLabel);
      holder.primaryOffText = resources.getString(StringIds.stateSoloLabel);
      holder.secondaryOnText = resources.getString(StringIds.stateOnLabel);
      holder.secondaryText = resources.getString(StringIds.statePlayLabel);
      holder.secondaryOffText = resources.getString(StringIds.stateOffLabel);

      // The action button gets a fixed pressed/unpressed state drawable and a constant label, so
      // it has no style pairs on the holder.
      holder.secondaryButton = (CustomButton) bindLockable(ViewIds.muteSoloActionButton);
      holder.secondaryButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
            null));
      holder.secondaryButton.setText(resources.getString(StringIds.muteSoloActionLabel));

      // Gives the holder the UpdateHandler, so code holding the holder can post messages that
      // rebuild the track buttons.
      holder.handler = handler;

      bindMuteSolo(holder);
   }

   /**
    * The primary button's click behaviour depends on MidiSetup.cycleTrackOnClick at click time,
    * not at bind time. Toggling the flag later changes the behaviour without rebinding.
    */
   void bindMuteSolo(ButtonStyleUpdater holder) {
      // When cycling, it asks state for the next track and selects it. Otherwise it opens the
      // five-entry track menu.
      holder.primaryButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (MidiSetup.cycleTrackOnClick) {
               PatternEditor me = state;
               me.setSelectedTrack(me.getNextTrack());
            } else {
               showMenuDialog();
            }
         }
      });
      // The click listener is attached before the holder is passed on to the state.
      state.bindMuteSoloControls(holder);
   }

   /**
    * Opens the track menu through showLayoutDialog and wires five entries to track indexes 0 to 4.
    * If showLayoutDialog returns null, nothing is wired or shown.
    */
   void showMenuDialog() {
      final Dialog menuDialog;
      View menuView = showLayoutDialog(LayoutIds.trackMenuDialog);
      if (menuView == null) return;

      // Read right after showLayoutDialog returns, because that call is expected to have set
      // layoutDialog for the layout it inflated.
      menuDialog = this.layoutDialog;

      // Each entry maps its option view to a fixed track index, so option 0 selects track 0 and
      // option 4 selects track 4.
      setupMenuButton(ViewIds.trackOption0, 0, menuView, menuDialog);
      setupMenuButton(ViewIds.trackOption1, 1, menuView, menuDialog);
      setupMenuButton(ViewIds.trackOption2, 2, menuView, menuDialog);
      setupMenuButton(ViewIds.trackOption3, 3, menuView, menuDialog);
      setupMenuButton(ViewIds.trackOption4, 4, menuView, menuDialog);
      menuDialog.show();
   }

   /**
    * Styles one menu entry as a three-state button, with left-aligned text and default horizontal
    * padding.
    */
   private void setupMenuButton(int id, final int index, View container, final Dialog dialog) {
      CustomButton button;

      button = (CustomButton)container.findViewById(id);

      button.setBackground(TintDrawables.createLayered(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false),
            null));
      button.setTextColors(AppSettings.trackColors[0], AppSettings.borderColors[0], AppSettings.borderColors[0]);
      button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      button.setUseDefaultPaddingX(true);

      // The entry whose index equals state.altA is disabled and gets no listener. For example,
      // with altA 2, option 2 cannot be pressed, and options 0, 1, 3 and 4 each select their track
      // and close the menu.
      if (state.altA == index)
         button.setEnabled(false);
      else {
         button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               state.setSelectedTrack(index);
               dialog.dismiss();
            }
         });
      }
   }

   /**
    * Returns 16 separate layered drawables built from the same skin name, one per step column.
    * Separate drawables mean each cell can change its state without affecting the others.
    */
   Drawable[] loadDrawableFrames(String nameGrid) {
      Resources resources = getResources();

      Drawable[] drawable = new Drawable[16];
      for (int i = 0; i < 16; i++) {
         Drawable d = createLayeredDrawable(nameGrid, resources);
         drawable[i] = d;
      }
      return drawable;
   }

   /**
    * Like loadDrawableFrames, but each of the 16 entries is a gradient base filled with the given
    * colour under the tinted overlay.
    */
   Drawable[] createNoteDrawables(int colorDull) {
      Resources res = getResources();
      Drawable[] drawable = new Drawable[16];
      for (int i = 0; i < 16; i++) {
         Drawable layerDrawable = createTintedDrawable(colorDull, res);
         drawable[i] = layerDrawable;
      }
      return drawable;
   }

   /**
    * Builds a two-layer LayerDrawable: a solid gradient coloured with color at the bottom, and the
    * tinted step overlay on top.
    */
   Drawable createTintedDrawable(int color, Resources resources) {
      Drawable drawableLayers[] = new Drawable[2];
      // The cast requires the stepBackground resource to be a GradientDrawable. Any other drawable
      // type throws ClassCastException.
      GradientDrawable gradientDrawable = (GradientDrawable) SkinLoader.getDrawableById(DrawableIds.stepBackground);
      gradientDrawable.setColor(color);

      Drawable drawable3 = SkinLoader.getDrawableById(DrawableIds.stepOverlay);
      drawable3.setColorFilter(ColorTint.tintFilter);
      drawableLayers[0] = gradientDrawable;
      drawableLayers[1] = drawable3;
      // Array order sets the drawing order, so index 0 is drawn first and the overlay at index 1
      // covers it.
      LayerDrawable layerDrawable = new LayerDrawable(drawableLayers);

      return layerDrawable;
   }

   /**
    * Same two-layer stack as createTintedDrawable, but the bottom layer is the named skin image
    * instead of a coloured gradient.
    */
   Drawable createLayeredDrawable(String siName, Resources resources) {
      // Skin drawable with the tinted overlay on top
      Drawable drawable1 = SkinLoader.getDrawable(siName, true);

      Drawable drawable2 = SkinLoader.getDrawableById(DrawableIds.stepOverlay);
      drawable2.setColorFilter(ColorTint.tintFilter);

      Drawable[] drawableLayers = new Drawable[2];
      drawableLayers[0] = drawable1;
      drawableLayers[1] = drawable2;

      LayerDrawable layerDrawable = new LayerDrawable(drawableLayers);

      return layerDrawable;
   }

   /**
    * The superclass is released first. The state is then released only when it exists, so calling
    * release on a screen whose state was never set does not touch it.
    */
   @Override
   public void release() {
      super.release();

      // Calls releaseAll, clearCaches3 and cancelPending on the state in that order.
      PatternEditor me = state;
      if (me != null) {
         me.releaseAll();
         state.clearCaches3();
         state.cancelPending();
      }
   }

   /**
    * The superclass call must come first, because every later step looks up views with findView
    * inside the attached container.
    */
   @Override
   public void attachViewGroup(ViewGroup container) {
      super.attachViewGroup(container);

      Resources resources = getResources();

      // Frame, margin and label-box styling is applied before any control is built.
      setupProgressBar();

      BaseCommonScreen.applyDefaultFrame(findView(ViewIds.gridFrame), null);
      BaseScreen.applyMargins(findView(ViewIds.gridContainer), 0.0f, BaseCommonScreen.thinPadding, 0.0f, 0.0f);
      BaseScreen.applyMargins(findView(ViewIds.bottomBar), 0.0f, 0.0f, 0.0f, BaseCommonScreen.strokeWidth);

      layoutDefault(findView(ViewIds.controlsPanel));

      BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.leftLabelBox1));
      BaseCommonScreen.setLabelBoxLeft(findView(ViewIds.leftLabelBox2));

      BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox1));
      BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox2));

      BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox3));
      BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox4));
      BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox5));
      BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.bottomLabelBox6));

      // The note rows are bound before the transport row, the selector and the track buttons, so
      // state.bindButtons sees the grid first.
      setupNoteRows();

      setupTransportButtons();
      setupSelectorRow();
      // The first track-button build happens here, before the mute/solo row exists. Later rebuilds
      // arrive through UpdateHandler.
      refreshRoundButtons();
      setupMuteSoloRow();

      // The options button opens showGridOptionsDialog. The single-dialog guard in that method
      // makes repeated taps harmless.
      CustomButton helpButton = (CustomButton)findView(ViewIds.gridOptionsButton);
      helpButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
            null));
      helpButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) { showGridOptionsDialog(); }
      });
      helpButton.setMaxLines(2);
      helpButton.setText(resources.getString(StringIds.gridOptionsLabel));
      View grid = findView(ViewIds.gridContainer);
      // Dynamic text sizing is applied to the whole grid container last, after all rows and labels
      // have been styled.
      setupDynamicText(grid, true, callback);
   }

   /**
    * Rebuilds all twelve track buttons for the current page and binds them to state. It returns
    * early if getResources gives null, which can happen when UpdateHandler fires while no
    * resources are available.
    */
   void refreshRoundButtons() {

      Resources res = getResources();
      // Guarded because this method also runs from UpdateHandler messages, outside
      // attachViewGroup.
      if (res == null) return;

      // 9 + 3 equals 12 slots, one for each on-screen track button.
      final TooltipValueControl[] holders = new TooltipValueControl[9 + 3];
      int pageIndex2 = state.pageOffset;
      // A pageOffset of exactly 1 shows track names 13 to 24. Any other value, including 0, shows
      // names 1 to 12.
      if (pageIndex2 == 1) {
         holders[0] = this.createRoundButton(ViewIds.trackButton1, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName13)), ViewIds.trackValue1);
         holders[1] = this.createRoundButton(ViewIds.trackButton2, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName14)), ViewIds.trackValue2);
         holders[2] = this.createRoundButton(ViewIds.trackButton3, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName15)), ViewIds.trackValue3);
         holders[3] = this.createRoundButton(ViewIds.trackButton4, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName16)), ViewIds.trackValue4);
         holders[4] = this.createRoundButton(ViewIds.trackButton5, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName17)), ViewIds.trackValue5);
         holders[5] = this.createRoundButton(ViewIds.trackButton6, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName18)), ViewIds.trackValue6);
         holders[6] = this.createRoundButton(ViewIds.trackButton7, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName19)), ViewIds.trackValue7);
         holders[7] = this.createRoundButton(ViewIds.trackButton8, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName20)), ViewIds.trackValue8);
         holders[8] = this.createRoundButton(ViewIds.trackButton9, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName21)), ViewIds.trackValue9);
         holders[9] = this.createRoundButton(ViewIds.trackButton10, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName22)), ViewIds.trackValue10);
         holders[10] = this.createRoundButton(ViewIds.trackButton11, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName23)), ViewIds.trackValue11);
         holders[11] = this.createRoundButton(ViewIds.trackButton12, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName24)), ViewIds.trackValue12);
      } else {
         holders[0] = this.createRoundButton(ViewIds.trackButton1, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName1)), ViewIds.trackValue1);
         holders[1] = this.createRoundButton(ViewIds.trackButton2, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName2)), ViewIds.trackValue2);
         holders[2] = this.createRoundButton(ViewIds.trackButton3, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName3)), ViewIds.trackValue3);
         holders[3] = this.createRoundButton(ViewIds.trackButton4, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName4)), ViewIds.trackValue4);
         holders[4] = this.createRoundButton(ViewIds.trackButton5, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName5)), ViewIds.trackValue5);
         holders[5] = this.createRoundButton(ViewIds.trackButton6, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName6)), ViewIds.trackValue6);
         holders[6] = this.createRoundButton(ViewIds.trackButton7, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName7)), ViewIds.trackValue7);
         holders[7] = this.createRoundButton(ViewIds.trackButton8, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName8)), ViewIds.trackValue8);
         holders[8] = this.createRoundButton(ViewIds.trackButton9, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName9)), ViewIds.trackValue9);
         holders[9] = this.createRoundButton(ViewIds.trackButton10, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName10)), ViewIds.trackValue10);
         holders[10] = this.createRoundButton(ViewIds.trackButton11, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName11)), ViewIds.trackValue11);
         holders[11] = this.createRoundButton(ViewIds.trackButton12, res.getString(StringIds.trackButtonFormat, res.getString(StringIds.trackName12)), ViewIds.trackValue12);
      }

      // A slot is enabled only when its global track index is below EmulatorCore.pageSize. Slots
      // outside that range are disabled and show "-".
      for (int j = 0; j < 12; j++) {
         // The global track index is j on the first page and 12 + j on the second. For example,
         // with pageSize 16 on page 1, slots 0 to 3 (tracks 12 to 15) stay enabled, while slot 4
         // (track 16) fails 16 < 16 and is disabled.
         boolean isValidIndex = (pageIndex2 == 1 ? 12 + j : j) < EmulatorCore.pageSize;
         holders[j].setEnabledState(isValidIndex);
         if (!isValidIndex)
            holders[j].setDisplayText("-");
      }
      // Enabled state and "-" text are set before binding, so state receives holders that already
      // reflect the page range.
      state.bindTrackButtons(holders);
   }

   /**
    * Builds the top control row and the section and bar counters, then binds all three together to
    * state. Every interactive button goes through bindLockable.
    */
   private void setupTransportButtons() {
      Resources res = getResources();

      final ControlsHolder topRow = new ControlsHolder();
      final CounterPanel sectPanel = new CounterPanel();
      final CounterPanel barPanel = new CounterPanel();

      // The section counter uses left and right arrow overlays, while the bar counter below uses
      // down and up arrows. Both draw on the small rounded skin images.
      sectPanel.decButton = (CustomButton) bindLockable(ViewIds.sectionDownButton);
      sectPanel.decButton.setBackground(TintDrawables.createLayered(
         SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
         TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tleft.png", false)));
      sectPanel.incButton = (CustomButton) bindLockable(ViewIds.sectionUpButton);
      sectPanel.incButton.setBackground(TintDrawables.createLayered(
         SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
         TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tright.png", false)));
      sectPanel.counterText = (DynamicTextView) findView(ViewIds.sectionValueText);
      BaseCommonScreen.setScreenButtonBackground(findView(ViewIds.sectionValueFrame), sectPanel.counterText, 1);

      // The option button and the mode toggle get tooltips attached to the container with the
      // screen's typeface. The action button gets no tooltip.
      topRow.optionButton = (CustomButton) bindLockable(ViewIds.optionButton);
      topRow.optionButton.setBackground(TintDrawables.createLayered(
         SkinLoader.createThreeStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", false),
         null));
      topRow.optionButton.initToolTip(container, getTypeface());
      topRow.optionButton.setText(res.getString(StringIds.optionLabel));
      topRow.actionButton = (CustomButton) bindLockable(ViewIds.actionButton);
      topRow.actionButton.setBackground(TintDrawables.createLayered(
         SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false),
         null));
      topRow.actionButton.setText(res.getString(StringIds.actionLabel));
      topRow.modeToggle = (CustomToggleButton) bindLockable(ViewIds.modeToggle);
      topRow.modeToggle.initToolTip(container, getTypeface());
      topRow.modeToggle.setBackground(TintDrawables.createLayered(
         SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", true),
         null));
      topRow.modeToggle.setText(res.getString(StringIds.modeLabel));

      barPanel.decButton = (CustomButton) bindLockable(ViewIds.barDownButton);
      barPanel.decButton.setBackground(TintDrawables.createLayered(
         SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
         TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tdown.png", false)));
      barPanel.incButton = (CustomButton) bindLockable(ViewIds.barUpButton);
      barPanel.incButton.setBackground(TintDrawables.createLayered(
         SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
         TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tup.png", false)));
      // Each counter text view is framed by setScreenButtonBackground. The section counter passes
      // 1 as the last argument, while the bar and value counters pass 0.
      barPanel.counterText = (DynamicTextView) findView(ViewIds.barValueText);
      BaseCommonScreen.setScreenButtonBackground(findView(ViewIds.barValueFrame), barPanel.counterText, 0);

      topRow.valueDownButton = (CustomButton) bindLockable(ViewIds.valueDownButton);
      topRow.valueDownButton.setBackground(TintDrawables.createLayered(
         SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
         TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tdown.png", false)));
      topRow.valueUpButton = (CustomButton) bindLockable(ViewIds.valueUpButton);
      topRow.valueUpButton.setBackground(TintDrawables.createLayered(
         SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false),
         TintDrawables.createDefaultStateDrawable("rbutton_ppansmall_tup.png", false)));
      topRow.valueText = (DynamicTextView) findView(ViewIds.valueText);
      BaseCommonScreen.setScreenButtonBackground(findView(ViewIds.valueFrame), topRow.valueText, 0);

      topRow.extraToggleArea = findView(ViewIds.extraToggleArea);

      topRow.extraToggle = (CustomToggleButton)bindLockable(ViewIds.extraToggle);
      topRow.extraToggle.setBackground(TintDrawables.createLayered(
         SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true),
         null));
      topRow.extraToggle.setMaxLines(2);
      topRow.extraToggle.setText(res.getString(StringIds.extraToggleLabel));
      // Unlike the other buttons, the locked button's background is the raw three-state drawable
      // without a TintDrawables layer, and it starts disabled.
      topRow.lockedButton = (CustomButton) bindLockable(ViewIds.lockedButton);
      topRow.lockedButton.setBackground(
         SkinLoader.createThreeStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false));
      topRow.lockedButton.setMaxLines(2);
      topRow.lockedButton.setText(res.getString(StringIds.lockedButtonLabel));
      topRow.lockedButton.setEnabled(false);

      // The control holders are bound to state only after every field has been filled, so state
      // never sees a partly built row.
      state.bindStepRow(topRow, sectPanel, barPanel);
   }

   /**
    * Creates one track-button holder and binds its button and value views afresh. It is called
    * twelve times per refreshRoundButtons.
    */
   private TooltipValueControl createRoundButton(int buttonId, String str, int toolTipId) {
      final TooltipValueControl holder = new TooltipValueControl(9);

      // Both views are passed through dropView and releaseView first, and the button is then bound
      // again with bindUnlockable. This lets refreshRoundButtons run repeatedly on the same views.
      dropView(findView(buttonId));
      releaseView(findView(toolTipId));

      CustomButton button = (CustomButton) bindUnlockable(buttonId);
      button.setPressedStateAware(false);
      holder.button = button;
      button.setText(str);

      // The value view must be a DynamicSolidTwWithToolTip. Its enabled highlight comes from
      // styleSolidTextView, and its disabled background comes from label box 0.
      holder.valueView = (DynamicSolidTwWithToolTip)findView(toolTipId);
      holder.enabledHighlight = styleSolidTextView(holder.valueView, 0);
      holder.disabledBackground = BaseCommonScreen.getLabelBoxDrawable(0);

      // Builds one drawable per button look: plain on/off, solo and mute, each combined with on,
      // and play-sound variants that pair the play-sound image with each of those. state chooses
      // among them later.
      holder.pressedDefault = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_playsound.9.png"), null);
      holder.disabledState = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled.9.png"), null);
      holder.plainOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
      holder.plainOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
      holder.primaryFlagOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null);
      holder.secondaryFlagOff = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null);
      holder.primaryFlagOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_solo.9.png"), null);
      holder.secondaryFlagOn = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_mute.9.png"), null);
      holder.extendedOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_off.9.png", false), null);
      holder.extendedTertiaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on.9.png", false), null);
      holder.extendedPrimaryOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_solo.9.png", false), null);
      holder.extendedSecondaryOff = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_mute.9.png", false), null);
      holder.extendedPrimaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on_and_solo.9.png", false), null);
      holder.extendedSecondaryOn = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_playsound.9.png", "rbutton_on_and_mute.9.png", false), null);
      return holder;
   }
}
