/*
 * Returns a new AudioRecord.Builder on each call.
 */
package audio.engine;

import android.media.AudioRecord;

public final class AudioRecordFactory
{
	public static AudioRecord.Builder create()
	{
		return new AudioRecord.Builder();
	}
}
