/*
 * Stores a time signature in the MIDI meta-event layout, keeping the denominator as a power-of-two
 * exponent. MidiFactory writes these four fields as bytes and reads them back.
 */
package app.midi;

/**
 * A time signature.
 */
 public class TimeSignature 
 {
	public static final TimeSignature DEFAULT = new TimeSignature(4, 4);
	
	public int numerator;
	public int denominatorLog;
	public int clocksPerClick;
	public int thirtySecondNotes;

	public TimeSignature() 
	{
	}

	public TimeSignature(int numerator, int denominator) 
	{
		// Fills in 24 clocks per metronome click and 8 thirty-second notes per quarter note.
		this(numerator, denominator, 24, 8);
	}

	public TimeSignature(int numerator, int denominator, int clocksPerClick, int thirtySecondNotes) 
	{
		this.numerator = numerator;
		setDenominator(denominator);
		this.clocksPerClick = clocksPerClick;
		this.thirtySecondNotes = thirtySecondNotes;
	}

	public int getDenominator()
	{
		return (int)Math.pow(2, denominatorLog);
	}

	public void setDenominator(int denominator)
	{
		// Starts at 1 and counts halvings until the value is 2 or less. For 8 the value halves to
		// 4 and then 2, giving log 3, and getDenominator returns 8.
		int log = 1;
		while (denominator > 2) 
		{
			log++;
			denominator /= 2;
		}
		denominatorLog = log;
	}

	@Override
	public String toString() 
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Time Signature : ").append(numerator).append('/').append(getDenominator());
		buf.append(" - ").append(thirtySecondNotes).append(" 32nd per 4th");
		buf.append(" - ").append(clocksPerClick).append(" Clocks per Metronome Click");
		return buf.toString();
	}
}
