package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.jalvilix.gstompercommon.ViewIds;

import app.core.SecondaryPlaybackSession;
import app.fileio.SampleFileHelper;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;

/** Export from the main menu: the song's mix is rendered offline into a WAV file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class ExportJobsTest {

	@Test
	public void theMixOfTheSongIsExportedToAWavFile() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		// a step on the first drum track, as its step button sets it
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4].active = true;
		MenuJobsTest.clickInMenu(main, 3, ViewIds.resetButton);
		// the tracks to mix (the one with the step is checked), the export options, the file format
		MenuJobsTest.ok();
		MenuJobsTest.ok();
		MenuJobsTest.ok();
		MenuJobsTest.saveAs("Mix");
		// the offline render runs in the background
		for (int i = 0; i < 10; i++) {
			MenuJobsTest.idle();
		}
		assertTrue(new File(SampleFileHelper.getFolderPath(8), "Mix.wav").length() > 44);
	}
}
