/*
 * Abstract engine state driven by AudioEncoder. readFrame and readFrameCount push the cursor's
 * cell-state queue through setCellStates and its index and timestamp through setFrameTime.
 * writeFrame writes a block only when isPaused is false and hasInput is true. Other members
 * register effects, primary and secondary sources and observers, expose sample and bit rates, and
 * link a Reverb and an AudioChannelController.
 */
package sampler;

import app.sequencer.CellState;

import app.collections.ObjectList;

import reverb.Reverb;

import audio.engine.ParameterHolder;

import app.audio.AudioSourceBase;

public abstract class EncoderSettings extends ParameterHolder {
   public Reverb encoderConfig;
   public AudioChannelController encoderListener;

   @Override
   protected void allocate(int size) {
      super.allocate(size);
   }

   public abstract void setFrameTime(int paramInt, long paramLong);

   public abstract AudioSourceBase getEffect(int paramInt);

   public abstract EfxProvider getPrimarySource(int paramInt);

   public abstract EfxProvider getSecondarySource(int paramInt);

   public abstract int getSampleRate();

   public abstract int getBitRate();

   public abstract boolean isStreaming();

   public abstract boolean isPaused();

   public abstract boolean hasInput();

   public abstract void registerObserver(ParameterHolder paramParameterHolder);

   public abstract void addPendingObserver(ParameterHolder paramParameterHolder);

   public abstract void setCellStates(ObjectList<CellState> paramObjectList);

   public abstract void setStereo(boolean paramBoolean);

   public abstract void addEffect(AudioSourceBase paramAudioSourceBase);

   public abstract void addPrimarySource(EfxProvider paramEfxProvider);

   public abstract void addSecondarySource(EfxProvider paramEfxProvider);

   public abstract void setSelectedIndices(int[] paramArrayOfInt);
}
