/*
 * Binds the SettingsScreenBase hooks to a PatternEditor and an editor activity. Most hooks forward
 * one-to-one to host, the PatternEditor taken from SecondaryPlaybackSession.secondaryWindow at
 * construction. Route requests and the save-picker request go to listener until release clears it.
 * bindSoundList ensures every drum or synth slot has a ButtonPanel with a clear button, which the
 * selection hooks later press.
 */
package com.jalvilix.gstompercommon;

import android.os.Handler;
import android.widget.ListView;
import com.jalvilix.android.common.view.CustomButton;
import app.display.Prefs;
import app.display.ProgressDialogHelper;
import app.core.SecondaryPlaybackSession;
import app.sequencer2.PatternEditor;
import app.ui2.ButtonPanel;
import app.ui.ConfirmCallback;

public abstract class BaseGprdEditor extends SettingsScreenBase {

    protected GprdBaseActivity activity4;
    protected PatternEditor host;
    protected BaseEditorActivity listener;

    public BaseGprdEditor(GprdBaseActivity activity, ProgressDialogHelper progressDialog, BaseEditorActivity listener) {
        super(activity, progressDialog);
        this.activity4 = activity;
        // The cast happens once, here. The window must already be a PatternEditor or construction
        // throws ClassCastException, and later changes to secondaryWindow are not picked up.
        this.host = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
        this.listener = listener;
    }

    @Override protected void stopVuMeters() { host.stopScheduledTask(); }
    @Override protected void refreshMidiRouting() { host.resetLoopState(); }
    @Override protected int getDrumTrackIndex() { return host.getSelectedBank();}
    @Override protected int getSynthTrackIndex() { return host.getSelectedBank2();}
    @Override protected void stopKeybFlash() { host.pushTimeToTimers();}
    @Override protected void stopLedBar() { host.refreshStepButtons();}

    @Override protected void saveMidiMappings(int param) {
        // The base handling runs first, so host.reset happens only after it returns.
        super.saveMidiMappings(param);
        host.reset();
    }

    @Override protected void stopPadFlash() {
        host.tickDisplays();
        host.tickAnimations();
    }

    @Override
    public void release() {
        // Only the listener is cleared and host stays set. The host-forwarding hooks keep working
        // after release, while sendRouteRequest and requestPermissions become no-ops.
        listener = null;
    }

    @Override protected void onClockChanged() { host.resetDragState(); }

    @Override protected void resetRouteState() { host.clearHandlers();}
    @Override protected void updateMidiDataFlag() { host.markDirty();}
    @Override protected void beginMidiLearn(Handler handler) { host.setUiHandler(handler);}
    @Override protected void beginSoundLearn(Handler handler) { host.setCallbackHandler(handler);}

    @Override
    protected void sendRouteRequest(Prefs.Reader store, ConfirmCallback callback) {
        // The field is read once into a local, so the null check and the call see the same
        // reference.
        BaseEditorActivity controller = listener;
        if (controller != null) {
            controller.applyEffect(store, callback);
        }
    }

    @Override
    protected void requestPermissions() {
        BaseEditorActivity controller = listener;
        if (controller != null) {
            controller.openMidiSavePicker();
        }
    }

    @Override protected boolean isInteractionLocked() {
        return host.interactionLocked;
    }

    @Override protected void startParamModFollow() {
        host.startTimerThread();
    }

    @Override protected void startVuMeters() {
        host.startEditTimer();
    }

    @Override protected void updateDrumTrackSelection(int index) {
        // -1 means no drum track is selected. Any other index must lie inside drumSlots with its
        // slot filled, which bindSoundList guarantees for a bound list.
        if (index != -1) {
            host.drumSlots[index].clearButton.setPressed(true);
        }
    }

    /**
     * The route rows of a drum or synth list come with a clear button for each track, which the
     * selection hooks press when a track's route changes.
     */
    @Override void bindSoundList(ListView listView, int channelType) {
        super.bindSoundList(listView, channelType);
        // channelType 1 selects the drum slots; any other value selects the synth slots.
        ButtonPanel[] slots = (channelType == 1) ? host.drumSlots : host.synthSlots;
        for (int i = 0; i < slots.length; i++) {
            // Only empty slots get a fresh ButtonPanel, so existing panels and their buttons
            // survive a rebind.
            if (slots[i] == null) {
                slots[i] = new ButtonPanel();
                slots[i].clearButton = new CustomButton(activity, null);
            }
        }
    }

    @Override protected void clearGlobalRoute() {
        host.resetGlobal();
    }

    @Override protected void updateSynthTrackSelection(int index) {
        if (index != -1) {
            host.synthSlots[index].clearButton.setPressed(true);
        }
    }

    @Override protected void stopParamModFollow() {
        host.stopPlayTimer();
    }
}
