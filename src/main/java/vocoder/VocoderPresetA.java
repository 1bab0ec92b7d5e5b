/*
 * Vocoder preset with band frequencies from 180 to 6000, labelled A.
 */
package vocoder;

public class VocoderPresetA extends VocoderBase
{

    public VocoderPresetA()
    {
        super(180, 300, 500, 800, 1300, 2200, 3600, 6000);
        label = "Vocoder A (8-Band)";


    }


}
