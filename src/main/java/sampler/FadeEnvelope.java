/*
 * Plays a SampleCursor block by block between start and end, optionally wrapping back to offset,
 * with position -1 meaning idle. fill asks the cursor to interpolate frameCount frames from
 * position, and the cursor reports in state the frames it produced (sampleRate) and how far
 * position advances (volume). When the cursor falls short, passes end, or recycle has set paused,
 * the remaining frames are handled one of two ways. When looping, copyWithOffset renders them
 * again from offset; otherwise they are filled from the engine's outputSamples before reset.
 */
package sampler;

import app.pool.Resettable;

import app.core.PlaybackSession;

public class FadeEnvelope extends Resettable {
   private SampleCursor source;
   float position;
   float previousPosition;
   private SourceInfo state = new SourceInfo();
   float start;
   float end;
   boolean loop;
   float offset;
   private float[] samples;
   private float[][] sampleBuffers;
   private boolean paused;

   public FadeEnvelope(AudioEncoder encoder) {
      this.reset();
      // Shares the engine's outputSamples as filler, so the engine must be prepared first. The
      // scratch block matches its channel count and frame size.
      this.samples = PlaybackSession.primaryEngine.outputSamples;
      int channels = encoder.getChannels();
      int frameSize = encoder.getFrameSize();
      this.sampleBuffers = new float[channels][frameSize];
   }

   private void copyWithOffset(float[][] channels, int frameCount, int shiftAmount) {
      // Restarts at offset and renders the missing frames into the last shiftAmount slots. A shift
      // larger than the block leaves output unchanged, and a failure in the cursor resets
      // playback.
      int writeOffset = frameCount - shiftAmount;
      this.position = this.offset;
      if (shiftAmount <= frameCount) {
          try {
            this.source.interpolate(this.sampleBuffers, this.position, shiftAmount, this.state);
            int sampleRate = this.state.sampleRate;

            for(int ch = 0; ch < channels.length; ++ch) {
               System.arraycopy(this.sampleBuffers[ch], 0, channels[ch], writeOffset, sampleRate);
            }

            this.position += this.state.volume;
         } catch (RuntimeException e) {
            this.state.sampleRate = 0;
            this.reset();
         }

      }
   }

   @Override
   public void reset() {
      this.source = null;
      // The old position survives in previousPosition so getCurrentVolume can still report it
      // after playback ends.
      this.previousPosition = this.position;
      this.position = -1f;
      this.start = -1f;
      this.end = -1f;
      this.loop = false;
      this.offset = -1f;
      this.paused = false;
   }

   @Override
   public boolean hasMoreData() {
      return !this.isFinished();
   }

   @Override
   public void recycle() {
      this.paused = true;
   }

   public void fill(float[][] output, int frameCount) {
      try {
         this.source.interpolate(output, this.position, frameCount, this.state);
      } catch (RuntimeException e) {
         this.state.sampleRate = 0;
      }

      int availableFrames = this.state.sampleRate;
      if (this.paused || availableFrames < frameCount) {
         this.position += this.state.volume;
         if (this.loop && !this.paused) {
            this.copyWithOffset(output, frameCount, frameCount - availableFrames);
         } else {
            int remaining = frameCount - availableFrames;
            if (remaining > 0) {
               for(int ch = 0; ch < output.length; ++ch) {
                  float[] channel = output[ch];
                  System.arraycopy(this.samples, 0, channel, availableFrames, remaining);
               }
            }

            this.reset();
         }

      } else {
         this.position += this.state.volume;
         // Overshoot past end is position - (end + 1). With end 99, position 95 and a step of 8,
         // position becomes 103 and the last 3 of 8 frames are replaced.
         if (this.position > this.end) {
            if (this.loop) {
               this.copyWithOffset(output, frameCount, (int)(this.position - (this.end + 1.0F)));
            } else {
               int remaining = (int)(this.position - (this.end + 1.0F));
               if (remaining > 0) {
                  int offset = frameCount - remaining;
                  if (offset >= 0) {
                     for(int ch = 0; ch < output.length; ++ch) {
                        float[] channel = output[ch];
                        System.arraycopy(this.samples, 0, channel, offset, remaining);
                     }
                  }
               }

               this.reset();
            }

         }
      }
   }

   public void start(SampleCursor source) {
      this.source = source;
      this.start = 0.0F;
      this.position = 0.0F;
      Sample sample = source.sample;
      // A plain start covers the whole sample, frames 0 through frameCount - 1, without looping.
      this.end = (float)(sample.frameCount - 1);
      this.loop = false;
      this.offset = 0.0F;
      this.previousPosition = -1f;
      this.paused = false;
   }

   public void startLooped(SampleCursor source, float start, float end, boolean loop, float start2) {
      this.source = source;
      this.start = start;
      this.position = start;
      this.end = end;
      this.loop = loop;
      this.offset = start2;
      this.previousPosition = -1f;
      this.paused = false;
   }

   public boolean isFinished() {
      return this.position == -1f;
   }
}
