package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The durations that the waveform editor and the memory label show. */
public class DurationFormatTest {

	@Test
	public void formatsHoursMinutesAndTruncatedSeconds() {
		assertEquals("1\u200Ah 2\u200Amin 3\u200Asec", DurationFormat.formatDuration(3723500));
		assertEquals("59\u200Asec", DurationFormat.formatDuration(59999));
		assertEquals("1\u200Amin 0\u200Asec", DurationFormat.formatDuration(60000));
	}
}
