/*
 * Rebuilds the default MIDI parameter table for the confirmed section from device capability
 * flags, then saves that section's mappings and refreshes the route names in the list.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import app.audio.util.DeviceSupport;
import app.midi.MidiParamTables;

class ConfirmApplyPositiveListener implements DialogInterface.OnClickListener {
    final ConfirmApplyClickListener clickListener;

    ConfirmApplyPositiveListener(ConfirmApplyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Sections 0 to 3 select the mixer, trigger, sample and synth tables. Any other section
        // rebuilds nothing but is still saved and redrawn. The DeviceSupport flags are read at
        // click time.
        switch (clickListener.section) {
            case 0:
                MidiParamTables.populateMixerMap(DeviceSupport.isModeZeroTwoOrThree(), DeviceSupport.isModeZeroOneOrThree(), DeviceSupport.isModeZeroPrimary(), DeviceSupport.isModeThreeOnly(), DeviceSupport.isModeZeroOrTwo(), DeviceSupport.isModeZeroOneOrTwo(), DeviceSupport.isModeOneZeroOrTwo());
                break;
            case 1:
                MidiParamTables.populateTriggerMap(DeviceSupport.isModeZeroTwoOrThree(), DeviceSupport.isModeZeroOneOrThree(), DeviceSupport.isModeZeroPrimary(), DeviceSupport.isModeThreeOnly(), DeviceSupport.isModeZeroOrTwo());
                break;
            case 2:
                MidiParamTables.populateSampleMap(DeviceSupport.isModeThreeOnly());
                break;
            case 3:
                MidiParamTables.populateSynthMap(DeviceSupport.isModeThreeOnly());
        }
        // Saving comes after the rebuild so the stored mappings are the fresh defaults, and the
        // list is refreshed last so it shows them.
        clickListener.screen.saveMidiMappings(clickListener.section);
        clickListener.screen.setRouteNames(clickListener.list, clickListener.section);
    }
}
