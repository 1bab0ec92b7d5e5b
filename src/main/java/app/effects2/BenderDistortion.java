/*
 * Waveshaping distortion: each sample of every channel is scaled by a drive-derived factor,
 * replaced by a lookup-table entry and multiplied by output gain, then the whole buffer goes
 * through the inherited equalizer.
 */
package app.effects2;

import app.audio.util.MathTables;

public class BenderDistortion extends DistortionBase
{

private final static float bendTable[] = MathTables.sinTable;

public BenderDistortion()
{
   super(20000);
   label = "Bender Distortion";
}
public void applyEffect(float[][] buffer, float[][] postBuffer, int length)
{
   float gain = outputGain;
   float drive = driveAmount;
   drive = (drive + 1)/1000;

   // 1303.7972 maps radians onto the 8192-entry table
   float  offs = 1.0f;
   if(drive < 1.5707964F)
      offs = 1.0f/bendTable[0x1FFF & (int)(drive * 1303.7972F + .5F)];

   float factor = drive*offs;
   
   for(float[] values : buffer)
      {
      int n, len = length; 
      for(n=0; n<len; n++)
         {
         float work = values[n];
         work *= factor;
         work *= 1303.7972F;
         // Truncating toward zero and masking with 0x1FFF wraps negative indexes, so a product of
         // -1 reads entry 8191.
         work = bendTable[0x1FFF & (int)work];
         work *= gain;
         values[n] = work;
         }
      }

   inner.applyEffect(buffer, postBuffer, length);
}

}
