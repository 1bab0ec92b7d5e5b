package com.jalvilix.gstompercommon;

import android.app.Dialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import com.jalvilix.android.common.view.CustomTabHost;

class H9Extra {
	interface Step { void run() throws Exception; }
	static void tryStep(String name, StringBuilder out, Step s) {
		try {
			s.run();
			ShadowLooper.idleMainLooper();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				CustomTabHost th = (CustomTabHost) d.findViewById(android.R.id.tabhost);
				if (th != null) {
					int n = th.getTabWidget() != null ? th.getTabWidget().getTabCount() : 0;
					for (int i = 0; i < n; i++) { th.setCurrentTabHostTab(i); ShadowLooper.idleMainLooper(); }
					out.append("   ").append(name).append(" tabs=").append(n).append("\n");
				}
				d.dismiss();
				ShadowLooper.idleMainLooper();
			}
			out.append("   ").append(name).append(" ok\n");
		} catch (Throwable t) {
			java.io.StringWriter sw = new java.io.StringWriter();
			t.printStackTrace(new java.io.PrintWriter(sw));
			String[] lines = sw.toString().split("\n");
			out.append("   ").append(name).append(" FAIL ");
			for (int i = 0; i < Math.min(6, lines.length); i++) out.append(lines[i]).append("\n      ");
			out.append("\n");
		}
	}
	static int depth = 0;
	static void clickAll(android.view.View v, StringBuilder out) {
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) clickAll(g.getChildAt(i), out);
		} else if (v.hasOnClickListeners()) {
			String n = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "?";
			try { Dialog before = ShadowDialog.getLatestDialog(); v.performClick(); ShadowLooper.idleMainLooper(); Dialog d = ShadowDialog.getLatestDialog();
				if (d != null && d != before && d.isShowing()) { if (depth == 0) { depth++; out.append("      [dlg from ").append(n).append("]\n"); try { clickAll(d.getWindow().getDecorView(), out); } finally { depth--; } } if (d.isShowing()) d.dismiss(); } }
			catch (Throwable t) { out.append("      click ").append(n).append(" FAIL ").append(t).append(" @ ").append(t.getStackTrace().length > 0 ? t.getStackTrace()[0] : null).append(t.getStackTrace().length > 1 ? " < " + t.getStackTrace()[1] : "").append("\n"); }
		}
	}
	static void longClickAll(android.view.View v, StringBuilder out) {
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) longClickAll(g.getChildAt(i), out);
		} else if (v.isLongClickable()) {
			String n = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "?";
			try { v.performLongClick(); ShadowLooper.idleMainLooper(); Dialog d = ShadowDialog.getLatestDialog(); if (d != null && d.isShowing()) d.dismiss(); }
			catch (Throwable t) { out.append("      long ").append(n).append(" FAIL ").append(t).append(" @ ").append(t.getStackTrace().length > 0 ? t.getStackTrace()[0] : null).append(t.getStackTrace().length > 1 ? " < " + t.getStackTrace()[1] : "").append(t.getStackTrace().length > 2 ? " < " + t.getStackTrace()[2] : "").append("\n"); }
		}
	}
	static void run(Object page, Object host, StringBuilder out) {
		final app.touch.BaseScreen bs = (app.touch.BaseScreen) page;
		tryStep("pageClicks", out, () -> clickAll(bs.rootView, out));
		tryStep("pageLongClicks", out, () -> longClickAll(bs.rootView, out));
		if (page instanceof MorphGroupSetup) {
			final MorphGroupSetup m = (MorphGroupSetup) page;
			final android.view.LayoutInflater inf = android.view.LayoutInflater.from(m.activity3);
			final android.view.View inst = inf.inflate(R.layout.instrument_track_dialog, null);
			final android.view.View aud = inf.inflate(R.layout.audio_track_dialog, null);
			final android.view.View morph = inf.inflate(R.layout.morph_group_dialog, null);
			tryStep("i.main", out, () -> m.bindGroupToggles(inst.findViewById(R.id.tab_main), 0));
			tryStep("i.swap", out, () -> m.bindChannelPanel(inst.findViewById(R.id.tab_swap), 0));
			tryStep("i.copy", out, () -> m.bindSendPanel(inst.findViewById(R.id.tab_copy), 0));
			tryStep("i.clear", out, () -> m.bindSelectionPanel(inst.findViewById(R.id.tab_clear), 0));
			tryStep("i.rems", out, () -> m.bindResetButton(inst.findViewById(R.id.tab_rems), 0));
			tryStep("i.shift", out, () -> m.bindPositionButtons(inst.findViewById(R.id.tab_shifts_dups), 0));
			tryStep("i.more", out, () -> m.bindSectionActionsA(inst.findViewById(R.id.tab_more_options), 0));
			tryStep("a.main", out, () -> m.bindGroupPanel(aud.findViewById(R.id.tab_main), 0));
			tryStep("a.swap", out, () -> m.bindChannelPanelB(aud.findViewById(R.id.tab_swap), 0));
			tryStep("a.sample", out, () -> m.bindMutePanelB(aud.findViewById(R.id.tab_sample), 0));
			tryStep("a.clear", out, () -> m.bindAudioSelectionPanel(aud.findViewById(R.id.tab_clear), 0));
			tryStep("a.rems", out, () -> m.bindSimplePanel(aud.findViewById(R.id.tab_rems), 0));
			tryStep("a.extra", out, () -> m.bindMutePanel(aud.findViewById(R.id.tab_extra), 0));
			tryStep("a.shift", out, () -> m.bindPositionPanel(aud.findViewById(R.id.tab_shifts_dups), 0));
			tryStep("a.more", out, () -> m.bindOptionPanel(aud.findViewById(R.id.tab_more_options), 0));
			tryStep("m.A", out, () -> m.bindSliderRowsA(morph.findViewById(R.id.tab_velocity), 0));
			tryStep("m.B", out, () -> m.bindSliderRowsB(morph.findViewById(R.id.tab_envelope), 0));
			tryStep("m.C", out, () -> m.bindSliderRowsC(morph.findViewById(R.id.tab_auto_panning), 0));
			tryStep("m.D", out, () -> m.bindSliderRowsD(morph.findViewById(R.id.tab_channel), 0));
			tryStep("m.E", out, () -> m.bindSliderRowsE(morph.findViewById(R.id.tab_channel_mode), 0));
			tryStep("m.F", out, () -> m.bindSliderRowsF(morph.findViewById(R.id.tab_sliders), 0));
			tryStep("m.G", out, () -> m.bindSliderRowsG(morph.findViewById(R.id.tab_filter), 0));
			tryStep("clickAll", out, () -> clickAll(inst, out));
			tryStep("clickAllM", out, () -> clickAll(morph, out));
			tryStep("clickAllA", out, () -> clickAll(aud, out));
			tryStep("main", out, () -> m.showMainDialog(m.state.instrumentTracks[0]));
			tryStep("second", out, () -> m.showSecondDialog(m.state.audioTracks[0]));
			tryStep("third", out, () -> m.showThirdDialog(m.state.audioTracks[0]));
			tryStep("pitch", out, () -> m.showPitchBendDialog());
			tryStep("rename", out, () -> m.showRenameDialog(0));
			tryStep("renameB", out, () -> m.showRenameDialogB(0));
			tryStep("select", out, () -> m.showSelectionDialog(0));
			tryStep("selectB", out, () -> m.showSelectionDialogB(0));
			tryStep("ps.sample", out, () -> m.firstSection.createSampleParamDialog(0).show());
			tryStep("ps.env", out, () -> m.firstSection.createEnvParamDialog(0).show());
			tryStep("ps.lfo", out, () -> m.firstSection.createLfoParamDialog(0).show());
			tryStep("ps.copy", out, () -> m.firstSection.showCopyConfirmDialog(0));
			tryStep("ps.reset", out, () -> m.firstSection.showResetConfirmDialog(0));
			tryStep("ps.clear", out, () -> m.firstSection.showClearDialog(0));
			tryStep("dh.select", out, () -> m.secondSection.createParamSelectDialog(0).show());
			tryStep("dh.edit", out, () -> m.secondSection.createEditParamDialog(0).show());
			tryStep("dh.reset", out, () -> m.secondSection.createResetParamDialog(0).show());
			tryStep("dh.paste", out, () -> m.secondSection.confirmPasteParams(0));
			tryStep("dh.clear", out, () -> m.secondSection.confirmClearParams(0));
			tryStep("dh.store", out, () -> m.secondSection.confirmStoreParam(0));
		}
		if (page instanceof ConfigPanelBase) {
			final ConfigPanelBase c = (ConfigPanelBase) page;
			tryStep("cfg.moveA", out, () -> c.showMoveMenuA());
			tryStep("cfg.moveB", out, () -> c.showMoveMenuB());
			tryStep("cfg.copy", out, () -> c.confirmCopyPattern());
			tryStep("cfg.copyNow", out, () -> c.copyPatternNow());
		}
		if (page instanceof MixerScreen) {
			final MixerScreen c = (MixerScreen) page;
			tryStep("mix.menu", out, () -> c.showPopupMenu());
		}
		if (page instanceof ControlPanelBase) {
			final ControlPanelBase c = (ControlPanelBase) page;
			tryStep("ctl.menu", out, () -> c.showPopupDialog());
		}
		if (page instanceof NoteGridScreen) {
			final NoteGridScreen c = (NoteGridScreen) page;
			tryStep("ng.menu", out, () -> c.showMenuDialog());
			tryStep("ng.grid", out, () -> c.showGridOptionsDialog());
		}
		if (page instanceof GlobalMenuBase) {
			final GlobalMenuBase g = (GlobalMenuBase) page;
			tryStep("gm.curve", out, () -> g.showViewDialog());
			tryStep("gm.assign", out, () -> g.showViewConfirm());
		}
	}
}
