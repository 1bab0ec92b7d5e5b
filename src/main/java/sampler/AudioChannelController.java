/*
 * Plays one sample through a FadeEnvelope, then applies StereoBalanceFast balance to the same
 * block, with writeSamples as the per-block entry point. init must run before any other call,
 * because every method reads fader. The setters change the envelope only while it is active,
 * meaning its position is not -1, so they do nothing once playback has ended.
 */
package sampler;

import audio.dsp.StereoBalanceFast;

public class AudioChannelController {
   public StereoBalanceFast resampler;
   FadeEnvelope fader;

   public void writeSamples(float[][] output, int frameCount) {
      this.fader.fill(output, frameCount);
      this.resampler.applyBalance(output, frameCount);
   }

   /**
    * Gives the live position. After a reset it falls back to the position saved as
    * previousPosition, and to 0 when both are negative, e.g. -1 and -1 give 0.
    */
   public float getCurrentVolume() {
      float pos = this.fader.position;
      if (pos >= 0.0F) {
         return pos;
      } else {
         float prev = this.fader.previousPosition;
         return prev >= 0.0F ? prev : 0.0F;
      }
   }

   public void init(AudioEncoder encoder) {
      this.fader = new FadeEnvelope(encoder);
      this.resampler = new StereoBalanceFast();
   }

   public boolean isActive() {
      return this.fader.hasMoreData();
   }

   public void play(Sample sample) {
      if (sample != null) {
         SampleCursor cursor = new SampleCursor();
         cursor.setSample(sample);
         this.fader.start(cursor);
      }
   }

   public void playLooped(Sample sample, float start, float end, boolean loop, float startOffset) {
      if (sample != null) {
         SampleCursor cursor = new SampleCursor();
         cursor.setSample(sample);
         this.fader.startLooped(cursor, start, end, loop, startOffset);
      }
   }

   public void setEndPosition(float endTime) {
      if (this.isActive()) {
         this.fader.end = endTime;
      }
   }

   public void setLoop(boolean loop) {
      if (this.isActive()) {
         this.fader.loop = loop;
      }
   }

   public void setPosition(float position) {
      if (this.isActive()) {
         this.fader.position = position;
      }
   }

   public void setStartOffset(float offset) {
      if (this.isActive()) {
         this.fader.start = offset;
         this.fader.offset = offset;
         // The offset only moves position forward: an offset of 40 with position 10 jumps to 40,
         // while with position 60 it stays.
         if (offset > this.fader.position) {
            this.setPosition(offset);
         }
      }
   }

   public void pauseFader() {
      if (this.isActive()) {
         this.fader.recycle();
      }
   }
}
