package com.jalvilix.gstompercommon;

import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.sequencer2.PatternEditor;
import app.touch.BaseScreen;
import app.touch.ViewTouchDispatcher;
import sampler.WrappedSource;

@RunWith(RobolectricTestRunner.class)
public class H9ProbeTest {
	@Test
	public void probe() throws Exception {
		TrackSetupDialogsTest.Output output = new TrackSetupDialogsTest.Output();
		PlaybackSessionBase.primaryEngine = output;
		WrappedSource engine = new WrappedSource();
		engine.initialize(output);
		PlaybackSessionBase.secondaryEngine = engine;
		PatternEditor editor = new PatternEditor();
		SecondaryPlaybackSession.secondaryWindow = editor;
		engine.setSource(editor);
		editor.initialize(output);
		editor.finishInit();
		editor.playState = 2;
		sampler.AudioSource rec = new audio.engine.AudioRecorder(); rec.initialize(); app.core.PlaybackSession.currentEngine = rec;
		GprdBaseActivity host = Robolectric.buildActivity(TrackSetupDialogsTest.Host.class).get();
		app.display.AppSettings.openScreen(host, Skins.class, null);
		String[] names = (new java.io.File("/tmp/h9-probe/pages.txt").exists() ? new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/tmp/h9-probe/pages.txt"))).trim() : "PagePanelF:gprdMixerId,PagePanelG:screenS,PagePanelH:screenT,PagePanelJ:screenU,PagePanelC:screenV,PagePanelD:screenX,PagePanelI:screenW,PagePanelP:screenY,PagePanelM:screenZ,PagePanelL:screenA,PagePanelA:screenC,PagePanelB:screenD").split(",");
		StringBuilder out = new StringBuilder();
		for (String n : names) {
			String[] p = n.split(":");
			try {
				int id = ScreenManager.class.getField(p[1]).getInt(null);
				Class<?> c = Class.forName("com.jalvilix.gstomperproducerdemo." + p[0]);
				BaseScreen page = (BaseScreen) c.getConstructor(GprdBaseActivity.class, int.class).newInstance(host, id);
				page.touchHandler = new ViewTouchDispatcher();
				android.view.View b1 = page.rootView.findViewById(R.id.buttonOne);
				out.append(p[0] + " root=" + page.rootView.getClass().getSimpleName() + " b1=" + (b1 == null ? "null" : b1.getClass().getName()) + "\n");
				FrameLayout root = new FrameLayout(host);
				root.addView(page.rootView);
				try { page.attachViewGroup(root); out.append(p[0]).append(" OK\n"); } catch (Throwable t2) { out.append(p[0]).append(" attach: " + t2 + "\n"); }
				H9Extra.run(page, host, out);
			} catch (Throwable t) {
				Throwable e = t.getCause() != null && t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
				java.io.StringWriter sw = new java.io.StringWriter();
				e.printStackTrace(new java.io.PrintWriter(sw));
				String[] lines = sw.toString().split("\n");
				out.append(p[0]).append(" FAIL ");
				for (int i = 0; i < Math.min(9, lines.length); i++) out.append(lines[i]).append("\n   ");
				out.append("\n");
			}
		}
		java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/h9-probe/out.txt"), out.toString().getBytes());
	}
}
