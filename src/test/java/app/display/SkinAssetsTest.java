/*
 * Loads every skin image name the code uses through SkinLoader, once for each screen size band.
 * Each image must decode, and each .9.png must carry a compiled nine-patch chunk.
 * AppSettings.userProfile is replaced by a DialogController that keeps paths unchanged and lists
 * and opens them in the app's AssetManager, so names resolve against the bundled assets. A second
 * test checks that the two Roboto fonts load from assets.
 */
package app.display;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Typeface;

import app.util.DialogController;

import com.jalvilix.gstompercommon.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Every skin image and font that the code loads by name is in the assets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinAssetsTest {

	/** The names that the code hands to SkinLoader, directly or through TintDrawables. */
	private static final String[] IMAGES = {
		"background.jpg", "ctrl_frame.9.png", "generic_glow_mask.9.png",
		"grid_acc.9.png", "grid_acc2.9.png", "grid_activerow.9.png",
		"grid_fullnote_off.9.png", "grid_halfnote_off.9.png", "grid_note.9.png",
		"grid_note2.9.png", "grid_note_sel.9.png", "grid_note_sel2.9.png",
		"grid_trig.9.png", "grid_trig2.9.png", "labelbox_bottom.9.png",
		"labelbox_left.9.png", "pkey_fullnote_off.9.png", "pkey_fullnote_on.9.png",
		"pkey_halfnote_off.9.png", "pkey_halfnote_on.9.png", "rbutton_cmnland_tdown.png",
		"rbutton_cmnland_texit.png", "rbutton_cmnland_tlockmaster.png", "rbutton_cmnland_tmenu.png",
		"rbutton_cmnland_tmixer.png", "rbutton_cmnland_tplay.png", "rbutton_cmnland_tplayrunning.png",
		"rbutton_cmnland_trec.png", "rbutton_cmnland_tsongmode.png", "rbutton_cmnland_tstop.png",
		"rbutton_cmnland_tup.png", "rbutton_disabled.9.png", "rbutton_disabled_lc.9.png",
		"rbutton_efxland_tpulse.png", "rbutton_efxland_trandom.png", "rbutton_efxland_trandomsmooth.png",
		"rbutton_efxland_tsaw.png", "rbutton_efxland_tsine.png", "rbutton_efxland_ttriangle.png",
		"rbutton_efxland_ttriplepeak.png", "rbutton_lc_lcsel_mask.9.png", "rbutton_lc_mask.9.png",
		"rbutton_mainland_tenvexp.png", "rbutton_mainland_tenvlin.png", "rbutton_mainland_tpulse.png",
		"rbutton_mainland_trandom.png", "rbutton_mainland_trandomsmooth.png", "rbutton_mainland_tsaw.png",
		"rbutton_mainland_tsine.png", "rbutton_mainland_ttriangle.png", "rbutton_mainland_ttriplepeak.png",
		"rbutton_mute.9.png", "rbutton_off.9.png", "rbutton_off_lc.9.png",
		"rbutton_off_lc_lcsel.9.png", "rbutton_on.9.png", "rbutton_on2.9.png",
		"rbutton_on2_lc.9.png", "rbutton_on2_lc_lcsel.9.png", "rbutton_on3_lc.9.png",
		"rbutton_on3_lc_lcsel.9.png", "rbutton_on_and_mute.9.png", "rbutton_on_and_solo.9.png",
		"rbutton_on_lc.9.png", "rbutton_on_lc_lcsel.9.png", "rbutton_playsound.9.png",
		"rbutton_ppansmall_tdown.png", "rbutton_ppansmall_tleft.png", "rbutton_ppansmall_tright.png",
		"rbutton_ppansmall_tup.png", "rbutton_pslot_eob_lc.9.png", "rbutton_pslot_eobkp_lc.9.png",
		"rbutton_pslot_eop_lc.9.png", "rbutton_screen_h.9.png", "rbutton_screen_n.9.png",
		"rbutton_screen_v.9.png", "rbutton_scrollarea_h.9.png", "rbutton_scrollarea_h_mask.9.png",
		"rbutton_scrollarea_v.9.png", "rbutton_scrollarea_v_mask.9.png", "rbutton_small_off.9.png",
		"rbutton_small_on.9.png", "rbutton_smallwide_tarrowsplit.png", "rbutton_solo.9.png",
		"rbutton_step_acc.9.png", "rbutton_step_disabled.9.png", "rbutton_step_halftone_mask.9.png",
		"rbutton_step_noteed.9.png", "rbutton_step_obmask_off.9.png", "rbutton_step_obmask_on.9.png",
		"rbutton_step_off.9.png", "rbutton_step_on.9.png", "rbutton_step_on_and_acc.9.png",
		"rbutton_step_steped.9.png", "rbutton_synthland_tclose.png", "rbutton_wide_tleft.png",
		"rbutton_wide_tright.png", "ricon_file.png", "ricon_file_loaded.png",
		"ricon_file_packed.png", "ricon_file_packed_loaded.png", "ricon_folder.png",
		"rinit_bg.jpg", "rinit_bg_add_producer.png", "rinit_bg_add_rhythm.png",
		"rinit_bg_add_studio.png", "rinit_bg_add_vabeast.png", "rinit_bg_main.png",
		"rknob/rknob_bg.png", "rknob/rknob_disabled.png", "rled_mididin.png",
		"rled_purple_off.png", "rled_purple_on.png", "rled_red_off.png",
		"rled_red_off_clone.png", "rled_red_on.png", "rled_yellow_off.png",
		"rled_yellow_on.png", "rprogress_h_bg.9.png", "rprogress_h_neutral.9.png",
		"rprogress_h_prim.9.png", "rprogress_h_sec.9.png", "rprogress_splash.9.png",
		"rseek_bgskin.9.png", "rseek_h_bg.9.png", "rseek_h_black_single.9.png",
		"rseek_h_prim_single.9.png", "rseek_h_sec_single.9.png", "rseek_h_thumb_disabled.png",
		"rseek_h_thumb_prim.png", "rseek_h_transp.9.png", "rseek_v_bg.9.png",
		"rseek_v_prim_dual.9.png", "rseek_v_prim_single.9.png", "rseek_v_sec_dual.9.png",
		"rseek_v_sec_single.9.png", "rseek_v_thumb_disabled.png", "rseek_v_thumb_prim.png",
		"rseek_v_thumb_sec.png", "rseek_v_transp.9.png", "rvumeter_h_bg.png",
		"rvumeter_h_left.png", "rvumeter_h_right.png", "rvumeter_v_bg.png",
		"rvumeter_v_left.png", "rvumeter_v_right.png", "rvumeterhalf_v_bg.png",
		"rvumeterhalf_v_left.png", "rvumeterhalf_v_right.png", "rvumetersmall_h_bg.png",
		"rvumetersmall_h_left.png", "rvumetersmall_h_right.png", "rwheel_v.9.png",
		"rwheel_v_center.9.png", "rwheel_v_mask.9.png", "rxypad_thumb_prim.png",
		"rxypad_thumb_sec.png", "track_labelbox_bottom.9.png", "track_labelbox_left.9.png",
		"track_labelbox_middle.9.png", "track_labelbox_off_bottom.9.png", "track_labelbox_off_left.9.png",
		"track_labelbox_off_middle.9.png", "xypad_bgskin_grid.9.png", "xypad_mask.9.png",
		"xypad_thumb_prim.9.png", "xypad_thumb_sec.9.png"
	};

	/** One long side per nine-patch band of SkinLoader.init, lores to xxhires. */
	private static final int[] LONG_SIDES = { 640, 1024, 1280, 1920, 2560 };

	@Test
	public void everySkinImageLoadsInEveryTier() {
		Context context = RuntimeEnvironment.getApplication();
		final AssetManager assets = context.getAssets();
		// Skin loading is pointed at the app's assets: paths pass through unchanged, and listing
		// and opening go straight to AssetManager.
		AppSettings.userProfile = new DialogController() {
			@Override
			public String resolvePath(String path) {
				return path;
			}

			@Override
			protected String[] listAssets(String path) throws IOException {
				return assets.list(path);
			}

			@Override
			protected InputStream openAsset(String path) throws IOException {
				return assets.open(path);
			}
		};
		// The names are copied into an ArrayList because Arrays.asList gives a fixed-size list
		// that would reject add.
		List<String> names = new ArrayList<String>(Arrays.asList(IMAGES));
		// Adds the 122 knob frame names, formatted from the knobFrameName string with the numbers
		// 1004 through 1125.
		for (int i = 0; i < 122; i++) {
			names.add(context.getString(R.string.knobFrameName, 1004 + i));
		}
		// There are five bands but only four tiers: max clamps both band 3 (1920) and band 4
		// (2560) to tier 0, so the two largest sizes share a folder while each still gets its own
		// metrics.
		for (int band = 0; band < LONG_SIDES.length; band++) {
			// forced tiers 3 to 0 are the std folders midres to xxhires
			SkinLoader.forcedTier = Math.max(0, 3 - band);
			// ScreenMetrics is set directly rather than read from a display, so every band can be
			// forced in one run.
			ScreenMetrics.longSide = LONG_SIDES[band];
			// The short side keeps a 16:9 screen, using integer division; for example, 1920 gives
			// 1080 and 640 gives 360.
			ScreenMetrics.shortSide = LONG_SIDES[band] * 9 / 16;
			// The cache is cleared for each band, so a bitmap decoded for an earlier size is not
			// reused for this one.
			SkinLoader.clearBitmapCache();
			// Opens the skin for this band's metrics; all loads below come after it.
			AppSettings.openScreen(context, Object.class, null);
			for (String name : names) {
				Bitmap bitmap = SkinLoader.loadBitmap(name, false);
				// The failure message names the long side and the image, so it shows which band
				// lacks which file.
				assertNotNull(LONG_SIDES[band] + " px: " + name, bitmap);
				if (name.endsWith(".9.png")) {
					// A .9.png that decodes as a plain bitmap has no valid chunk; this catches
					// nine-patch files that were bundled without being compiled.
					assertTrue(name + " is not a compiled nine-patch", NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk()));
				}
			}
		}
		// Releases the skin, so the skin opened for the last band does not stay open into other
		// tests.
		SkinLoader.release();
	}

	@Test
	public void fontsLoadFromAssets() {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		// Each bundled font must load from assets/fonts under exactly this name.
		assertNotNull(Typeface.createFromAsset(assets, "fonts/Roboto-Old-Regular.ttf"));
		assertNotNull(Typeface.createFromAsset(assets, "fonts/Roboto-Old-Bold.ttf"));
	}
}
