/*
 * Cubic soft-clip distortion: every channel is boosted by 1 plus the drive (41 at full setting),
 * clipped, scaled by output gain, then passed to the inherited equalizer.
 */
package app.effects2;

public class SoftClipDistortion extends DistortionBase
{

public SoftClipDistortion()
{
   super(40);
   label = "Distortion";
}
public void applyEffect(float[][] buffer, float[][] postBuffer, int length)
{
   float gain = outputGain;
   float factor = 1+driveAmount;
   int n, len;
   for (float[] values : buffer)
      for (n = 0, len = length; n < len; n++)
         {
         float work = values[n];
         work *= factor;
         // cubic soft clip, hard limited outside +/-1.25
         if(work <= -1.25F)
            work = -.984375F;
         else if(work >= 1.25F)
            work = .984375F;
         else
            work = ((1.1f * work) - (.2f * work * work * work));

         // The cubic reaches ±0.984375 exactly at ±1.25, meeting the clamp without a jump, and the
         // gain applied here scales that ceiling.
         work *= gain;
         values[n] = work;
         }
   inner.applyEffect(buffer, postBuffer, length);

}
}
