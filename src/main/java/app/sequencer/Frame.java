/*
 * Frame keeps the sample annotation for one entry of a SynthAudioSource and loads that sample's
 * region parameters into its VoiceSettings. setPending and setPendingCopy stage a sample and save
 * the prior settings in savedFrame. apply then reloads the current sample and restores those
 * settings, while promote makes the staged sample current. commit and flush send the settings to
 * the owner as a voice event and set dirty, so a later onSampleLoaded call commits again once new
 * parameters have been loaded. The owner and index given to the constructor are passed with every
 * voice event call.
 */
package app.sequencer;

import app.audio.SynthAudioSource;
import plugin.Annotation;
import sampler.SampleBuffer;
import sampler.SampleHolder;
import sampler.SamplePool;
import synth.VoiceSet;
import synth.VoiceSettings;

/**
 * 条目：持有当前与待定的样本源信息，并把样本参数加载到音区参数 {@code frame} 中。
 */
public class Frame implements SampleHolder {
    /** 音区参数 */
    public VoiceSettings frame = new VoiceSettings();

    /** 当前样本源信息 */
    public Annotation currentValue;

    /** 待提交的样本源信息；非 null 表示有待定样本 */
    private Annotation pendingValue;

    /** 设置待定样本前保存的音区参数 */
    public VoiceSettings savedFrame;

    /** commit/flush 后置位；样本加载完成时据此再次 commit */
    private boolean dirty = false;

    /** 所属音源 */
    SynthAudioSource owner;

    /** 条目序号 */
    int index;

    /**
     * Neither owner nor index is reassigned anywhere in this class, so each frame reports under
     * one fixed index for its lifetime.
     */
    public Frame(SynthAudioSource synth, int index) {
        owner = synth;
        this.index = index;
    }

    /** {@link SampleHolder} 实现：返回当前关联的样本源信息 */
    @Override
    public Annotation getSampleInfo() {
        return currentValue;
    }

    /**
     * {@link SampleHolder} 实现：样本加载完成时更新音区参数。
     *
     * <p>加载样本参数后恢复原有的音区参数；若已置 dirty 则再次 commit。</p>
     */
    @Override
    public void onSampleLoaded(SampleBuffer buffer, Annotation source) {
        VoiceSettings p = frame;
        // A snapshot is taken before loadRegionParams overwrites p, so that copyParams can
        // afterwards put back the parameters it covers.
        VoiceSettings saved = new VoiceSettings();
        saved.copyParams(p);
        VoiceSet.loadRegionParams(p, buffer);
        p.copyParams(saved);
        currentValue = source;

        // dirty is set only by commit and flush and cleared only by clearFrame, so only a frame
        // that has already emitted a voice event re-emits it here with the freshly loaded
        // settings.
        if (dirty) {
            commit();
        }
    }

    /**
     * 添加音区事件并丢弃待定样本。
     */
    public void commit() {
        owner.appendVoiceEvent(frame, index);
        // Clearing the pending annotation makes later apply and promote calls return immediately.
        pendingValue = null;
        dirty = true;
    }

    /** 添加音区事件，保留待定样本。 */
    public void flush() {
        owner.appendVoiceEvent(frame, index);
        // pendingValue stays set here, unlike in commit, so apply or promote can still act on it
        // afterwards.
        dirty = true;
    }

    /** 撤销待定样本：重新加载当前样本并恢复保存的音区参数。 */
    public void apply() {
        // With nothing staged, frame and savedFrame are left untouched.
        if (pendingValue == null) return;

        // The early return skips the reload below, which needs a current annotation to load.
        if (currentValue == null) {
            // 没有当前样本：移除音区事件并释放样本
            owner.addVoiceEvent(frame, index);
            detach();
            return;
        }

        SamplePool.restoreRetained();

        VoiceSettings p = frame;
        SampleBuffer sp;
        // 待定与当前为同一样本时走内部加载
        if (pendingValue != null && currentValue != null
            && pendingValue.path.equals(currentValue.path)) {
            sp = SamplePool.loadSampleInternal(
                this, currentValue, false, false, true, null);
        } else {
            sp = SamplePool.loadSample(this, currentValue, false, null);
        }
        // The reloaded buffer fills p first, then the settings captured when the sample was staged
        // are copied over it, so the frame ends with its pre-staging parameters.
        VoiceSet.loadRegionParams(p, sp);
        p.copyParams(savedFrame);
        // savedFrame is set together with pendingValue by setPending, setPendingCopy and copyFrom,
        // and both are cleared together here.
        savedFrame = null;
        pendingValue = null;
    }

    /** 把待定样本转为当前样本。 */
    public void promote() {
        if (pendingValue == null) return;
        // The region parameters already loaded for the staged sample stay in frame, and savedFrame
        // is not touched.
        currentValue = pendingValue;
        pendingValue = null;
        // 新的当前样本已加载则清除保留的样本，否则恢复它
        if (SamplePool.isLoaded(currentValue.path)) {
            SamplePool.clearRetained();
        } else {
            SamplePool.restoreRetained();
        }
    }

    /** 从 other 复制样本源信息与音区参数。 */
    public void copyFrom(Frame other) {
        // Annotation references and savedFrame are shared.
        currentValue = other.currentValue;
        pendingValue = other.pendingValue;
        savedFrame = other.savedFrame;
        // Only the contents of other.frame are copied into this entry's own VoiceSettings; owner,
        // index and dirty keep this frame's values.
        frame.copyFrom(other.frame);
    }

    /** 移除音区事件并清除 dirty 标志。 */
    public void clearFrame() {
        // A null owner is tolerated here, unlike in commit and flush. Resetting dirty stops a
        // later onSampleLoaded call from committing again.
        if (owner != null) owner.addVoiceEvent(frame, index);
        dirty = false;
    }

    /**
     * 加载样本并设为当前样本。
     */
    public void setCurrent(Annotation x, app.ui.StatusListener statusCallback) {
        VoiceSettings p = frame;
        // This differs from setValue only in passing statusCallback on to loadSample; pendingValue
        // and savedFrame are left unchanged.
        SampleBuffer sp = SamplePool.loadSample(this, x, false, statusCallback);
        VoiceSet.loadRegionParams(p, sp);
        currentValue = x;
    }

    /**
     * 加载样本作为待定样本，保存原音区参数供 {@link #apply()} 恢复。
     */
    public void setPending(Annotation id, app.ui.StatusListener statusCallback) {
        VoiceSettings p = frame;
        VoiceSettings saved = new VoiceSettings();
        // The copy is taken before loadRegionParams overwrites p, so apply can later put the
        // original settings back.
        saved.copyParams(p);
        // The third argument is false here, while setPendingCopy passes true; both pass true as
        // the fourth.
        SampleBuffer sp = SamplePool.loadSampleWithRetry(this, id, false, true, statusCallback);
        VoiceSet.loadRegionParams(p, sp);
        pendingValue = id;
        savedFrame = saved;
    }

    /**
     * 与 {@link #setPending} 相同，但加载时第三个参数为 true。
     */
    public void setPendingCopy(Annotation id, app.ui.StatusListener statusCallback) {
        VoiceSettings p = frame;
        VoiceSettings saved = new VoiceSettings();
        saved.copyParams(p);
        SampleBuffer sp = SamplePool.loadSampleWithRetry(
            this, id, true, true, statusCallback);
        VoiceSet.loadRegionParams(p, sp);
        pendingValue = id;
        savedFrame = saved;
    }

    /**
     * 加载样本并设为当前样本（无状态回调）。
     */
    public void setValue(Annotation id) {
        VoiceSettings p = frame;
        // No status listener is passed. TileLayer.copyFrom calls this on each new entry before
        // Frame.copyFrom overwrites its fields.
        SampleBuffer sp = SamplePool.loadSample(this, id, false, null);
        VoiceSet.loadRegionParams(p, sp);
        currentValue = id;
    }

    /**
     * 释放样本引用并清空音区参数的 source。
     */
    public void detach() {
        SamplePool.releaseSample(this);
        // Only the source field of frame is cleared; the other parameters and currentValue stay as
        // they were.
        frame.source = null;
    }
}
