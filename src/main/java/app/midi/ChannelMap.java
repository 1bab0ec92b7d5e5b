package app.midi;

import java.util.Arrays;
import java.util.StringTokenizer;

public class ChannelMap
{
	private static String SEPARATOR = "|";

	private boolean dirty = false;

	/**
	 * These two tables mirror each other: 128 channels map to a note, 256 notes map back, and -1
	 * means unlinked.
	 */
	final int[] channelToNote = new int[128];
	final int[] noteToChannel = new int[256];

	final String[] names = new String[256]; // names by note
	/**
	 * This holds notes in the order addEntry received them; only the first count slots are filled.
	 */
	int[] order = new int[256];
	String[] labels; // this is the final list of labels

	int count = 0; // entries added since the last compaction

	private String cachedString = null;

	public ChannelMap()
	{
		for(int i=0; i<128; i++) 
			channelToNote[i] = -1;

		for(int i=0; i<256; i++) 
		{
			noteToChannel[i] = -1;
			order[i] = -1;
			names[i] = null;
		}
	}

	private boolean isNamed(int targetIndex)
	{
		return targetIndex >= 0 && targetIndex < names.length && names[targetIndex] != null;
	}	

	/**
	 * Clear every note and channel entry from the mapper.
	 */
	public void clearAll()
	{
		for(int i=0; i<128; i++)
			clearChannel(i);
	}

	/**
	 * Clear the note linked to a channel.
	 */
	public void clearChannel(int targetIndex)
	{
		// has already a mapping here ?
		int unNote = getNote(targetIndex);
		if (unNote != -1)
		{
			noteToChannel[unNote] = -1;
			channelToNote[targetIndex] = -1;
		}

		// Every change drops the cached string so serialize rebuilds it.
		cachedString = null;
	}

	/**
	 * Clear the channel linked to a note.
	 */
	public void clearNote(int note)
	{
		int unChannel = getChannel(note);

		if (unChannel != -1)
		{
			noteToChannel[note] = -1;
			channelToNote[unChannel] = -1;
		}

		cachedString = null;
	}

	/**
	 * Get the MIDI channel from a midi note.
	 */
	public int getChannel(int note) 
	{
		if(note >= 0 && note < noteToChannel.length)
		{
			return noteToChannel[note];
		}

		return -1;
	}

	/**
	 * This yields exactly 128 values, one per channel, joined by "|", for example "-1|60|-1|…".
	 * The result is reused until the next change.
	 */
	public String serialize()
	{
		if(cachedString == null)
		{
			StringBuffer b = new StringBuffer();

			int[] chn = this.channelToNote;

			for(int i=0; i<chn.length; i++)
			{
				int chno = (int)chn[i];

				if(i > 0)
				{
					b.append(SEPARATOR);
				}

				b.append(chno);
			}

			cachedString = b.toString();
		}

		return cachedString;
	}

	/**
	 * @return the label/name associated with a note value.
	 */
	public String getName(int note)
	{
		if(note>=0 && note < names.length)
		{
			return names[note];
		}

		// Out of range gives "-". An in-range note with no name gives null.
		return "-";
	}

	/**
	 * @return labels read from the "names" map.
	 */
	public String[] getLabels()
	{
		// Compaction trims order to the entries added so far and builds the matching labels.
		if(count > 0)
		{
			compact();
		}

		return labels;
	}

	/**
	 * @return an array of notes (have been fed into the mapper).
	 */
	public int[] getOrder()
	{
		if(count > 0)
		{
			compact();
		}

		return order;
	}

	/**
	 * Get the MIDI note linked to a channel.
	 */ 
	public int getNote(int channel)
	{
		if(channel >= 0 && channel < channelToNote.length)
		{
			return channelToNote[channel];		
		}

		return -1;
	}

	/**
	 * Assign a note to a MIDI channel.
	 */
	public void addEntry(final int channel, final int note, String name)
	{
		// With channel -1, only the note-to-channel side is recorded.
		if (channel != -1)
			clearChannel(channel);
		clearNote(note);

		if (channel != -1) 
			channelToNote[channel] = note; 

		noteToChannel[note] = channel;
		if (count == order.length)
			order = Arrays.copyOf(order, count + 256);
		order[count++] = note;
		names[note] = name;
		dirty = true;
		cachedString = null;
	}

	/**
	 * Extract the short list of used notes.
	 */
	void compact()
	{
		int[] source = this.order;
		int scount = count;

		int[] compact = new int[scount];
		String[] labels = new String[scount];

		for(int i=0; i<scount; i++)
		{
			compact[i] = source[i];
			labels[i] = getName(source[i]);
		}

		this.order = compact;
		this.labels = labels;

		count = 0;
	}

	public void parse(final String map)
	{
		if(map == null) return;

		// avoid processing the same map if it's not necessary
		if(map.equals(serialize())) return;

		try 
		{
			// clear first
			clearAll();

			StringTokenizer t = new StringTokenizer(map, SEPARATOR);

			// Exactly 128 tokens are read. A short or non-numeric string throws inside the try, so
			// the channels already parsed stay linked and the rest stay cleared.
			for(int j=0; j<128; j++)
			{
				String ctok = t.nextToken();

				int noteValue = Integer.parseInt(ctok);

				if(noteValue == -1)
				{
					// empty
					link(j, noteValue);
				}
				else
				{			
					// Once addEntry has run, only notes with a name are linked, and other values
					// are dropped.
					if(dirty)
					{
						if(isNamed(noteValue))
						{
							link(j, noteValue);
						}
					}
					else
					{
						link(j, noteValue);
					}
				}
			}
		} catch (RuntimeException exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Links a channel to a note.
	 */
	public void link(int targetIndex, int note) 
	{
		// Both old links are cleared first so the two tables stay in step: one note per channel
		// and one channel per note.
		if (targetIndex != -1) 
			clearChannel(targetIndex);

		if (note != -1) 
			clearNote(note);

		channelToNote[targetIndex] = note;

		if (note != -1) 
			noteToChannel[note] = targetIndex;

		cachedString = null;
	}	
}
