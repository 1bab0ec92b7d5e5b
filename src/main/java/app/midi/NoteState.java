/*
 * Keeps one track's state as a marked flag, a pitch, or a velocity with a pending flag. Each
 * setter calls reset first, so only one kind is held at a time, and -1 means unset.
 */
package app.midi;

/**
 * State kept for one track.
 */
public class NoteState
{
	public boolean marked;
	public int pitch;
	public int velocity;
	public boolean pending;

	public NoteState()
	{
		reset();
	}

	public boolean isActive()
	{
		return marked || pitch >= 0 || velocity >= 0;
	}
	
	public void setPitch(int pitch)
	{
		reset();
		this.pitch = pitch;
	}

	public void mark()
	{
		reset();
		marked = true;
	}

	public void set(int velocity, boolean pending)
	{
		reset();
		this.velocity = velocity;
		this.pending = pending;
	}
	
	public void reset()
	{
		marked = false;
		pitch = -1;
		velocity = -1;
		pending = false;
	}
}
