/*
 * Reverb variant whose predelayMs scale reaches 2000 ms at index 100.
 */
package reverb;

public class RoomReverb extends ReverbBase
{

    public RoomReverb()
    {
        super(2000);
        label = "Reverb";
    }
}
