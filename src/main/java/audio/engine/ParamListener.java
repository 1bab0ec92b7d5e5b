/*
 * Callback that receives an integer value or is told to reset.
 */
package audio.engine;

public interface ParamListener
{
	public abstract void setValue(int value);

    public abstract void reset();
}
