/*
 * Turns rendered engine blocks into output data and runs the offline export loop. Setup order
 * matters: setEncoding and setRates, with channels already set, fix the sizes, prepare allocates
 * the per-channel block buffers and an AudioWriter sink, and allocateBuffers followed by
 * resetBuffers sizes the interleaved buffers. For each block, readFrame or readFrameCount takes
 * the cursor from sourceState, pushes its queue and time into encoderState and its index to the
 * listener. The read methods then interleave the two channels as floats or 16-bit bytes,
 * resampling by ratio when input and output rates differ, and after markFinished they return the
 * copy buffers instead.
 */
package sampler;

import java.io.DataOutputStream;
import java.io.IOException;

import app.sequencer.CellState;

import app.collections.ObjectList;

import audio.dsp.PeakDetector;

import audio.engine.CursorProvider;
import audio.engine.EventCursor;
import audio.engine.ParamListener;

import app.audio.AudioSourceBase;

public abstract class AudioEncoder implements Runnable {
   protected Thread workerThread;
   public AudioWriter sink;
   protected int bufferSize = 0;
   protected byte[] byteBuffer;
   private byte[] scratchBuffer;
   protected int bufferLength;
   protected float[] floatBuffer;
   protected float[] floatBufferCopy;
   private float[][] sampleBuffers;
   public float[] outputSamples;
   public float[][] channelSamples;
   private int encodingType;
   private int inputRate;
   private int outputRate;
   protected boolean mono;
   public int elapsedSeconds;
   public long durationNanos;
   protected int frameSize;
   private EncoderSettings encoderState = null;
   private CursorProvider sourceState = null;
   private ParamListener listener = null;
   private boolean finished = false;
   protected int bytesPerSample;
   protected int channels;
   double ratio = 1.0D;
   double tailOffset;
   float[] tailSamples;

   /**
    * durationNanos is amount times 1,000,000, so 3 stores 3,000,000. The listener, if any, is
    * reset on every change.
    */
   protected void setElapsedSeconds(int amount) {
      this.elapsedSeconds = amount;
      this.durationNanos = (long)amount * 1000000L;
      ParamListener scheduleEvents = this.listener;
      if(scheduleEvents!= null){
         scheduleEvents.reset();
      }
   }

   /**
    * Advances the source cursor and hands its queue and time to encoderState. Returns the cursor
    * index, which callers use as a frame count. The encoder is held meanwhile, as an export holds it
    * while it renders.
    */
   protected final synchronized int readFrame() {
      EventCursor state = this.sourceState.getCursor();
      ObjectList<CellState> events = state.queue;
      this.encoderState.setCellStates(events);
      int position = state.index;
      this.encoderState.setFrameTime(position, state.timestamp);
      ParamListener scheduleEvents = this.listener;
      if(scheduleEvents!= null){
         scheduleEvents.setValue(position);
      }
      return position;
   }

   /**
    * The output's frame, under this encoder's lock, which an export holds while it renders with
    * the same engine.
    */
   protected final synchronized int readFrameCount() {
      EventCursor state = this.sourceState.getCursor();
      ObjectList<CellState> events = state.queue;
      this.encoderState.setCellStates(events);
      int position = state.index;
      this.encoderState.setFrameTime(position, state.timestamp);
      ParamListener scheduleEvents = this.listener;
      if(scheduleEvents != null){
         scheduleEvents.setValue(position);
      }

      // Only a running writer gets the block queued, with the cursor index as its frame count. The
      // index is returned either way.
      AudioWriter writer = this.sink;
      if(writer.running){
         writer.queueBlock(this.sampleBuffers, position);
      }

      return position;
   }

   public void writeFrame(DataOutputStream stream) throws IOException {
      int processedSamples = readFrame();
      // A block is written only when the engine is neither paused nor without input. The cursor
      // still advances through readFrame in every case.
      if(!this.encoderState.isPaused()){
         if(this.encoderState.hasInput()){
            this.sink.writeBlock(stream, this.sampleBuffers, processedSamples);
         }
      }
   }

   public void encodeLoop(AudioSourceBase source, DataOutputStream stream) throws IOException {
      // Each block is one frame size long. playtimeSamples is its length in nanoseconds, e.g. 192
      // frames at 44100 Hz give 192,000,000,000 / 44100 = 4,353,741.
      int availableSamples = this.getFrameSize();
      long playtimeSamples = (long)availableSamples * 1000000000L / (long)this.inputRate;
      float[][] samples = this.sampleBuffers;
      // getOutputRate returns the input rate, so tailLength is one second of frames and
      // fadeWindowSize is thirty seconds; at 44100 Hz these are 44100 and 1,323,000.
      int tailLength = this.getOutputRate();
      int fadeWindowSize = this.getOutputRate() * 30;
      int samplesWritten = 0;
      boolean fadeOutStarted = false;
      int remainingFadeSamples = 0;

      // Once the source has ended, keep writing until a block is silent or the tail limit is reached.
      while(true) {
         boolean isSilent;
         boolean hasMoreSamples = source.render(samples, availableSamples, playtimeSamples);
         if(!hasMoreSamples){
            boolean hasPlayingVoice = source.hasPlayingVoice();
            if(hasPlayingVoice){
               PeakDetector renderInfo = source.getRenderInfo();
               float leftPeak = renderInfo.peakLeft;
               float rightPeak = renderInfo.peakRight;
               // A voice still sounding after the source ends gets up to fadeWindowSize frames of
               // extra rendering before the tail starts. A zero peak, or no playing voice, starts
               // the tail at once.
               if(leftPeak!= 0.0 || rightPeak!= 0.0){
                  remainingFadeSamples += availableSamples;
                  if(remainingFadeSamples < fadeWindowSize){
                     isSilent = false;
                  } else {
                     fadeOutStarted = true;
                     isSilent = true;
                  }
               } else {
                  fadeOutStarted = true;
                  isSilent = true;
               }
            } else {
               fadeOutStarted = true;
               isSilent = true;
            }
         } else {
            isSilent = false;
         }

         // The block is written before any exit check, so the last rendered block always reaches
         // the sink before flush.
         this.sink.writeBlock(stream, this.sampleBuffers, availableSamples);
         if(fadeOutStarted){
            // Once the tail has started it stays started. The loop goes on while fewer than
            // tailLength frames have been counted and the block was not judged silent, and any
            // sample beyond ±0.001 overrides a silent judgement. With 192-frame blocks at 44100
            // Hz, the limit is reached on the 230th block (44,160 frames).
            samplesWritten += availableSamples;
            if(samplesWritten < tailLength){
               int channelCount = this.channels;

               for(int frameIndex = 0; frameIndex < availableSamples; ++frameIndex) {
                  for(int channelIndex = 0; channelIndex < channelCount; ++channelIndex) {
                     float sampleValue = samples[channelIndex][frameIndex];
                     if(sampleValue > 0.001F || sampleValue < -0.001F){
                        isSilent = false;
                     }
                  }
               }

               if(!isSilent) continue;
            }

            this.sink.flush(stream);
            return;
         }
      }
   }

   public float[][] getSamples() {
      return this.sampleBuffers;
   }

   public int getPrecision() {
      return 32;
   }

   public int getFrameSize() {
      return this.frameSize;
   }

   public int getElapsedSeconds() {
      return this.elapsedSeconds;
   }

   public int getChannels() {
      return this.channels;
   }

   public int getByteCount() {
      // Maps the encoding type to bits per sample: 1 gives 16, 2 gives 8, 4 gives 32, and any
      // other value, 3 included, gives -1.
      switch(this.encodingType) {
         case 1:
            return 16;
         case 2:
            return 8;
         case 3:
         default:
            return -1;
         case 4:
            return 32;
      }
   }

   public int getBufferSize() {
      // Returns the output rate, while getOutputRate below returns the input rate.
      return this.outputRate;
   }

   public int getOutputRate() {
      return this.inputRate;
   }

   protected void allocateBuffers(int frameCount) {
      // Byte size is the interleaved byte count divided by ratio, plus 64 of headroom, rounded
      // down to a multiple of 16: 2 bytes, 192 frames and 2 channels at ratio 1 give 768 + 64 =
      // 832. ratio must already be set by setRates.
      double bytesNeeded = (double)(this.bytesPerSample * frameCount * this.channels) / this.ratio;
      int paddedSize = (int)bytesNeeded + 64;
      this.bufferSize = paddedSize - paddedSize % 16;
      // Equal rates need two floats per frame. Otherwise the resampled count frameCount/ratio gets
      // 16 frames of slack before doubling, e.g. 208 frames at ratio 48000/44100 give (191 + 16)
      // << 1 = 414.
      if(this.mono){
         this.bufferLength = frameCount * 2;
      } else {
         this.bufferLength = (int)((double)frameCount / this.ratio) + 16 << 1;
      }
   }

   protected void resetBuffers() {
      this.byteBuffer = new byte[this.bufferSize];
      // scratchBuffer is written only here, so once finished the byte readers copy zeros over
      // byteBuffer.
      this.scratchBuffer = new byte[this.bufferSize];

      int bufferIdx;
      for(bufferIdx = 0; bufferIdx < this.bufferSize; ++bufferIdx) {
         this.byteBuffer[bufferIdx] = 0;
         this.scratchBuffer[bufferIdx] = 0;
      }

      this.floatBufferCopy = new float[this.bufferLength];
      this.floatBuffer = new float[this.bufferLength];

      for(bufferIdx = 0; bufferIdx < this.bufferLength; ++bufferIdx) {
         this.floatBuffer[bufferIdx] = 0.0F;
         this.floatBufferCopy[bufferIdx] = 0.0F;
      }

   }

   protected void setRates(int inputSampleRate, int outputSampleRate) {
      this.inputRate = inputSampleRate;
      this.outputRate = outputSampleRate;
      // mono here means no resampling. Otherwise ratio is input frames per output frame and the
      // carried tail state starts at zero for every channel, so channels must be set first.
      if(inputSampleRate == outputSampleRate){
         this.mono = true;
      } else {
         this.mono = false;
         this.ratio = (double)inputSampleRate / (double)outputSampleRate;
         this.tailOffset = 0.0D;
         this.tailSamples = new float[this.channels];

         for(int channelIndex = 0; channelIndex < this.channels; ++channelIndex) {
            this.tailSamples[channelIndex] = 0.0F;
         }
      }

      // Frame size scales 192 frames at 44100 Hz to the input rate, rounded down to a multiple of
      // 16: 48000 gives 9,216,000 / 44100 = 208, and 22050 gives 96.
      int rawFrameSize = this.inputRate * 192 / 44100;
      this.frameSize = rawFrameSize - rawFrameSize % 16;
   }

   public void prepare() {
      // Sizes depend on channels and frameSize, so setRates must come first. The new AudioWriter
      // is configured with the same channel count, encoding, rate and frame size.
      this.outputSamples = new float[this.frameSize];
      this.channelSamples = new float[this.channels][this.frameSize];
      this.sampleBuffers = new float[this.channels][this.frameSize];
      AudioWriter audioWriter = new AudioWriter();
      audioWriter.allocByteBuffer();
      audioWriter.configure(this.channels, this.encodingType, this.inputRate, this.frameSize);
      this.sink = audioWriter;
   }

   public void markFinished() {
      // While this is set, every read method returns the full copy buffer length without reading a
      // frame, so the cursor does not advance.
      this.finished = true;
   }

   public abstract boolean isReady();

   public abstract void encodeChunk();

   // Resamples the stereo frames by linear interpolation into interleaved output;
   // the last input frame and the fractional position carry over to the next call.
   protected int readFloatSamples() {
      if(this.finished){
         System.arraycopy(this.floatBufferCopy, 0, this.floatBuffer, 0, this.bufferLength);
         return this.bufferLength;
      } else {
         int frameCount = readFrameCount();
         float[] leftChannel = this.sampleBuffers[0];
         float[] rightChannel = this.sampleBuffers[1];
         float[] outputBuffer = this.floatBuffer;
         double interpolationFraction = this.tailOffset;
         // Position -1 stands for the carried last frame of the previous block, so output starts
         // tailOffset past it. With ratio 1.5, tailOffset 0.5 and 4 frames, positions -0.5 (half
         // tail, half frame 0), 1.0 (frame 1) and 2.5 (frames 2 and 3) emit three frames. Position
         // 4.0 passes frame 3, which becomes the tail with tailOffset 1.0, so the next block
         // starts exactly at its frame 0.
         double inputPosition = -1.0D + interpolationFraction;
         int outputIndex = 0;

         while(true) {
            if(inputPosition >= 0.0D){
               interpolationFraction = inputPosition - (double)((int)inputPosition);
            }

            float interpolatedLeft;
            float interpolatedRight;
            // Before frame 0 the blend is between the saved tail sample and frame 0. The fraction
            // advances only while it stays below 1, keeping it equal to inputPosition + 1.
            if(inputPosition < 0.0D){
               float fraction = (float)interpolationFraction;
               float interpolationWeight = 1.0F - fraction;
               interpolatedLeft = this.tailSamples[0] * interpolationWeight + leftChannel[0] * fraction;
               interpolatedRight = interpolationWeight * this.tailSamples[1] + fraction * rightChannel[0];
               double nextFraction = interpolationFraction + this.ratio;
               if(nextFraction < 1.0D){
                  interpolationFraction = nextFraction;
               }
            } else {
               int lastFrame = frameCount - 1;
               // Stopping once past the last frame keeps lowerIndex + 1 inside the block, since a
               // fractional position below lastFrame reads at most lastFrame. An empty block
               // leaves the tail samples unchanged.
               if(inputPosition > (double)lastFrame) {
                  if(frameCount >= 1){
                     this.tailSamples[0] = leftChannel[lastFrame];
                     this.tailSamples[1] = rightChannel[lastFrame];
                  }

                  this.tailOffset = inputPosition - (double)lastFrame;
                  // Returns the number of floats written, two per output frame, not frames.
                  return outputIndex;
               }

               // A whole-numbered position reads the frame directly, so position lastFrame never
               // reads past the end.
               if(interpolationFraction == 0.0D) {
                  interpolatedLeft = leftChannel[(int)inputPosition];
                  interpolatedRight = rightChannel[(int)inputPosition];
               } else {
                  float fraction = (float)interpolationFraction;
                  float interpolationWeight = 1.0F - fraction;
                  int lowerIndex = (int)inputPosition;
                  interpolatedLeft = leftChannel[lowerIndex] * interpolationWeight + leftChannel[lowerIndex + 1] * fraction;
                  interpolatedRight = interpolationWeight * rightChannel[lowerIndex] + fraction * rightChannel[lowerIndex + 1];
               }
            }

            outputBuffer[outputIndex++] = interpolatedLeft;
            outputBuffer[outputIndex++] = interpolatedRight;
            inputPosition += this.ratio;
         }
      }
   }

   /**
    * Used when rates are equal: copies each frame as left then right and returns two floats per
    * frame. Only channels 0 and 1 are read.
    */
   protected int readFloatFrames() {
      if(this.finished){
         System.arraycopy(this.floatBufferCopy, 0, this.floatBuffer, 0, this.bufferLength);
         return this.bufferLength;
      } else {
         int frameCount = readFrameCount();
         float[] leftChannel = this.sampleBuffers[0];
         float[] rightChannel = this.sampleBuffers[1];
         float[] outputBuffer = this.floatBuffer;
         int outputIndex = 0;

         for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
            outputBuffer[outputIndex++] = leftChannel[frameIndex];
            outputBuffer[outputIndex++] = rightChannel[frameIndex];
         }

         return outputIndex;
      }
   }

   // Same resampling as readFloatSamples, written as 16-bit little-endian PCM.
   protected int readByteSamples() {
      if(this.finished){
         System.arraycopy(this.scratchBuffer, 0, this.byteBuffer, 0, this.bufferSize);
         return this.bufferSize;
      } else {
         int frameCount = readFrameCount();
         float[] leftChannel = this.sampleBuffers[0];
         float[] rightChannel = this.sampleBuffers[1];
         byte[] outputBuffer = this.byteBuffer;
         double interpolationFraction = this.tailOffset;
         double inputPosition = -1.0D + interpolationFraction;
         int outputIndex = 0;

         while(true) {
            if(inputPosition >= 0.0D){
               interpolationFraction = inputPosition - (double)((int)inputPosition);
            }

            float interpolatedLeft;
            float interpolatedRight;
            if(inputPosition < 0.0D){
               float fraction = (float)interpolationFraction;
               float interpolationWeight = 1.0F - fraction;
               interpolatedLeft = this.tailSamples[0] * interpolationWeight + leftChannel[0] * fraction;
               interpolatedRight = interpolationWeight * this.tailSamples[1] + fraction * rightChannel[0];
               double nextFraction = interpolationFraction + this.ratio;
               if(nextFraction < 1.0D){
                  interpolationFraction = nextFraction;
               }
            } else {
               int lastFrame = frameCount - 1;
               if(inputPosition > (double)lastFrame) {
                   if(frameCount >= 1){
                       this.tailSamples[0] = leftChannel[lastFrame];
                       this.tailSamples[1] = rightChannel[lastFrame];
                   }

                  this.tailOffset = inputPosition - (double)lastFrame;
                  // Returns the number of bytes written, four per output frame.
                  return outputIndex;
               }

               if(interpolationFraction == 0.0D) {
                  interpolatedLeft = leftChannel[(int)inputPosition];
                  interpolatedRight = rightChannel[(int)inputPosition];
               } else {
                  float fraction = (float)interpolationFraction;
                  float interpolationWeight = 1.0F - fraction;
                  int lowerIndex = (int)inputPosition;
                  interpolatedLeft = leftChannel[lowerIndex] * interpolationWeight + leftChannel[lowerIndex + 1] * fraction;
                  interpolatedRight = interpolationWeight * rightChannel[lowerIndex] + fraction * rightChannel[lowerIndex + 1];
               }
            }

            // Each value is scaled by 32767, truncated and stored low byte first: 0.5 gives 16383
            // (bytes 0xFF, 0x3F), and -0.5 gives -16383 (bytes 0x01, 0xC0).
            int leftValue = (int)(interpolatedLeft * 32767.0F);
            outputBuffer[outputIndex++] = (byte)(leftValue & 255);
            outputBuffer[outputIndex++] = (byte)(leftValue >> 8 & 255);
            int rightValue = (int)(interpolatedRight * 32767.0F);
            outputBuffer[outputIndex++] = (byte)(rightValue & 255);
            outputBuffer[outputIndex++] = (byte)(rightValue >> 8 & 255);
            inputPosition += this.ratio;
         }
      }
   }

   /**
    * Unresampled counterpart of readByteSamples, writing four bytes per frame.
    */
   protected int readByteFrames() {
      if(this.finished){
         System.arraycopy(this.scratchBuffer, 0, this.byteBuffer, 0, this.bufferSize);
         return this.bufferSize;
      } else {
         int frameCount = readFrameCount();
         float[] leftChannel = this.sampleBuffers[0];
         float[] rightChannel = this.sampleBuffers[1];
         byte[] outputBuffer = this.byteBuffer;
         int outputIndex = 0;

         for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
            int leftValue = (int)(leftChannel[frameIndex] * 32767.0F);
            outputBuffer[outputIndex++] = (byte)(leftValue & 255);
            outputBuffer[outputIndex++] = (byte)(leftValue >> 8 & 255);
            int rightValue = (int)(rightChannel[frameIndex] * 32767.0F);
            outputBuffer[outputIndex++] = (byte)(rightValue & 255);
            outputBuffer[outputIndex++] = (byte)(rightValue >> 8 & 255);
         }

         return outputIndex;
      }
   }

   public final void setListener(ParamListener listener) {
      this.listener = listener;
   }

   public final void setEncoderState(EncoderSettings state) {
      this.encoderState = state;
   }

   public final void setSourceState(CursorProvider source) {
      this.sourceState = source;
   }

   public void resetFinished() {
      this.finished = false;
   }

    protected void setEncoding(int encoding) {
        // Accepted types are 1, 2 and 4, with 2, 1 and 4 bytes per sample. Any other value throws
        // before encodingType changes.
        switch (encoding) {
            case 1: {
                this.bytesPerSample = 2;
                break;
            }
            case 2: {
                this.bytesPerSample = 1;
                break;
            }
            case 4: {
                this.bytesPerSample = 4;
                break;
            }
            default: {
                throw new RuntimeException("Unsupported Encoding Type");
            }
        }
        this.encodingType = encoding;
    }
}
