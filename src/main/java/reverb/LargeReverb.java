/*
 * Reverb variant whose predelayMs scale reaches 5000 ms at index 100.
 */
package reverb;

public class LargeReverb extends ReverbBase
{

    public LargeReverb()
    {
        super(5000);
        label = "Reverb (X-Large)";
    }
}
