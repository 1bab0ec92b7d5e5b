/*
 * Returns a new AudioTrack.Builder each time it is called.
 */
package audio.engine;

import android.media.AudioTrack;

public final class AudioTrackFactory
{
	public static AudioTrack.Builder create()
	{
		return new AudioTrack.Builder();
	}
}
