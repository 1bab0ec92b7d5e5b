/*
 * Holds int constants that name Android resources, in two kinds: runs of literal id values under
 * resId names, and layout ids copied from the generated R.layout class. The class has no methods
 * and no state beyond these public static final fields, so other code reads them directly. The
 * literal values are fixed in this source and do not move when resources are regenerated, while
 * the layout fields take whatever R.layout holds when this class is built.
 */
package com.jalvilix.gstompercommon;

// Android resource id values.
public final class LayoutIds
{
  /**
   * Each literal here is a compile-time constant, so javac copies its value into every class that
   * reads it; after editing one, recompile the readers or they keep the old number. This
   * upper-case run climbs from 2131296290 to 2131296327 with gaps: resIdB is 2131296291 but resIdC
   * is 2131296293, so letter order does not mean consecutive values.
   */
  public static final int resIdA = 2131296290;
  public static final int resIdB = 2131296291;
  public static final int resIdC = 2131296293;
  public static final int resIdD = 2131296294;
  public static final int resIdE = 2131296295;
  public static final int resIdF = 2131296296;
  public static final int resIdG = 2131296297;
  public static final int resIdH = 2131296298;
  public static final int resIdI = 2131296299;
  public static final int resIdJ = 2131296300;
  public static final int resIdK = 2131296301;
  public static final int resIdL = 2131296302;
  public static final int resIdM = 2131296303;
  public static final int resIdN = 2131296304;
  /**
   * From here the steps widen: resIdN is 2131296304, resIdO 2131296307 and resIdP 2131296312, so
   * no value can be derived from its neighbour by adding one.
   */
  public static final int resIdO = 2131296307;
  public static final int resIdP = 2131296312;
  public static final int resIdQ = 2131296317;
  public static final int resIdR = 2131296318;
  public static final int resIdS = 2131296319;
  public static final int resIdT = 2131296320;
  public static final int resIdU = 2131296321;
  public static final int resIdV = 2131296322;
  public static final int resIdW = 2131296323;
  public static final int resIdX = 2131296325;
  public static final int resIdY = 2131296326;
  /**
   * resIdZ, at 2131296327, is followed in value by resIdLowerA0 at 2131296328, not by resIdA0,
   * because the runs interleave when sorted by value.
   */
  public static final int resIdZ = 2131296327;

  /**
   * This second upper-case run spans 2131296370 to 2131296471 and sits above every resIdLower...0
   * value. Ordered by value, the five runs go lower, upper, lower0, upper0, lower1, each strictly
   * rising, so no two names share a value.
   */
  public static final int resIdA0 = 2131296370;
  public static final int resIdB0 = 2131296371;
  public static final int resIdC0 = 2131296372;
  public static final int resIdD0 = 2131296379;
  public static final int resIdE0 = 2131296386;
  public static final int resIdF0 = 2131296387;
  public static final int resIdG0 = 2131296388;
  /**
   * The step from resIdG0 at 2131296388 to resIdH0 at 2131296404 is sixteen, the widest inside
   * this run.
   */
  public static final int resIdH0 = 2131296404;
  public static final int resIdI0 = 2131296405;
  public static final int resIdJ0 = 2131296406;
  public static final int resIdK0 = 2131296416;
  public static final int resIdL0 = 2131296417;
  public static final int resIdM0 = 2131296418;
  public static final int resIdN0 = 2131296425;
  public static final int resIdO0 = 2131296426;
  public static final int resIdP0 = 2131296428;
  public static final int resIdQ0 = 2131296431;
  public static final int resIdR0 = 2131296440;
  public static final int resIdS0 = 2131296444;
  public static final int resIdT0 = 2131296450;
  public static final int resIdU0 = 2131296451;
  public static final int resIdV0 = 2131296459;
  public static final int resIdW0 = 2131296460;
  public static final int resIdX0 = 2131296461;
  public static final int resIdY0 = 2131296469;
  /**
   * resIdZ0, at 2131296471, is the largest upper-case value; the next literal in value order is
   * resIdLowerA1 at 2131296475.
   */
  public static final int resIdZ0 = 2131296471;

  /**
   * The lower-case run holds the smallest values in the class, starting at 2131296257 and ending
   * with resIdLowerZ at 2131296289, exactly one below resIdA.
   */
  public static final int resIdLowerA = 2131296257;
  public static final int resIdLowerB = 2131296258;
  public static final int resIdLowerC = 2131296260;
  public static final int resIdLowerD = 2131296262;
  public static final int resIdLowerE = 2131296263;
  public static final int resIdLowerF = 2131296264;
  public static final int resIdLowerG = 2131296268;
  public static final int resIdLowerH = 2131296269;
  public static final int resIdLowerI = 2131296270;
  public static final int resIdLowerJ = 2131296272;
  public static final int resIdLowerK = 2131296273;
  public static final int resIdLowerL = 2131296274;
  /**
   * Gaps in this run are small, at most three skipped values (resIdLowerF at 2131296264 to
   * resIdLowerG at 2131296268); from resIdLowerM on, the values run consecutively to resIdLowerZ.
   */
  public static final int resIdLowerM = 2131296276;
  public static final int resIdLowerN = 2131296277;
  public static final int resIdLowerO = 2131296278;
  public static final int resIdLowerP = 2131296279;
  public static final int resIdLowerQ = 2131296280;
  public static final int resIdLowerR = 2131296281;
  public static final int resIdLowerS = 2131296282;
  public static final int resIdLowerT = 2131296283;
  public static final int resIdLowerU = 2131296284;
  public static final int resIdLowerV = 2131296285;
  public static final int resIdLowerW = 2131296286;
  public static final int resIdLowerX = 2131296287;
  public static final int resIdLowerY = 2131296288;
  public static final int resIdLowerZ = 2131296289;

  /**
   * This run starts at 2131296328, directly after resIdZ, and ends with resIdLowerZ0 at
   * 2131296369, one below resIdA0.
   */
  public static final int resIdLowerA0 = 2131296328;
  public static final int resIdLowerB0 = 2131296329;
  public static final int resIdLowerC0 = 2131296330;
  public static final int resIdLowerD0 = 2131296331;
  public static final int resIdLowerE0 = 2131296332;
  public static final int resIdLowerF0 = 2131296334;
  public static final int resIdLowerG0 = 2131296339;
  public static final int resIdLowerH0 = 2131296340;
  public static final int resIdLowerI0 = 2131296342;
  public static final int resIdLowerJ0 = 2131296344;
  public static final int resIdLowerK0 = 2131296346;
  public static final int resIdLowerL0 = 2131296348;
  public static final int resIdLowerM0 = 2131296349;
  public static final int resIdLowerN0 = 2131296351;
  public static final int resIdLowerO0 = 2131296352;
  public static final int resIdLowerP0 = 2131296353;
  public static final int resIdLowerQ0 = 2131296354;
  public static final int resIdLowerR0 = 2131296357;
  public static final int resIdLowerS0 = 2131296358;
  public static final int resIdLowerT0 = 2131296359;
  public static final int resIdLowerU0 = 2131296362;
  public static final int resIdLowerV0 = 2131296365;
  public static final int resIdLowerW0 = 2131296366;
  public static final int resIdLowerX0 = 2131296367;
  public static final int resIdLowerY0 = 2131296368;
  public static final int resIdLowerZ0 = 2131296369;

  /**
   * The last run holds the largest literals, 2131296475 to 2131296510; between resIdLowerK1
   * (2131296487) and resIdLowerL1 (2131296496) it skips eight values.
   */
  public static final int resIdLowerA1 = 2131296475;
  public static final int resIdLowerB1 = 2131296476;
  public static final int resIdLowerC1 = 2131296477;
  public static final int resIdLowerD1 = 2131296478;
  public static final int resIdLowerE1 = 2131296479;
  public static final int resIdLowerF1 = 2131296480;
  public static final int resIdLowerG1 = 2131296481;
  public static final int resIdLowerH1 = 2131296483;
  public static final int resIdLowerI1 = 2131296484;
  public static final int resIdLowerJ1 = 2131296486;
  public static final int resIdLowerK1 = 2131296487;
  public static final int resIdLowerL1 = 2131296496;
  public static final int resIdLowerM1 = 2131296498;
  public static final int resIdLowerN1 = 2131296499;
  public static final int resIdLowerO1 = 2131296500;
  public static final int resIdLowerP1 = 2131296506;
  public static final int resIdLowerQ1 = 2131296508;
  /**
   * resIdLowerR1, at 2131296510, is the highest literal in the class.
   */
  public static final int resIdLowerR1 = 2131296510;

  // Layouts by name, each the aapt id of its layout file (res/layout).
  public static final int G0 = R.layout.g0;
  /**
   * Unlike the literals, these fields copy R.layout values, so their numbers come from the
   * generated R class and follow it when resources are rebuilt; each referenced layout file must
   * exist, or the R field is absent and this class does not compile.
   */
  public static final int M0 = R.layout.m0;
  public static final int N0 = R.layout.n0;
  public static final int R0 = R.layout.r0;
  public static final int S0 = R.layout.s0;
  public static final int V0 = R.layout.v0;
  public static final int X0 = R.layout.x0;
  /**
   * From here the names run in ASCII order, with the capitalised two-character names above first;
   * the only exception is i1 at the very end.
   */
  public static final int aboutDialog = R.layout.about_dialog;
  public static final int arrangerEventDialog = R.layout.arranger_event_dialog;
  public static final int arrangerSettingsDialog = R.layout.arranger_settings_dialog;
  public static final int arrangerTrack = R.layout.arranger_track;
  public static final int arrangerTrackHeader = R.layout.arranger_track_header;
  public static final int audioFormatDialog = R.layout.audio_format_dialog;
  public static final int autoCloneBarsDialog = R.layout.auto_clone_bars_dialog;
  public static final int b = R.layout.b;
  public static final int bankSelectDialog = R.layout.bank_select_dialog;
  public static final int banner = R.layout.banner;
  /**
   * channels12 sorts before channels24 and channels6 because the order compares characters one by
   * one, not the numbers inside the names.
   */
  public static final int channels12 = R.layout.channels12;
  public static final int channels24 = R.layout.channels24;
  public static final int channels6 = R.layout.channels6;
  public static final int checkedListItem = R.layout.checked_list_item;
  public static final int confirmDialog = R.layout.confirm_dialog;
  public static final int controlDialog = R.layout.control_dialog;
  public static final int copyDialog = R.layout.copy_dialog;
  public static final int copyOptionsDialog = R.layout.copy_options_dialog;
  public static final int copySettingsDialog = R.layout.copy_settings_dialog;
  public static final int defaultsDialog = R.layout.defaults_dialog;
  public static final int dialogMessage = R.layout.dialog_message;
  public static final int dialogTitle = R.layout.dialog_title;
  public static final int drumMachine = R.layout.drum_machine;
  public static final int drumPads = R.layout.drum_pads;
  public static final int editDialog = R.layout.edit_dialog;
  public static final int editorSettingsDialog = R.layout.editor_settings_dialog;
  public static final int effectTypeDialog = R.layout.effect_type_dialog;
  public static final int efxSettings = R.layout.efx_settings;
  public static final int exitDialog = R.layout.exit_dialog;
  public static final int f = R.layout.f;
  public static final int fileBrowserCheckItem = R.layout.file_browser_check_item;
  public static final int fileBrowserCheckItemSmall = R.layout.file_browser_check_item_small;
  public static final int fileBrowserDelete = R.layout.file_browser_delete;
  public static final int fileBrowserItem = R.layout.file_browser_item;
  public static final int fileBrowserItemSmall = R.layout.file_browser_item_small;
  public static final int fileBrowserLoad = R.layout.file_browser_load;
  public static final int fileBrowserSave = R.layout.file_browser_save;
  public static final int fileBrowserTitle = R.layout.file_browser_title;
  public static final int filterPageAlt = R.layout.filter_page_alt;
  public static final int filterPageExtra = R.layout.filter_page_extra;
  public static final int filterPageMain = R.layout.filter_page_main;
  public static final int filterSide = R.layout.filter_side;
  public static final int filterWide = R.layout.filter_wide;
  public static final int genModSettings = R.layout.gen_mod_settings;
  public static final int globalMenu = R.layout.global_menu;
  public static final int gprdMixer = R.layout.gprd_mixer;
  public static final int gridOptionsDialog = R.layout.grid_options_dialog;
  public static final int hintText = R.layout.hint_text;
  public static final int importOptionsDialog = R.layout.import_options_dialog;
  /**
   * import_options_dialog reads the same R.layout.import_options_dialog field as
   * importOptionsDialog, so the two constants always hold equal values.
   */
  public static final int import_options_dialog = R.layout.import_options_dialog;
  public static final int instant_record_overlay = R.layout.instant_record_overlay;
  public static final int interstitial = R.layout.interstitial;
  public static final int j = R.layout.j;
  public static final int k = R.layout.k;
  public static final int l = R.layout.l;
  public static final int lengthDialog = R.layout.length_dialog;
  public static final int listItem = R.layout.list_item;
  public static final int listItemLayout = R.layout.list_item_layout;
  public static final int listItemSingleChoice = R.layout.list_item_single_choice;
  public static final int masterSettings = R.layout.master_settings;
  public static final int messageProgressDialog = R.layout.message_progress_dialog;
  public static final int metronomeDialog = R.layout.metronome_dialog;
  public static final int midiTrackItem = R.layout.midi_track_item;
  public static final int miscDialog = R.layout.misc_dialog;
  public static final int mixer = R.layout.mixer;
  public static final int modeMenu = R.layout.mode_menu;
  public static final int moveMenuA = R.layout.move_menu_a;
  public static final int moveMenuB = R.layout.move_menu_b;
  public static final int multiBounceDialog = R.layout.multi_bounce_dialog;
  public static final int multiChoiceItem = R.layout.multi_choice_item;
  public static final int multiChoiceItemLayout = R.layout.multi_choice_item_layout;
  public static final int multiChoiceListItem = R.layout.multi_choice_list_item;
  public static final int multiPatternExportDialog = R.layout.multi_pattern_export_dialog;
  public static final int nameInputDialog = R.layout.name_input_dialog;
  public static final int noteSequencer = R.layout.note_sequencer;
  public static final int o1 = R.layout.o1;
  public static final int optionsDialog = R.layout.options_dialog;
  public static final int overlayText = R.layout.overlay_text;
  public static final int paramDialog = R.layout.param_dialog;
  public static final int paramListItem = R.layout.param_list_item;
  public static final int paramMenuLayout = R.layout.param_menu_layout;
  public static final int parameterMenu = R.layout.parameter_menu;
  public static final int patternSelectDialog = R.layout.pattern_select_dialog;
  public static final int patternSelector = R.layout.pattern_selector;
  public static final int patternSettings = R.layout.pattern_settings;
  public static final int percentProgressDialog = R.layout.percent_progress_dialog;
  public static final int pianoRoll = R.layout.piano_roll;
  public static final int polySequencer = R.layout.poly_sequencer;
  public static final int privacyPolicyView = R.layout.privacy_policy_view;
  public static final int quantizeDialog = R.layout.quantize_dialog;
  public static final int r1 = R.layout.r1;
  public static final int randomModRange = R.layout.random_mod_range;
  public static final int randomVelRange = R.layout.random_vel_range;
  public static final int recordDialog = R.layout.record_dialog;
  public static final int repeatDialog = R.layout.repeat_dialog;
  public static final int sampleRateWarningDialog = R.layout.sample_rate_warning_dialog;
  /**
   * sample_slot_dialog keeps the resource's snake_case spelling, as do import_options_dialog and
   * instant_record_overlay, while most other fields use a camelCase form of their resource name;
   * since '_' sorts after capitals, it lands after sampleRateWarningDialog.
   */
  public static final int sample_slot_dialog = R.layout.sample_slot_dialog;
  public static final int saveAsDialog = R.layout.save_as_dialog;
  public static final int saveDialog = R.layout.save_dialog;
  /**
   * The screen fields map letter by letter to screen_a, screen_b and so on, but only the letters
   * listed here have a field; for instance there is no screenE, and adding one would need a
   * screen_e layout to exist first.
   */
  public static final int screenA = R.layout.screen_a;
  public static final int screenB = R.layout.screen_b;
  public static final int screenC = R.layout.screen_c;
  public static final int screenD = R.layout.screen_d;
  public static final int screenQ = R.layout.screen_q;
  public static final int screenS = R.layout.screen_s;
  public static final int screenT = R.layout.screen_t;
  public static final int screenU = R.layout.screen_u;
  public static final int screenV = R.layout.screen_v;
  public static final int screenW = R.layout.screen_w;
  public static final int screenX = R.layout.screen_x;
  public static final int screenY = R.layout.screen_y;
  public static final int screenZ = R.layout.screen_z;
  public static final int singleChoiceItem = R.layout.single_choice_item;
  public static final int sliderDialog = R.layout.slider_dialog;
  public static final int slotListItem = R.layout.slot_list_item;
  public static final int slotMenu = R.layout.slot_menu;
  public static final int soundSetDialog = R.layout.sound_set_dialog;
  public static final int splashLayout = R.layout.splash_layout;
  public static final int syncModePopup = R.layout.sync_mode_popup;
  public static final int synthesizerMain = R.layout.synthesizer_main;
  public static final int tabbedDialog = R.layout.tabbed_dialog;
  public static final int tempoDialog = R.layout.tempo_dialog;
  public static final int timeSigWizard = R.layout.time_sig_wizard;
  public static final int title = R.layout.title;
  public static final int titleLight = R.layout.title_light;
  public static final int trackBounceDialog = R.layout.track_bounce_dialog;
  public static final int trackMenuDialog = R.layout.track_menu_dialog;
  public static final int trackSampleExportDialog = R.layout.track_sample_export_dialog;
  public static final int trackSelectionDialog = R.layout.track_selection_dialog;
  public static final int trackSequencer = R.layout.track_sequencer;
  public static final int viewModeMenu = R.layout.view_mode_menu;
  public static final int volumeDialog = R.layout.volume_dialog;
  /**
   * i1 stands outside the ASCII order of the fields above it; its position has no effect on its
   * value, which still comes from R.layout.i1.
   */
  public static final int i1 = R.layout.i1;
}
