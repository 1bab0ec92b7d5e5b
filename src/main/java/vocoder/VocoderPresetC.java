/*
 * Vocoder preset with band frequencies from 300 to 3360, labelled C.
 */
package vocoder;

public class VocoderPresetC extends VocoderBase
{

    public VocoderPresetC()
    {
        super(300, 420, 600, 840, 1200, 1680, 2400, 3360);
        label = "Vocoder C (8-Band)";


    }
}
