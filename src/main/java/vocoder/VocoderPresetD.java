/*
 * Vocoder preset with band frequencies from 246 to 5248, labelled D.
 */
package vocoder;

public class VocoderPresetD extends VocoderBase
{

    public VocoderPresetD()
    {
        super(246, 492, 984, 1312, 1968, 2624, 3963, 5248);
        label = "Vocoder D (8-Band)";


    }
}
