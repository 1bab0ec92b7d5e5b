/*
 * Schedules changes to a Voice a given number of frames ahead and renders it block by block.
 * pendingAction selects how fill behaves: 0 renders the voice, 1 outputs filler until a delayed
 * start, and 2 outputs only filler after reset. Values 3, 4 and 5 render until pending frames have
 * passed, then stop, glide or restart the voice for the rest of the block. phase tracks the voice:
 * 1 is waiting for a delayed start, 2 playing, 3 holding before a stop, and 0 stopped. remaining
 * of -1 marks the stopped state that reset sets and hasStopped reports.
 */
package sampler;

import app.pool.Resettable;

import app.core.PlaybackSession;

public class TimedFader extends Resettable {
   public Voice fader;
   private float[] buffer;
   private float[][] bufferPair;
   private int phase = 0;
   private float pendingStart;
   private float pendingEnd;
   private int pendingAction = 0;
   private int pending;
   public int remaining;
   public int elapsed;
   public int startTime;
   public int endTime;

   public TimedFader() {
      this.reset();
      // Filler comes from the engine's outputSamples and deferred renders go into its
      // channelSamples. The engine must therefore be prepared first, and both arrays are shared
      // with it.
      AudioEncoder encoder = PlaybackSession.primaryEngine;
      this.buffer = encoder.outputSamples;
      this.bufferPair = encoder.channelSamples;
   }

   @Override
   public void reset() {
      this.phase = 0;
      this.remaining = -1;
      this.elapsed = 0;
      this.startTime = -1;
      this.endTime = -1;
      this.pending = 0;
      this.pendingAction = 2;
   }

   @Override
   public boolean hasMoreData() {
     return !this.hasStopped();
   }

   @Override
   public void recycle() {
       // Recycling stops the voice at once rather than after a hold.
       hold(0);
   }

   public void fill(float[][] output, int frameCount) {
      switch(this.pendingAction) {
         case 0:
            if (!this.fader.renderBlock(output, frameCount)) {
               this.reset();
            }
            break;
         case 1:
            int delay = this.pending;
            // While the delay covers the whole block, only filler is written and the delay shrinks
            // by the block size.
            if (delay >= frameCount) {
               for (float[] channel : output) {
                  System.arraycopy(this.buffer, 0, channel, 0, frameCount);
               }
               this.pending -= frameCount;
            } else {
               float[] left = output[0];
               float[] right = output[1];
               this.phase = 2;
               // The voice renders into the front of the block, the render is shifted right by
               // delay, and filler goes in front. For 64 frames with delay 16, 48 frames render
               // into slots 0 to 47, move to slots 16 to 63, and slots 0 to 15 get filler.
               // System.arraycopy copies overlapping ranges correctly.
               int rendered = frameCount - delay;
               if (!this.fader.renderBlock(output, rendered)) {
                  this.reset();
               }

               System.arraycopy(left, 0, left, delay, rendered);
               System.arraycopy(right, 0, right, delay, rendered);
               System.arraycopy(this.buffer, 0, left, 0, delay);
               System.arraycopy(this.buffer, 0, right, 0, delay);
               this.pending = 0;
               this.pendingAction = 0;
            }
            break;
         case 2:
            // Only the first two channels are filled.
            System.arraycopy(this.buffer, 0, output[0], 0, frameCount);
            System.arraycopy(this.buffer, 0, output[1], 0, frameCount);
            break;
         default:
            int remainingDelay = this.pending;
            // Until the deferred action is due, a waiting voice gives filler and any other voice
            // renders normally.
            if (remainingDelay >= frameCount) {
               if (this.phase == 1) {
                  float[] silence = this.buffer;
                  System.arraycopy(silence, 0, output[0], 0, frameCount);
                  System.arraycopy(silence, 0, output[1], 0, frameCount);
               } else if (!this.fader.renderBlock(output, frameCount)) {
                  this.reset();
               }

               this.pending -= frameCount;
            } else {
               // The action falls inside this block. For example, 64 frames with 10 pending render
               // 10 frames as before, apply the action, then render 54 frames into bufferPair and
               // copy them after the first 10.
               int tail = frameCount - remainingDelay;
               if (!this.fader.renderBlock(output, remainingDelay)) {
                  // If the voice ends before the action point, the action is dropped and the rest
                  // of the block is filler.
                  this.reset();
                  System.arraycopy(this.buffer, 0, output[0], remainingDelay, tail);
                  System.arraycopy(this.buffer, 0, output[1], remainingDelay, tail);
                  return;
               }

               int action = this.pendingAction;
               if (action == 3) {
                  int currentPhase = this.phase;
                  // A deferred stop applies only if the voice is still playing or holding.
                  if (currentPhase == 2 || currentPhase == 3) {
                     this.phase = 0;
                     this.fader.stopIfIdle();
                  }
               } else if (action == 4) {
                  this.fader.glideFrequency(this.pendingStart, this.pendingEnd);
                  this.phase = 2;
               } else if (action == 5) {
                  this.fader.start(this.pendingStart, this.pendingEnd, this.endTime, -1.0F, null, false);
                  this.phase = 2;
               }

               if (!this.fader.renderBlock(this.bufferPair, tail)) {
                  this.reset();
               }

               float[][] pair = this.bufferPair;
               System.arraycopy(pair[0], 0, output[0], remainingDelay, tail);
               System.arraycopy(pair[1], 0, output[1], remainingDelay, tail);
               this.pending = 0;
               this.pendingAction = 0;
            }
      }

   }

   public void start(int remaining, float from, float to, int elapsed, int startTime, int endTime, float amount, float[] curve, int delay) {
      this.remaining = remaining;
      this.elapsed = elapsed;
      this.startTime = startTime;
      this.endTime = endTime;
      // The voice is started in both cases. With a delay, fill does not render it until delay
      // frames have passed.
      if (delay == 0) {
         this.fader.start(from, to, endTime, amount, curve, true);
         this.phase = 2;
         this.pendingAction = 0;
      } else {
         this.fader.start(from, to, endTime, amount, curve, true);
         this.phase = 1;
         this.pendingAction = 1;
         this.pending = delay;
      }
   }

   public boolean isActive() {
     int currentPhase = this.phase;
     return currentPhase == 1 || currentPhase == 2;
   }

   public boolean hasStopped() {
      return this.remaining == -1;
   }

   public void stop() {
      int currentPhase = this.phase;
      // A voice still waiting is reset outright. A playing or holding voice moves to phase 0, with
      // its LFOs reset if the voice is active, or a stop if it is idle. Any deferred action is
      // cleared.
      if (currentPhase != 1) {
         if (currentPhase != 2 && currentPhase != 3) {
            if (this.fader.isActive()) {
               this.fader.resetLfos();
            }
         } else {
            this.phase = 0;
            if (this.fader.isActive()) {
               this.fader.resetLfos();
            } else {
               this.fader.stopIfIdle();
            }
         }
      } else {
         this.reset();
      }

      this.pendingAction = 0;
   }

   public void fadeIn(float from, float to, int pendingCount) {
      // Does nothing when the voice already sits at that frequency with no slide. pendingCount 0
      // restarts it now; otherwise the restart waits pendingCount frames as action 5.
      if (from == to && from == this.fader.frequency) {
         this.pendingAction = 0;
      } else if (pendingCount == 0) {
         this.fader.start(from, to, this.endTime, -1.0F, null, false);
         this.phase = 2;
         this.pendingAction = 0;
      } else {
         this.pendingStart = from;
         this.pendingEnd = to;
         this.pendingAction = 5;
         this.pending = pendingCount;
      }

   }

   public void hold(int holdDuration) {
      int currentPhase = this.phase;
      // Phase 0 is left alone and a waiting voice is reset. A zero hold stops now; otherwise the
      // stop is deferred as action 3.
      if (currentPhase != 1) {
         if (currentPhase == 2 || currentPhase == 3) {
            if (holdDuration == 0) {
               this.phase = 0;
               this.fader.stopIfIdle();
               this.pendingAction = 0;
            } else {
               this.phase = 3;
               this.pendingAction = 3;
               this.pending = holdDuration;
            }
         }
      } else {
         this.reset();
      }

   }

   public void fadeOut(float from, float to, int pendingCount) {
      if (from == to && from == this.fader.frequency) {
         this.pendingAction = 0;
      } else if (pendingCount == 0) {
         // Works like fadeIn but glides the current voice instead of restarting it, deferred as
         // action 4.
         this.fader.glideFrequency(from, to);
         this.phase = 2;
         this.pendingAction = 0;
      } else {
         this.pendingStart = from;
         this.pendingEnd = to;
         this.pendingAction = 4;
         this.pending = pendingCount;
      }

   }
}
