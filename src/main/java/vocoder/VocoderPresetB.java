/*
 * Vocoder preset with band frequencies from 200 to 3400, labelled B.
 */
package vocoder;

public class VocoderPresetB extends VocoderBase
{

    public VocoderPresetB()
    {
        super(200, 300, 450, 675, 1000, 1500, 2200, 3400);
        label = "Vocoder B (8-Band)";


    }


}
