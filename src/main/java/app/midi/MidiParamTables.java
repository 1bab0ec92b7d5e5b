/*
 * Converts between 7-bit controller values (0..127) and per-parameter values, and fills five
 * shared lookup maps that name the controllable parameters. Three decode/encode pairs each switch
 * on a parameter id, choose a numeric range for that id, and scale linearly between 0..127 and
 * that range. Some cases also reorder enumerated values through the remap helpers. The id
 * numbering each pair expects matches the labels registered in populateMixerMap, populateSynthMap
 * and populateSampleMap. Slot and track getters turn an effect or track index into one of those
 * ids through the static id arrays. The populate methods clear, refill and compact the static
 * ChannelMap fields from feature flags, and resetAllMaps empties all five.
 */
package app.midi;

import sampler.EfxProvider;

/**
 * Every member is static, so the class is used only through its static tables and helpers. The id
 * arrays are final references, but their elements can still be changed by any caller, and every
 * lookup below reads them directly.
 */
public final class MidiParamTables {
    /**
     * Each INS FX1 array has three entries indexed by slot: 0, 1 or 2. The slot 0 value matches
     * the id registered under the "Channel: INS FX1" labels in the sample and synth maps, for
     * example 131 for Param1. Slots 1 and 2 step by 20 (151, 171).
     */
    public static final int[] insFx1Param1Ids = { 131, 151, 171 };
    public static final int[] insFx1Param2Ids = { 132, 152, 172 };
    public static final int[] insFx1Param3Ids = { 133, 153, 173 };
    public static final int[] insFx1Param4Ids = { 134, 154, 174 };
    /**
     * Sync, envelope follower, LFO on and LFO invert ids for INS FX1 decode to 0..1 in
     * decodeMidiValueAlt and decodeMidiValueMapped. For example, id 135 with cc 64 gives 64/127 +
     * 0.5 = 1.004, which truncates to 1.
     */
    public static final int[] insFx1SyncIds = { 135, 155, 175 };
    public static final int[] insFx1EnvFollowerIds = { 136, 156, 176 };
    public static final int[] insFx1LfoOnIds = { 137, 157, 177 };
    /**
     * The LFO waveform ids are scaled to 0..6 by the Alt and Mapped tables, so only seven distinct
     * values come back. For example, cc 42 gives 42/21.17 + 0.5 = 2.48, which becomes 2.
     */
    public static final int[] insFx1LfoWaveIds = { 138, 158, 178 };
    /**
     * Type ids 139 and 159 are scaled against EfxProvider.getInstanceCount(2) - 1 in the Alt and
     * Mapped tables. The decoded type is therefore an index from 0 to one below that count.
     */
    public static final int[] insFx1TypeIds = { 139, 159, 179 };
    public static final int[] insFx1BypassIds = { 140, 160, 180 };
    public static final int[] insFx1LfoInvertIds = { 141, 161, 181 };
    public static final int[] insFx2Param1Ids = { 131, 151, 171 };
    public static final int[] insFx2Param2Ids = { 132, 152, 172 };
    public static final int[] insFx2Param3Ids = { 133, 153, 173 };
    public static final int[] insFx2Param4Ids = { 134, 154, 174 };
    public static final int[] insFx2SyncIds = { 135, 155, 175 };
    public static final int[] insFx2EnvFollowerIds = { 136, 156, 176 };
    public static final int[] insFx2LfoOnIds = { 137, 157, 177 };
    public static final int[] insFx2LfoWaveIds = { 138, 158, 178 };
    public static final int[] insFx2TypeIds = { 139, 159, 179 };
    public static final int[] insFx2BypassIds = { 140, 160, 180 };
    public static final int[] insFx2LfoInvertIds = { 141, 161, 181 };

    /**
     * FX parameter ids for the three FX units, indexed by slot 0..2. The ids step by 10 per unit,
     * so FX1 Param1 is 1, FX2 Param1 is 11 and FX3 Param1 is 21, matching the "FX1/FX2/FX3 -
     * Param1" labels in populateMixerMap. decodeMidiValue scales all four params to 0..100.
     */
    public static final int[] fxParam1Ids = { 1, 11, 21 };
    public static final int[] fxParam2Ids = { 2, 12, 22 };
    public static final int[] fxParam3Ids = { 3, 13, 23 };
    public static final int[] fxParam4Ids = { 4, 14, 24 };
    /**
     * The sync, envelope follower and LFO on ids for each FX unit sit at offsets 5, 6 and 7 inside
     * the unit's block of ten ids. decodeMidiValue treats each of them as a 0..1 switch.
     */
    public static final int[] fxSyncIds = { 5, 15, 25 };
    public static final int[] fxEnvFollowerIds = { 6, 16, 26 };
    public static final int[] fxLfoOnIds = { 7, 17, 27 };
    public static final int[] fxLfoWaveIds = { 8, 18, 28 };
    /**
     * FX type ids 9, 19 and 29 are scaled against EfxProvider.getInstanceCount(0) - 1. The decoded
     * value is therefore an index below the count that the provider reports at call time, not a
     * fixed range.
     */
    public static final int[] fxTypeIds = { 9, 19, 29 };
    /**
     * getFxParamId returns the bypass id for group index 2, not the Param3 id, so the group order
     * is Param1, Param2, Bypass, Param3, Param4.
     */
    public static final int[] fxBypassIds = { 10, 20, 30 };

    /**
     * SUM FX arrays hold only two entries, so a slot of 2 makes getSumFxParamId and
     * getSumFxControlId throw ArrayIndexOutOfBoundsException. The FX arrays accept slot 2.
     */
    public static final int[] sumFxParam1Ids = { 31, 41 };
    public static final int[] sumFxParam2Ids = { 32, 42 };
    public static final int[] sumFxParam3Ids = { 33, 43 };
    public static final int[] sumFxParam4Ids = { 34, 44 };
    public static final int[] sumFxSyncIds = { 35, 45 };
    public static final int[] sumFxEnvFollowerIds = { 36, 46 };
    public static final int[] sumFxLfoOnIds = { 37, 47 };
    public static final int[] sumFxLfoWaveIds = { 38, 48 };
    /**
     * SUM FX type ids 39 and 49 are scaled against EfxProvider.getInstanceCount(1) - 1, a
     * different provider index from the FX units' 0 and the INS FX index 2.
     */
    public static final int[] sumFxTypeIds = { 39, 49 };
    public static final int[] sumFxBypassIds = { 40, 50 };

    /**
     * LFO invert ids do not follow the block-of-ten layout. FX1..FX3 use 71..73 and SUM FX1..2 use
     * 74..75, after the master range, and decodeMidiValue decodes all five as 0..1 switches.
     */
    public static final int[] fxLfoInvertIds = { 71, 72, 73 };
    public static final int[] sumFxLfoInvertIds = { 74, 75 };
    /**
     * Twenty-four consecutive ids, one per track, indexed by track number minus one, so "T01:
     * Volume" is 141 and "T24: Volume" is 164. decodeMidiValue and encodeMidiValue scale them to
     * 0..100.
     */
    public static final int[] trackVolumeIds = {
            141, 142, 143, 144, 145, 146, 147, 148,
            149, 150, 151, 152, 153, 154, 155, 156,
            157, 158, 159, 160, 161, 162, 163, 164
    };
    /**
     * Twelve consecutive ids, 165..176, continue directly after the track volume ids.
     * decodeMidiValue covers them with the same 0..100 case block as the track volumes.
     */
    public static final int[] virtualTrackVolumeIds = {
            165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176
    };
    /**
     * Track panorama ids 181..204, one per track, are decoded to -100..100. For example, cc 32
     * gives 32/0.635 - 100 = -49.6, which rounds away from zero to -50.
     */
    public static final int[] trackPanoramaIds = {
            181, 182, 183, 184, 185, 186, 187, 188,
            189, 190, 191, 192, 193, 194, 195, 196,
            197, 198, 199, 200, 201, 202, 203, 204
    };
    /**
     * Virtual track panorama ids 205..216 follow the track panorama ids and share their -100..100
     * case block in decodeMidiValue and encodeMidiValue.
     */
    public static final int[] virtualTrackPanoramaIds = {
            205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216
    };

    /**
     * Shared, non-final static maps that hold the parameter tables built by the populate methods.
     * Every populate call rebuilds one map in place, so readers see whatever the most recent call
     * left there.
     */
    public static ChannelMap sampleParamMap = new ChannelMap();
    public static ChannelMap synthParamMap = new ChannelMap();
    public static ChannelMap mixerParamMap = new ChannelMap();
    /**
     * The trigger map is filled by populateTriggerMap from the track and set flags. The drum map
     * is filled by populateDrumMap and does not depend on any flag.
     */
    public static ChannelMap triggerParamMap = new ChannelMap();
    public static ChannelMap drumParamMap = new ChannelMap();

    /**
     * Maps a 7-bit value to the value of a mixer-side parameter. The ids line up with
     * populateMixerMap labels: FX units at 1..30, SUM FX at 31..50, master at 51..76, set and
     * timing controls at 88..104, sequencer at 120..127, and track volume and panorama at
     * 141..216. Ids with no range return 0, as do ids the switch does not list.
     */
    public static byte decodeMidiValue(int paramId, int cc) {
        switch (paramId) {
            // "FX Chain" selects one of four values, 0..3. For example, cc 64 gives 64/42.33 + 0.5
            // = 2.01, which becomes 2, and cc 127 gives 3.
            case 0:
                return decodeClampedByte(cc, 0, 3);
            // The cases for 1..10 describe FX1: four params at 0..100, sync, envelope follower and
            // LFO on as 0..1, LFO waveform 0..6, type by instance count, and bypass 0..1. The FX2
            // (11..20) and FX3 (21..30) blocks repeat this layout.
            case 1:
                return decodeClampedByte(cc, 0, 100);
            case 2:
                return decodeClampedByte(cc, 0, 100);
            case 3:
                return decodeClampedByte(cc, 0, 100);
            case 4:
                return decodeClampedByte(cc, 0, 100);
            case 5:
                return decodeClampedByte(cc, 0, 1);
            case 6:
                return decodeClampedByte(cc, 0, 1);
            case 7:
                return decodeClampedByte(cc, 0, 1);
            case 8:
                return decodeClampedByte(cc, 0, 6);
            // The upper bound follows the provider's instance count at call time. If
            // getInstanceCount(0) returned 8, the range would be 0..7 and cc 64 would decode to
            // 64/18.14 + 0.5 = 4.03, which becomes 4.
            case 9:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(0) - 1);
            case 10:
                return decodeClampedByte(cc, 0, 1);
            case 11:
                return decodeClampedByte(cc, 0, 100);
            case 12:
                return decodeClampedByte(cc, 0, 100);
            case 13:
                return decodeClampedByte(cc, 0, 100);
            case 14:
                return decodeClampedByte(cc, 0, 100);
            case 15:
                return decodeClampedByte(cc, 0, 1);
            case 16:
                return decodeClampedByte(cc, 0, 1);
            case 17:
                return decodeClampedByte(cc, 0, 1);
            case 18:
                return decodeClampedByte(cc, 0, 6);
            case 19:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(0) - 1);
            case 20:
                return decodeClampedByte(cc, 0, 1);
            case 21:
                return decodeClampedByte(cc, 0, 100);
            case 22:
                return decodeClampedByte(cc, 0, 100);
            case 23:
                return decodeClampedByte(cc, 0, 100);
            case 24:
                return decodeClampedByte(cc, 0, 100);
            case 25:
                return decodeClampedByte(cc, 0, 1);
            case 26:
                return decodeClampedByte(cc, 0, 1);
            case 27:
                return decodeClampedByte(cc, 0, 1);
            case 28:
                return decodeClampedByte(cc, 0, 6);
            case 29:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(0) - 1);
            case 30:
                return decodeClampedByte(cc, 0, 1);
            // The SUM FX blocks, 31..40 and 41..50, repeat the FX layout but size the type range
            // from provider index 1.
            case 31:
                return decodeClampedByte(cc, 0, 100);
            case 32:
                return decodeClampedByte(cc, 0, 100);
            case 33:
                return decodeClampedByte(cc, 0, 100);
            case 34:
                return decodeClampedByte(cc, 0, 100);
            case 35:
                return decodeClampedByte(cc, 0, 1);
            case 36:
                return decodeClampedByte(cc, 0, 1);
            case 37:
                return decodeClampedByte(cc, 0, 1);
            case 38:
                return decodeClampedByte(cc, 0, 6);
            case 39:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(1) - 1);
            case 40:
                return decodeClampedByte(cc, 0, 1);
            case 41:
                return decodeClampedByte(cc, 0, 100);
            case 42:
                return decodeClampedByte(cc, 0, 100);
            case 43:
                return decodeClampedByte(cc, 0, 100);
            case 44:
                return decodeClampedByte(cc, 0, 100);
            case 45:
                return decodeClampedByte(cc, 0, 1);
            case 46:
                return decodeClampedByte(cc, 0, 1);
            case 47:
                return decodeClampedByte(cc, 0, 1);
            case 48:
                return decodeClampedByte(cc, 0, 6);
            case 49:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(1) - 1);
            case 50:
                return decodeClampedByte(cc, 0, 1);
            // Ids 51..76 are the master section: lock switches, volume 0..100, panorama -100..100,
            // and per-band EQ switches and 0..100 frequency/Q values. The EQ gains (60, 64, 69)
            // and the EQ out level (70) are -100..100.
            case 51:
                return decodeClampedByte(cc, 0, 1);
            case 52:
                return decodeClampedByte(cc, 0, 100);
            case 53:
                return decodeClampedByte(cc, -100, 100);
            case 54:
                return decodeClampedByte(cc, 0, 1);
            case 55:
                return decodeClampedByte(cc, 0, 1);
            case 56:
                return decodeClampedByte(cc, 0, 1);
            case 57:
                return decodeClampedByte(cc, 0, 1);
            case 58:
                return decodeClampedByte(cc, 0, 100);
            case 59:
                return decodeClampedByte(cc, 0, 100);
            case 60:
                return decodeClampedByte(cc, -100, 100);
            case 61:
                return decodeClampedByte(cc, 0, 1);
            case 62:
                return decodeClampedByte(cc, 0, 100);
            case 63:
                return decodeClampedByte(cc, 0, 100);
            case 64:
                return decodeClampedByte(cc, -100, 100);
            case 65:
                return decodeClampedByte(cc, 0, 1);
            case 66:
                return decodeClampedByte(cc, 0, 1);
            case 67:
                return decodeClampedByte(cc, 0, 100);
            case 68:
                return decodeClampedByte(cc, 0, 100);
            case 69:
                return decodeClampedByte(cc, -100, 100);
            case 70:
                return decodeClampedByte(cc, -100, 100);
            case 71:
                return decodeClampedByte(cc, 0, 1);
            case 72:
                return decodeClampedByte(cc, 0, 1);
            case 73:
                return decodeClampedByte(cc, 0, 1);
            case 74:
                return decodeClampedByte(cc, 0, 1);
            case 75:
                return decodeClampedByte(cc, 0, 1);
            case 76:
                return decodeClampedByte(cc, 0, 1);
            // Ids with no range in this table fall through to a shared return of 0, whatever the
            // incoming cc is.
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
                return 0;
            // The pattern set chain (88) and song mode (89) switches decode to 0..1. The song
            // position and slot ids (90..93) return 0 here, and encodeMidiValue sends 127 for 90
            // and 91.
            case 88:
                return decodeClampedByte(cc, 0, 1);
            case 89:
                return decodeClampedByte(cc, 0, 1);
            case 90:
            case 91:
            case 92:
            case 93:
                return 0;
            case 94:
                return decodeClampedByte(cc, 0, 1);
            case 95:
            case 96:
                return 0;
            case 97:
                return decodeClampedByte(cc, 0, 1);
            case 98:
                return decodeClampedByte(cc, 0, 1);
            case 99:
                return decodeClampedByte(cc, 0, 1);
            case 100:
            case 101:
                return 0;
            // Swing is mapped to 50..75, so the lowest cc still yields 50. For example, cc 64
            // gives 64/5.08 + 50 = 62.6, which becomes 63, and cc 127 gives 75.
            case 102:
                return decodeClampedByte(cc, 50, 75);
            // Steps per bar has a floor of 1. For example, cc 64 gives 64/8.47 + 1 = 8.56, and
            // adding 0.5 and truncating yields 9.
            case 103:
                return decodeClampedByte(cc, 1, 16);
            // Length in bars covers 1..8. For example, cc 64 gives 64/18.14 + 1 = 4.53, which
            // rounds to 5.
            case 104:
                return decodeClampedByte(cc, 1, 8);
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
                return 0;
            // The sequencer loop, R-Arp and stutter ids alternate between 0..1 switches (120, 122,
            // 124) and 0..100 rates (121, 123).
            case 120:
                return decodeClampedByte(cc, 0, 1);
            case 121:
                return decodeClampedByte(cc, 0, 100);
            case 122:
                return decodeClampedByte(cc, 0, 1);
            case 123:
                return decodeClampedByte(cc, 0, 100);
            case 124:
                return decodeClampedByte(cc, 0, 1);
            // Play, stop and record (125..127) and the ids up to 140 return 0. encodeMidiValue
            // sends a fixed 127 for 125..127 instead of scaling.
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
                return 0;
            // Track and virtual track volumes, 141..176, all scale to 0..100. For example, cc 127
            // gives 127/1.27 = 100, and cc 64 gives 50.
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
                return decodeClampedByte(cc, 0, 100);
            case 177:
            case 178:
            case 179:
            case 180:
                return 0;
            // Track and virtual track panoramas, 181..216, scale to -100..100. cc 0 gives -100 and
            // cc 127 gives 100; the minus-half rounding in decodeClampedByte keeps negatives
            // symmetric with positives.
            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
                return decodeClampedByte(cc, -100, 100);
            case 217:
            case 218:
                return 0;
        }
        // Reached for any id the switch does not list, including negative ids and ids above 218.
        return 0;
    }

    /**
     * Maps a 7-bit value to a value of a parameter from the synth-side numbering. The ids line up
     * with populateSynthMap labels: filter, envelopes, oscillators, LFOs, modulation envelopes,
     * unison, channel strip at 111..128, and INS FX at 131..161. Enumerated parameters use small
     * ranges, and two of them are reordered through swapTwoThreeAlt or remapModeB after scaling.
     */
    public static byte decodeMidiValueAlt(int paramId, int cc) {
        switch (paramId) {
            case 0:
                return decodeClampedByte(cc, 0, 100);
            case 1:
                return decodeClampedByte(cc, 0, 100);
            case 2:
                return decodeClampedByte(cc, 0, 100);
            // Filter 1 type is scaled to 0..8 and then has 2 and 3 swapped. For example, cc 40
            // gives 40/15.875 + 0.5 = 3.02, which becomes 3 and is swapped to 2.
            case 3:
                return swapTwoThreeAlt(decodeClampedByte(cc, 0, 8));
            case 4:
                return decodeClampedByte(cc, 0, 1);
            case 5:
                return decodeClampedByte(cc, 0, 100);
            case 6:
                return decodeClampedByte(cc, 0, 100);
            case 7:
                return decodeClampedByte(cc, 0, 100);
            case 8:
                return decodeClampedByte(cc, 0, 100);
            case 9:
                return decodeClampedByte(cc, 0, 100);
            case 10:
                return decodeClampedByte(cc, 0, 1);
            // The attack type ids (11, 42, 51, 58, 65, 72, 73 and the others with 0..2) decode to
            // three values. For example, cc 64 gives 64/63.5 + 0.5 = 1.51, which becomes 1.
            case 11:
                return decodeClampedByte(cc, 0, 2);
            case 12:
                return decodeClampedByte(cc, 0, 100);
            case 13:
                return decodeClampedByte(cc, 0, 100);
            case 14:
                return decodeClampedByte(cc, 0, 100);
            case 15:
                return decodeClampedByte(cc, 0, 100);
            case 16:
                return decodeClampedByte(cc, 0, 100);
            case 17:
                return decodeClampedByte(cc, 0, 1);
            // Oscillator waveforms (18, 22) have six values, 0..5, and FM types (21, 25) have
            // five, 0..4. Each is the value count minus one as the upper bound.
            case 18:
                return decodeClampedByte(cc, 0, 5);
            case 19:
                return decodeClampedByte(cc, 0, 1);
            case 20:
                return decodeClampedByte(cc, 0, 100);
            case 21:
                return decodeClampedByte(cc, 0, 4);
            case 22:
                return decodeClampedByte(cc, 0, 5);
            case 23:
                return decodeClampedByte(cc, 0, 1);
            case 24:
                return decodeClampedByte(cc, 0, 100);
            case 25:
                return decodeClampedByte(cc, 0, 4);
            // The two tune controls are centred ranges of -63..63. For example, cc 0 gives -63, cc
            // 127 gives 63, and cc 64 gives 63.5 - 63 + 0.5 = 0.996, which truncates to 0.
            case 26:
                return decodeClampedByte(cc, -63, 63);
            case 27:
                return decodeClampedByte(cc, -63, 63);
            case 28:
                return decodeClampedByte(cc, 0, 2);
            case 29:
                return decodeClampedByte(cc, -100, 100);
            case 30:
                return decodeClampedByte(cc, 0, 100);
            // The decoded -1..6 value is reordered by remapModeB. For example, cc 64 gives
            // 64/18.14 - 1 = 2.53, which rounds to 3 and is then remapped to 6. encodeMidiValueAlt
            // undoes this with remapModeC.
            case 31:
                return remapModeB(decodeClampedByte(cc, -1, 6));
            case 32:
                return decodeClampedByte(cc, 0, 1);
            // Octave shift covers -2..2. For example, cc 96 gives 96/31.75 - 2 = 1.02 and then 1,
            // and cc 0 gives -2.5, which truncates toward zero to -2.
            case 33:
                return decodeClampedByte(cc, -2, 2);
            case 34:
                return decodeClampedByte(cc, 0, 1);
            case 35:
                return decodeClampedByte(cc, 0, 100);
            case 36:
                return decodeClampedByte(cc, 0, 1);
            case 37:
                return decodeClampedByte(cc, 0, 3);
            case 38:
                return decodeClampedByte(cc, 1, 4);
            case 39:
                return decodeClampedByte(cc, 0, 100);
            case 40:
                return decodeClampedByte(cc, 0, 100);
            case 41:
                return decodeClampedByte(cc, 0, 1);
            case 42:
                return decodeClampedByte(cc, 0, 2);
            case 43:
                return decodeClampedByte(cc, 0, 100);
            case 44:
                return decodeClampedByte(cc, 0, 1);
            case 45:
                return decodeClampedByte(cc, 0, 1);
            case 46:
                return decodeClampedByte(cc, 0, 100);
            // Ids 46..52, 53..59 and 60..66 are three LFOs with the same layout: rate 0..100,
            // waveform 0..6, target 1..16, depth 0..100, sync 0..1, keyboard sync 0..2 and invert
            // 0..1.
            case 47:
                return decodeClampedByte(cc, 0, 6);
            case 48:
                return decodeClampedByte(cc, 1, 16);
            case 49:
                return decodeClampedByte(cc, 0, 100);
            case 50:
                return decodeClampedByte(cc, 0, 1);
            case 51:
                return decodeClampedByte(cc, 0, 2);
            case 52:
                return decodeClampedByte(cc, 0, 1);
            case 53:
                return decodeClampedByte(cc, 0, 100);
            case 54:
                return decodeClampedByte(cc, 0, 6);
            case 55:
                return decodeClampedByte(cc, 1, 16);
            case 56:
                return decodeClampedByte(cc, 0, 100);
            case 57:
                return decodeClampedByte(cc, 0, 1);
            case 58:
                return decodeClampedByte(cc, 0, 2);
            case 59:
                return decodeClampedByte(cc, 0, 1);
            case 60:
                return decodeClampedByte(cc, 0, 100);
            case 61:
                return decodeClampedByte(cc, 0, 6);
            case 62:
                return decodeClampedByte(cc, 1, 16);
            case 63:
                return decodeClampedByte(cc, 0, 100);
            case 64:
                return decodeClampedByte(cc, 0, 1);
            case 65:
                return decodeClampedByte(cc, 0, 2);
            case 66:
                return decodeClampedByte(cc, 0, 1);
            case 67:
                return decodeClampedByte(cc, 0, 100);
            // Ids 67..73, 74..80 and 81..87 are three modulation envelopes. Attack, decay and
            // depth use 0..100, and target uses 1..22, so cc 64 gives 64/6.05 + 1 = 11.58, which
            // becomes 12.
            case 68:
                return decodeClampedByte(cc, 0, 100);
            case 69:
                return decodeClampedByte(cc, 1, 22);
            case 70:
                return decodeClampedByte(cc, 0, 100);
            case 71:
                return decodeClampedByte(cc, 0, 1);
            case 72:
                return decodeClampedByte(cc, 0, 2);
            case 73:
                return decodeClampedByte(cc, 0, 2);
            case 74:
                return decodeClampedByte(cc, 0, 100);
            case 75:
                return decodeClampedByte(cc, 0, 100);
            case 76:
                return decodeClampedByte(cc, 1, 22);
            case 77:
                return decodeClampedByte(cc, 0, 100);
            case 78:
                return decodeClampedByte(cc, 0, 1);
            case 79:
                return decodeClampedByte(cc, 0, 2);
            case 80:
                return decodeClampedByte(cc, 0, 2);
            case 81:
                return decodeClampedByte(cc, 0, 100);
            case 82:
                return decodeClampedByte(cc, 0, 100);
            case 83:
                return decodeClampedByte(cc, 1, 22);
            case 84:
                return decodeClampedByte(cc, 0, 100);
            case 85:
                return decodeClampedByte(cc, 0, 1);
            case 86:
                return decodeClampedByte(cc, 0, 2);
            case 87:
                return decodeClampedByte(cc, 0, 2);
            // FX send spans -1..2. cc 0 gives -1, cc 42 gives -0.008 - 0.5, which truncates to 0,
            // cc 64 gives 1, and cc 127 gives 2.
            case 88:
                return decodeClampedByte(cc, -1, 2);
            case 89:
                return decodeClampedByte(cc, 0, 1);
            case 90:
                return decodeClampedByte(cc, 0, 1);
            case 91:
                return decodeClampedByte(cc, 0, 1);
            case 92:
                return decodeClampedByte(cc, 0, 1);
            case 93:
                return decodeClampedByte(cc, 0, 100);
            case 94:
                return decodeClampedByte(cc, 0, 100);
            // The unison voice count shares the -1..2 scaling used for FX send, so four values are
            // reachable.
            case 95:
                return decodeClampedByte(cc, -1, 2);
            case 96:
                return decodeClampedByte(cc, 0, 100);
            case 97:
                return decodeClampedByte(cc, 0, 100);
            // Filter 2 type uses the same 0..8 range and 2/3 swap as filter 1 (id 3).
            case 98:
                return swapTwoThreeAlt(decodeClampedByte(cc, 0, 8));
            case 99:
                return decodeClampedByte(cc, 0, 1);
            case 100:
                return decodeClampedByte(cc, 0, 1);
            case 101:
                return decodeClampedByte(cc, 0, 100);
            case 102:
                return decodeClampedByte(cc, 0, 100);
            case 103:
                return decodeClampedByte(cc, 0, 100);
            case 104:
                return decodeClampedByte(cc, 0, 100);
            case 105:
                return decodeClampedByte(cc, 0, 100);
            case 106:
                return decodeClampedByte(cc, 0, 1);
            case 107:
                return decodeClampedByte(cc, 0, 2);
            // Ids 108 and 109 have no range in this table and return 0.
            case 108:
                return 0;
            case 109:
                return 0;
            case 110:
                return decodeClampedByte(cc, 0, 100);
            case 111:
                return decodeClampedByte(cc, 0, 100);
            case 112:
                return decodeClampedByte(cc, -100, 100);
            case 113:
                return decodeClampedByte(cc, 0, 1);
            case 114:
                return decodeClampedByte(cc, 0, 1);
            case 115:
                return decodeClampedByte(cc, 0, 100);
            case 116:
                return decodeClampedByte(cc, 0, 100);
            case 117:
                return decodeClampedByte(cc, -100, 100);
            case 118:
                return decodeClampedByte(cc, 0, 1);
            case 119:
                return decodeClampedByte(cc, 0, 100);
            // Id 110, registered as "Sustain Pedal" in the synth map, decodes to 0..100 here.
            // decodeMidiValueMapped returns 0 for the same id.
            case 120:
                return decodeClampedByte(cc, 0, 100);
            case 121:
                return decodeClampedByte(cc, -100, 100);
            case 122:
                return decodeClampedByte(cc, 0, 1);
            case 123:
                return decodeClampedByte(cc, 0, 1);
            case 124:
                return decodeClampedByte(cc, 0, 100);
            case 125:
                return decodeClampedByte(cc, 0, 100);
            case 126:
                return decodeClampedByte(cc, -100, 100);
            case 127:
                return decodeClampedByte(cc, -100, 100);
            case 128:
                return decodeClampedByte(cc, 0, 1);
            case 129:
                return 0;
            case 130:
                return 0;
            case 131:
                return decodeClampedByte(cc, 0, 100);
            case 132:
                return decodeClampedByte(cc, 0, 100);
            case 133:
                return decodeClampedByte(cc, 0, 100);
            case 134:
                return decodeClampedByte(cc, 0, 100);
            case 135:
                return decodeClampedByte(cc, 0, 1);
            case 136:
                return decodeClampedByte(cc, 0, 1);
            case 137:
                return decodeClampedByte(cc, 0, 1);
            case 138:
                return decodeClampedByte(cc, 0, 6);
            // INS FX1 type is scaled against provider index 2. Slot 2's type id, 179, is in the
            // zero-returning block below.
            case 139:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(2) - 1);
            case 140:
                return decodeClampedByte(cc, 0, 1);
            case 141:
                return decodeClampedByte(cc, 0, 1);
            // Ids 142..150 lie between the INS FX1 and INS FX2 blocks and return 0.
            case 142:
                return 0;
            case 143:
                return 0;
            case 144:
                return 0;
            case 145:
                return 0;
            case 146:
                return 0;
            case 147:
                return 0;
            case 148:
                return 0;
            case 149:
                return 0;
            case 150:
                return 0;
            case 151:
                return decodeClampedByte(cc, 0, 100);
            case 152:
                return decodeClampedByte(cc, 0, 100);
            case 153:
                return decodeClampedByte(cc, 0, 100);
            case 154:
                return decodeClampedByte(cc, 0, 100);
            case 155:
                return decodeClampedByte(cc, 0, 1);
            case 156:
                return decodeClampedByte(cc, 0, 1);
            case 157:
                return decodeClampedByte(cc, 0, 1);
            case 158:
                return decodeClampedByte(cc, 0, 6);
            case 159:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(2) - 1);
            case 160:
                return decodeClampedByte(cc, 0, 1);
            case 161:
                return decodeClampedByte(cc, 0, 1);
            case 162:
                return 0;
            case 163:
                return 0;
            case 164:
                return 0;
            case 165:
                return 0;
            case 166:
                return 0;
            case 167:
                return 0;
            case 168:
                return 0;
            case 169:
                return 0;
            case 170:
                return 0;
            case 171:
                return 0;
            case 172:
                return 0;
            case 173:
                return 0;
            case 174:
                return 0;
            case 175:
                return 0;
            case 176:
                return 0;
            // Ids 162..218 all return 0 in this table, as does the default branch.
            case 177:
                return 0;
            case 178:
                return 0;
            case 179:
                return 0;
            case 180:
                return 0;
            case 181:
                return 0;
            case 182:
                return 0;
            case 183:
                return 0;
            case 184:
                return 0;
            case 185:
                return 0;
            case 186:
                return 0;
            case 187:
                return 0;
            case 188:
                return 0;
            case 189:
                return 0;
            case 190:
                return 0;
            case 191:
                return 0;
            case 192:
                return 0;
            case 193:
                return 0;
            case 194:
                return 0;
            case 195:
                return 0;
            case 196:
                return 0;
            case 197:
                return 0;
            case 198:
                return 0;
            case 199:
                return 0;
            case 200:
                return 0;
            case 201:
                return 0;
            case 202:
                return 0;
            case 203:
                return 0;
            case 204:
                return 0;
            case 205:
                return 0;
            case 206:
                return 0;
            case 207:
                return 0;
            case 208:
                return 0;
            case 209:
                return 0;
            case 210:
                return 0;
            case 211:
                return 0;
            case 212:
                return 0;
            case 213:
                return 0;
            case 214:
                return 0;
            case 215:
                return 0;
            case 216:
                return 0;
            case 217:
                return 0;
            case 218:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Maps a 7-bit value to a value of a parameter from the sample-side numbering. Ids 0..33 line
     * up with populateSampleMap labels, 34..110 return 0, and 111..161 (channel strip and INS FX)
     * decode the same way as decodeMidiValueAlt.
     */
    public static byte decodeMidiValueMapped(int paramId, int cc) {
        switch (paramId) {
            case 0:
                return decodeClampedByte(cc, 0, 100);
            case 1:
                return decodeClampedByte(cc, 0, 100);
            case 2:
                return decodeClampedByte(cc, 0, 100);
            // Filter type is scaled to 0..8 and then passed through remapModeA. For example, cc 48
            // gives 48/15.875 + 0.5 = 3.52, which becomes 3 and is remapped to 5.
            case 3:
                return remapModeA(decodeClampedByte(cc, 0, 8));
            case 4:
                return decodeClampedByte(cc, 0, 100);
            case 5:
                return decodeClampedByte(cc, 0, 100);
            case 6:
                return decodeClampedByte(cc, 0, 100);
            // Accent amount (7) and panorama (31) are -100..100. cc 32 gives -49.6, which rounds
            // to -50.
            case 7:
                return decodeClampedByte(cc, -100, 100);
            // Pitch (8) and speed (32) span -120..120. cc 0 gives -120.5, which truncates to -120,
            // and cc 127 gives 120.
            case 8:
                return decodeClampedByte(cc, -120, 120);
            // Roll has eight values, 0..7, with 2 and 3 swapped after scaling. For example, cc 54
            // gives 54/18.14 + 0.5 = 3.48, so the result is 3, swapped to 2.
            case 9:
                return swapTwoThree(decodeClampedByte(cc, 0, 7));
            case 10:
                return decodeClampedByte(cc, 0, 1);
            case 11:
                return decodeClampedByte(cc, 0, 1);
            case 12:
                return decodeClampedByte(cc, 0, 1);
            // Fill-in mode has three values (0..2). The LFO target (17) and mod envelope target
            // (21) have eight (0..7), unlike the 1..16 and 1..22 targets in the synth table.
            case 13:
                return decodeClampedByte(cc, 0, 2);
            case 14:
                return decodeClampedByte(cc, 0, 1);
            case 15:
                return decodeClampedByte(cc, 0, 100);
            case 16:
                return decodeClampedByte(cc, 0, 6);
            case 17:
                return decodeClampedByte(cc, 0, 7);
            case 18:
                return decodeClampedByte(cc, 0, 100);
            case 19:
                return decodeClampedByte(cc, 0, 1);
            case 20:
                return decodeClampedByte(cc, 0, 1);
            case 21:
                return decodeClampedByte(cc, 0, 7);
            case 22:
                return decodeClampedByte(cc, 0, 100);
            case 23:
                return decodeClampedByte(cc, 0, 1);
            case 24:
                return decodeClampedByte(cc, 0, 1);
            // FX send uses the same -1..2 scaling as in decodeMidiValueAlt, so cc 64 yields 1.
            case 25:
                return decodeClampedByte(cc, -1, 2);
            case 26:
                return decodeClampedByte(cc, 0, 1);
            case 27:
                return decodeClampedByte(cc, 0, 1);
            case 28:
                return decodeClampedByte(cc, 0, 1);
            case 29:
                return decodeClampedByte(cc, 0, 1);
            case 30:
                return decodeClampedByte(cc, 0, 1);
            case 31:
                return decodeClampedByte(cc, -100, 100);
            case 32:
                return decodeClampedByte(cc, -120, 120);
            case 33:
                return decodeClampedByte(cc, 0, 1);
            // Ids 34..110 have no sample-side meaning in this table and return 0.
            case 34:
                return 0;
            case 35:
                return 0;
            case 36:
                return 0;
            case 37:
                return 0;
            case 38:
                return 0;
            case 39:
                return 0;
            case 40:
                return 0;
            case 41:
                return 0;
            case 42:
                return 0;
            case 43:
                return 0;
            case 44:
                return 0;
            case 45:
                return 0;
            case 46:
                return 0;
            case 47:
                return 0;
            case 48:
                return 0;
            case 49:
                return 0;
            case 50:
                return 0;
            case 51:
                return 0;
            case 52:
                return 0;
            case 53:
                return 0;
            case 54:
                return 0;
            case 55:
                return 0;
            case 56:
                return 0;
            case 57:
                return 0;
            case 58:
                return 0;
            case 59:
                return 0;
            case 60:
                return 0;
            case 61:
                return 0;
            case 62:
                return 0;
            case 63:
                return 0;
            case 64:
                return 0;
            case 65:
                return 0;
            case 66:
                return 0;
            case 67:
                return 0;
            case 68:
                return 0;
            case 69:
                return 0;
            case 70:
                return 0;
            case 71:
                return 0;
            case 72:
                return 0;
            case 73:
                return 0;
            case 74:
                return 0;
            case 75:
                return 0;
            case 76:
                return 0;
            case 77:
                return 0;
            case 78:
                return 0;
            case 79:
                return 0;
            case 80:
                return 0;
            case 81:
                return 0;
            case 82:
                return 0;
            case 83:
                return 0;
            case 84:
                return 0;
            case 85:
                return 0;
            case 86:
                return 0;
            case 87:
                return 0;
            case 88:
                return 0;
            case 89:
                return 0;
            case 90:
                return 0;
            case 91:
                return 0;
            case 92:
                return 0;
            case 93:
                return 0;
            case 94:
                return 0;
            case 95:
                return 0;
            case 96:
                return 0;
            case 97:
                return 0;
            case 98:
                return 0;
            case 99:
                return 0;
            case 100:
                return 0;
            case 101:
                return 0;
            case 102:
                return 0;
            case 103:
                return 0;
            case 104:
                return 0;
            case 105:
                return 0;
            case 106:
                return 0;
            case 107:
                return 0;
            case 108:
                return 0;
            case 109:
                return 0;
            case 110:
                return 0;
            // From 111 onward the cases repeat decodeMidiValueAlt case for case. Volume is 0..100,
            // panorama and EQ gains are -100..100, and the EQ switches are 0..1.
            case 111:
                return decodeClampedByte(cc, 0, 100);
            case 112:
                return decodeClampedByte(cc, -100, 100);
            case 113:
                return decodeClampedByte(cc, 0, 1);
            case 114:
                return decodeClampedByte(cc, 0, 1);
            case 115:
                return decodeClampedByte(cc, 0, 100);
            case 116:
                return decodeClampedByte(cc, 0, 100);
            case 117:
                return decodeClampedByte(cc, -100, 100);
            case 118:
                return decodeClampedByte(cc, 0, 1);
            case 119:
                return decodeClampedByte(cc, 0, 100);
            case 120:
                return decodeClampedByte(cc, 0, 100);
            case 121:
                return decodeClampedByte(cc, -100, 100);
            case 122:
                return decodeClampedByte(cc, 0, 1);
            case 123:
                return decodeClampedByte(cc, 0, 1);
            case 124:
                return decodeClampedByte(cc, 0, 100);
            case 125:
                return decodeClampedByte(cc, 0, 100);
            case 126:
                return decodeClampedByte(cc, -100, 100);
            case 127:
                return decodeClampedByte(cc, -100, 100);
            case 128:
                return decodeClampedByte(cc, 0, 1);
            case 129:
                return 0;
            case 130:
                return 0;
            case 131:
                return decodeClampedByte(cc, 0, 100);
            case 132:
                return decodeClampedByte(cc, 0, 100);
            case 133:
                return decodeClampedByte(cc, 0, 100);
            case 134:
                return decodeClampedByte(cc, 0, 100);
            case 135:
                return decodeClampedByte(cc, 0, 1);
            case 136:
                return decodeClampedByte(cc, 0, 1);
            case 137:
                return decodeClampedByte(cc, 0, 1);
            case 138:
                return decodeClampedByte(cc, 0, 6);
            case 139:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(2) - 1);
            case 140:
                return decodeClampedByte(cc, 0, 1);
            case 141:
                return decodeClampedByte(cc, 0, 1);
            case 142:
                return 0;
            case 143:
                return 0;
            case 144:
                return 0;
            case 145:
                return 0;
            case 146:
                return 0;
            case 147:
                return 0;
            case 148:
                return 0;
            case 149:
                return 0;
            case 150:
                return 0;
            case 151:
                return decodeClampedByte(cc, 0, 100);
            case 152:
                return decodeClampedByte(cc, 0, 100);
            case 153:
                return decodeClampedByte(cc, 0, 100);
            case 154:
                return decodeClampedByte(cc, 0, 100);
            case 155:
                return decodeClampedByte(cc, 0, 1);
            case 156:
                return decodeClampedByte(cc, 0, 1);
            case 157:
                return decodeClampedByte(cc, 0, 1);
            case 158:
                return decodeClampedByte(cc, 0, 6);
            case 159:
                return decodeClampedByte(cc, 0, EfxProvider.getInstanceCount(2) - 1);
            case 160:
                return decodeClampedByte(cc, 0, 1);
            case 161:
                return decodeClampedByte(cc, 0, 1);
            case 162:
                return 0;
            case 163:
                return 0;
            case 164:
                return 0;
            case 165:
                return 0;
            case 166:
                return 0;
            case 167:
                return 0;
            case 168:
                return 0;
            case 169:
                return 0;
            case 170:
                return 0;
            case 171:
                return 0;
            case 172:
                return 0;
            case 173:
                return 0;
            case 174:
                return 0;
            case 175:
                return 0;
            case 176:
                return 0;
            case 177:
                return 0;
            case 178:
                return 0;
            case 179:
                return 0;
            case 180:
                return 0;
            case 181:
                return 0;
            case 182:
                return 0;
            case 183:
                return 0;
            case 184:
                return 0;
            case 185:
                return 0;
            case 186:
                return 0;
            case 187:
                return 0;
            case 188:
                return 0;
            case 189:
                return 0;
            case 190:
                return 0;
            case 191:
                return 0;
            case 192:
                return 0;
            case 193:
                return 0;
            case 194:
                return 0;
            case 195:
                return 0;
            case 196:
                return 0;
            case 197:
                return 0;
            case 198:
                return 0;
            case 199:
                return 0;
            case 200:
                return 0;
            case 201:
                return 0;
            case 202:
                return 0;
            case 203:
                return 0;
            case 204:
                return 0;
            case 205:
                return 0;
            case 206:
                return 0;
            case 207:
                return 0;
            case 208:
                return 0;
            case 209:
                return 0;
            case 210:
                return 0;
            case 211:
                return 0;
            case 212:
                return 0;
            case 213:
                return 0;
            case 214:
                return 0;
            case 215:
                return 0;
            case 216:
                return 0;
            case 217:
                return 0;
            case 218:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Inverse of decodeMidiValueMapped: turns a stored parameter value into a 7-bit value using
     * the same per-id range. Reordered ids apply their remap before scaling, so a value decoded
     * and then re-encoded lands on the same stored value.
     */
    public static byte encodeMidiValueMapped(int paramId, byte value) {
        switch (paramId) {
            case 0:
                return encodeByteRange(value, 0, 100);
            case 1:
                return encodeByteRange(value, 0, 100);
            case 2:
                return encodeByteRange(value, 0, 100);
            // remapModeA is its own inverse, so the mapping used when decoding also undoes it
            // here. For example, value 5 becomes 3, and 3 × 15.875 + 0.5 = 48.1, which gives 48;
            // decoding 48 returns 5.
            case 3:
                return encodeByteRange(remapModeA(value), 0, 8);
            case 4:
                return encodeByteRange(value, 0, 100);
            case 5:
                return encodeByteRange(value, 0, 100);
            case 6:
                return encodeByteRange(value, 0, 100);
            case 7:
                return encodeByteRange(value, -100, 100);
            // For the -120..120 range, value 120 gives 240 × 0.529 + 0.5 = 127.5, which truncates
            // to 127.
            case 8:
                return encodeByteRange(value, -120, 120);
            // swapTwoThree is self-inverse. For example, value 2 becomes 3, and 3 × 18.14 + 0.5 =
            // 54.9, which gives 54; decoding 54 gives 3, swapped back to 2.
            case 9:
                return encodeByteRange(swapTwoThree(value), 0, 7);
            case 10:
                return encodeByteRange(value, 0, 1);
            case 11:
                return encodeByteRange(value, 0, 1);
            case 12:
                return encodeByteRange(value, 0, 1);
            case 13:
                return encodeByteRange(value, 0, 2);
            case 14:
                return encodeByteRange(value, 0, 1);
            case 15:
                return encodeByteRange(value, 0, 100);
            case 16:
                return encodeByteRange(value, 0, 6);
            case 17:
                return encodeByteRange(value, 0, 7);
            case 18:
                return encodeByteRange(value, 0, 100);
            case 19:
                return encodeByteRange(value, 0, 1);
            case 20:
                return encodeByteRange(value, 0, 1);
            case 21:
                return encodeByteRange(value, 0, 7);
            case 22:
                return encodeByteRange(value, 0, 100);
            case 23:
                return encodeByteRange(value, 0, 1);
            case 24:
                return encodeByteRange(value, 0, 1);
            case 25:
                return encodeByteRange(value, -1, 2);
            case 26:
                return encodeByteRange(value, 0, 1);
            case 27:
                return encodeByteRange(value, 0, 1);
            case 28:
                return encodeByteRange(value, 0, 1);
            case 29:
                return encodeByteRange(value, 0, 1);
            case 30:
                return encodeByteRange(value, 0, 1);
            case 31:
                return encodeByteRange(value, -100, 100);
            case 32:
                return encodeByteRange(value, -120, 120);
            case 33:
                return encodeByteRange(value, 0, 1);
            // Ids 34..110 encode to 0 regardless of value, matching the zero block in
            // decodeMidiValueMapped.
            case 34:
                return 0;
            case 35:
                return 0;
            case 36:
                return 0;
            case 37:
                return 0;
            case 38:
                return 0;
            case 39:
                return 0;
            case 40:
                return 0;
            case 41:
                return 0;
            case 42:
                return 0;
            case 43:
                return 0;
            case 44:
                return 0;
            case 45:
                return 0;
            case 46:
                return 0;
            case 47:
                return 0;
            case 48:
                return 0;
            case 49:
                return 0;
            case 50:
                return 0;
            case 51:
                return 0;
            case 52:
                return 0;
            case 53:
                return 0;
            case 54:
                return 0;
            case 55:
                return 0;
            case 56:
                return 0;
            case 57:
                return 0;
            case 58:
                return 0;
            case 59:
                return 0;
            case 60:
                return 0;
            case 61:
                return 0;
            case 62:
                return 0;
            case 63:
                return 0;
            case 64:
                return 0;
            case 65:
                return 0;
            case 66:
                return 0;
            case 67:
                return 0;
            case 68:
                return 0;
            case 69:
                return 0;
            case 70:
                return 0;
            case 71:
                return 0;
            case 72:
                return 0;
            case 73:
                return 0;
            case 74:
                return 0;
            case 75:
                return 0;
            case 76:
                return 0;
            case 77:
                return 0;
            case 78:
                return 0;
            case 79:
                return 0;
            case 80:
                return 0;
            case 81:
                return 0;
            case 82:
                return 0;
            case 83:
                return 0;
            case 84:
                return 0;
            case 85:
                return 0;
            case 86:
                return 0;
            case 87:
                return 0;
            case 88:
                return 0;
            case 89:
                return 0;
            case 90:
                return 0;
            case 91:
                return 0;
            case 92:
                return 0;
            case 93:
                return 0;
            case 94:
                return 0;
            case 95:
                return 0;
            case 96:
                return 0;
            case 97:
                return 0;
            case 98:
                return 0;
            case 99:
                return 0;
            case 100:
                return 0;
            case 101:
                return 0;
            case 102:
                return 0;
            case 103:
                return 0;
            case 104:
                return 0;
            case 105:
                return 0;
            case 106:
                return 0;
            case 107:
                return 0;
            case 108:
                return 0;
            case 109:
                return 0;
            case 110:
                return 0;
            case 111:
                return encodeByteRange(value, 0, 100);
            case 112:
                return encodeByteRange(value, -100, 100);
            case 113:
                return encodeByteRange(value, 0, 1);
            case 114:
                return encodeByteRange(value, 0, 1);
            case 115:
                return encodeByteRange(value, 0, 100);
            case 116:
                return encodeByteRange(value, 0, 100);
            case 117:
                return encodeByteRange(value, -100, 100);
            case 118:
                return encodeByteRange(value, 0, 1);
            case 119:
                return encodeByteRange(value, 0, 100);
            case 120:
                return encodeByteRange(value, 0, 100);
            case 121:
                return encodeByteRange(value, -100, 100);
            case 122:
                return encodeByteRange(value, 0, 1);
            case 123:
                return encodeByteRange(value, 0, 1);
            case 124:
                return encodeByteRange(value, 0, 100);
            case 125:
                return encodeByteRange(value, 0, 100);
            case 126:
                return encodeByteRange(value, -100, 100);
            case 127:
                return encodeByteRange(value, -100, 100);
            case 128:
                return encodeByteRange(value, 0, 1);
            case 129:
                return 0;
            case 130:
                return 0;
            case 131:
                return encodeByteRange(value, 0, 100);
            case 132:
                return encodeByteRange(value, 0, 100);
            case 133:
                return encodeByteRange(value, 0, 100);
            case 134:
                return encodeByteRange(value, 0, 100);
            case 135:
                return encodeByteRange(value, 0, 1);
            case 136:
                return encodeByteRange(value, 0, 1);
            case 137:
                return encodeByteRange(value, 0, 1);
            case 138:
                return encodeByteRange(value, 0, 6);
            // The type range is re-read from EfxProvider on every call, so the encoded value
            // shifts if the instance count changes between decode and encode.
            case 139:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(2) - 1);
            case 140:
                return encodeByteRange(value, 0, 1);
            case 141:
                return encodeByteRange(value, 0, 1);
            case 142:
                return 0;
            case 143:
                return 0;
            case 144:
                return 0;
            case 145:
                return 0;
            case 146:
                return 0;
            case 147:
                return 0;
            case 148:
                return 0;
            case 149:
                return 0;
            case 150:
                return 0;
            case 151:
                return encodeByteRange(value, 0, 100);
            case 152:
                return encodeByteRange(value, 0, 100);
            case 153:
                return encodeByteRange(value, 0, 100);
            case 154:
                return encodeByteRange(value, 0, 100);
            case 155:
                return encodeByteRange(value, 0, 1);
            case 156:
                return encodeByteRange(value, 0, 1);
            case 157:
                return encodeByteRange(value, 0, 1);
            case 158:
                return encodeByteRange(value, 0, 6);
            case 159:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(2) - 1);
            case 160:
                return encodeByteRange(value, 0, 1);
            case 161:
                return encodeByteRange(value, 0, 1);
            case 162:
                return 0;
            case 163:
                return 0;
            case 164:
                return 0;
            case 165:
                return 0;
            case 166:
                return 0;
            case 167:
                return 0;
            case 168:
                return 0;
            case 169:
                return 0;
            case 170:
                return 0;
            case 171:
                return 0;
            case 172:
                return 0;
            case 173:
                return 0;
            case 174:
                return 0;
            case 175:
                return 0;
            case 176:
                return 0;
            case 177:
                return 0;
            case 178:
                return 0;
            case 179:
                return 0;
            case 180:
                return 0;
            case 181:
                return 0;
            case 182:
                return 0;
            case 183:
                return 0;
            case 184:
                return 0;
            case 185:
                return 0;
            case 186:
                return 0;
            case 187:
                return 0;
            case 188:
                return 0;
            case 189:
                return 0;
            case 190:
                return 0;
            case 191:
                return 0;
            case 192:
                return 0;
            case 193:
                return 0;
            case 194:
                return 0;
            case 195:
                return 0;
            case 196:
                return 0;
            case 197:
                return 0;
            case 198:
                return 0;
            case 199:
                return 0;
            case 200:
                return 0;
            case 201:
                return 0;
            case 202:
                return 0;
            case 203:
                return 0;
            case 204:
                return 0;
            case 205:
                return 0;
            case 206:
                return 0;
            case 207:
                return 0;
            case 208:
                return 0;
            case 209:
                return 0;
            case 210:
                return 0;
            case 211:
                return 0;
            case 212:
                return 0;
            case 213:
                return 0;
            case 214:
                return 0;
            case 215:
                return 0;
            case 216:
                return 0;
            case 217:
                return 0;
            case 218:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Inverse of decodeMidiValueAlt for the synth-side numbering. Reordered ids apply
     * swapTwoThreeAlt or remapModeC before scaling, so the wire order matches what the decoder
     * expects.
     */
    public static byte encodeMidiValueAlt(int paramId, byte value) {
        switch (paramId) {
            case 0:
                return encodeByteRange(value, 0, 100);
            case 1:
                return encodeByteRange(value, 0, 100);
            case 2:
                return encodeByteRange(value, 0, 100);
            // Value 3 swaps to 2, and 2 × 15.875 + 0.5 = 32.25 gives 32. Decoding 32 gives 2,
            // which swaps back to 3.
            case 3:
                return encodeByteRange(swapTwoThreeAlt(value), 0, 8);
            case 4:
                return encodeByteRange(value, 0, 1);
            case 5:
                return encodeByteRange(value, 0, 100);
            case 6:
                return encodeByteRange(value, 0, 100);
            case 7:
                return encodeByteRange(value, 0, 100);
            case 8:
                return encodeByteRange(value, 0, 100);
            case 9:
                return encodeByteRange(value, 0, 100);
            case 10:
                return encodeByteRange(value, 0, 1);
            case 11:
                return encodeByteRange(value, 0, 2);
            case 12:
                return encodeByteRange(value, 0, 100);
            case 13:
                return encodeByteRange(value, 0, 100);
            case 14:
                return encodeByteRange(value, 0, 100);
            case 15:
                return encodeByteRange(value, 0, 100);
            case 16:
                return encodeByteRange(value, 0, 100);
            case 17:
                return encodeByteRange(value, 0, 1);
            case 18:
                return encodeByteRange(value, 0, 5);
            case 19:
                return encodeByteRange(value, 0, 1);
            case 20:
                return encodeByteRange(value, 0, 100);
            case 21:
                return encodeByteRange(value, 0, 4);
            case 22:
                return encodeByteRange(value, 0, 5);
            case 23:
                return encodeByteRange(value, 0, 1);
            case 24:
                return encodeByteRange(value, 0, 100);
            case 25:
                return encodeByteRange(value, 0, 4);
            // For the -63..63 ranges, value 10 gives 73 × 1.008 + 0.5 = 74.08, which becomes 74.
            // Decoding 74 gives 74/1.008 - 63 = 10.4, which rounds to 10.
            case 26:
                return encodeByteRange(value, -63, 63);
            case 27:
                return encodeByteRange(value, -63, 63);
            case 28:
                return encodeByteRange(value, 0, 2);
            case 29:
                return encodeByteRange(value, -100, 100);
            case 30:
                return encodeByteRange(value, 0, 100);
            // remapModeC reverses the remapModeB step of the decoder. For example, value 6 becomes
            // 3, and (3 + 1) × 18.14 + 0.5 = 73.07 gives 73; decoding 73 gives 3, which remapModeB
            // turns back into 6.
            case 31:
                return encodeByteRange(remapModeC(value), -1, 6);
            case 32:
                return encodeByteRange(value, 0, 1);
            case 33:
                return encodeByteRange(value, -2, 2);
            case 34:
                return encodeByteRange(value, 0, 1);
            case 35:
                return encodeByteRange(value, 0, 100);
            case 36:
                return encodeByteRange(value, 0, 1);
            case 37:
                return encodeByteRange(value, 0, 3);
            // The target ranges that start at 1 (here 1..4, and 1..16 or 1..22 below) subtract the
            // lower bound first. Value 1 encodes to 0.
            case 38:
                return encodeByteRange(value, 1, 4);
            case 39:
                return encodeByteRange(value, 0, 100);
            case 40:
                return encodeByteRange(value, 0, 100);
            case 41:
                return encodeByteRange(value, 0, 1);
            case 42:
                return encodeByteRange(value, 0, 2);
            case 43:
                return encodeByteRange(value, 0, 100);
            case 44:
                return encodeByteRange(value, 0, 1);
            case 45:
                return encodeByteRange(value, 0, 1);
            case 46:
                return encodeByteRange(value, 0, 100);
            case 47:
                return encodeByteRange(value, 0, 6);
            case 48:
                return encodeByteRange(value, 1, 16);
            case 49:
                return encodeByteRange(value, 0, 100);
            case 50:
                return encodeByteRange(value, 0, 1);
            case 51:
                return encodeByteRange(value, 0, 2);
            case 52:
                return encodeByteRange(value, 0, 1);
            case 53:
                return encodeByteRange(value, 0, 100);
            case 54:
                return encodeByteRange(value, 0, 6);
            case 55:
                return encodeByteRange(value, 1, 16);
            case 56:
                return encodeByteRange(value, 0, 100);
            case 57:
                return encodeByteRange(value, 0, 1);
            case 58:
                return encodeByteRange(value, 0, 2);
            case 59:
                return encodeByteRange(value, 0, 1);
            case 60:
                return encodeByteRange(value, 0, 100);
            case 61:
                return encodeByteRange(value, 0, 6);
            case 62:
                return encodeByteRange(value, 1, 16);
            case 63:
                return encodeByteRange(value, 0, 100);
            case 64:
                return encodeByteRange(value, 0, 1);
            case 65:
                return encodeByteRange(value, 0, 2);
            case 66:
                return encodeByteRange(value, 0, 1);
            case 67:
                return encodeByteRange(value, 0, 100);
            case 68:
                return encodeByteRange(value, 0, 100);
            case 69:
                return encodeByteRange(value, 1, 22);
            case 70:
                return encodeByteRange(value, 0, 100);
            case 71:
                return encodeByteRange(value, 0, 1);
            case 72:
                return encodeByteRange(value, 0, 2);
            case 73:
                return encodeByteRange(value, 0, 2);
            case 74:
                return encodeByteRange(value, 0, 100);
            case 75:
                return encodeByteRange(value, 0, 100);
            case 76:
                return encodeByteRange(value, 1, 22);
            case 77:
                return encodeByteRange(value, 0, 100);
            case 78:
                return encodeByteRange(value, 0, 1);
            case 79:
                return encodeByteRange(value, 0, 2);
            case 80:
                return encodeByteRange(value, 0, 2);
            case 81:
                return encodeByteRange(value, 0, 100);
            case 82:
                return encodeByteRange(value, 0, 100);
            case 83:
                return encodeByteRange(value, 1, 22);
            case 84:
                return encodeByteRange(value, 0, 100);
            case 85:
                return encodeByteRange(value, 0, 1);
            case 86:
                return encodeByteRange(value, 0, 2);
            case 87:
                return encodeByteRange(value, 0, 2);
            case 88:
                return encodeByteRange(value, -1, 2);
            case 89:
                return encodeByteRange(value, 0, 1);
            case 90:
                return encodeByteRange(value, 0, 1);
            case 91:
                return encodeByteRange(value, 0, 1);
            case 92:
                return encodeByteRange(value, 0, 1);
            case 93:
                return encodeByteRange(value, 0, 100);
            case 94:
                return encodeByteRange(value, 0, 100);
            case 95:
                return encodeByteRange(value, -1, 2);
            case 96:
                return encodeByteRange(value, 0, 100);
            case 97:
                return encodeByteRange(value, 0, 100);
            case 98:
                return encodeByteRange(swapTwoThreeAlt(value), 0, 8);
            case 99:
                return encodeByteRange(value, 0, 1);
            case 100:
                return encodeByteRange(value, 0, 1);
            case 101:
                return encodeByteRange(value, 0, 100);
            case 102:
                return encodeByteRange(value, 0, 100);
            case 103:
                return encodeByteRange(value, 0, 100);
            case 104:
                return encodeByteRange(value, 0, 100);
            case 105:
                return encodeByteRange(value, 0, 100);
            case 106:
                return encodeByteRange(value, 0, 1);
            case 107:
                return encodeByteRange(value, 0, 2);
            case 108:
                return 0;
            case 109:
                return 0;
            case 110:
                return encodeByteRange(value, 0, 100);
            case 111:
                return encodeByteRange(value, 0, 100);
            case 112:
                return encodeByteRange(value, -100, 100);
            case 113:
                return encodeByteRange(value, 0, 1);
            case 114:
                return encodeByteRange(value, 0, 1);
            case 115:
                return encodeByteRange(value, 0, 100);
            case 116:
                return encodeByteRange(value, 0, 100);
            case 117:
                return encodeByteRange(value, -100, 100);
            case 118:
                return encodeByteRange(value, 0, 1);
            case 119:
                return encodeByteRange(value, 0, 100);
            case 120:
                return encodeByteRange(value, 0, 100);
            case 121:
                return encodeByteRange(value, -100, 100);
            case 122:
                return encodeByteRange(value, 0, 1);
            case 123:
                return encodeByteRange(value, 0, 1);
            case 124:
                return encodeByteRange(value, 0, 100);
            case 125:
                return encodeByteRange(value, 0, 100);
            case 126:
                return encodeByteRange(value, -100, 100);
            case 127:
                return encodeByteRange(value, -100, 100);
            case 128:
                return encodeByteRange(value, 0, 1);
            case 129:
                return 0;
            case 130:
                return 0;
            case 131:
                return encodeByteRange(value, 0, 100);
            case 132:
                return encodeByteRange(value, 0, 100);
            case 133:
                return encodeByteRange(value, 0, 100);
            case 134:
                return encodeByteRange(value, 0, 100);
            case 135:
                return encodeByteRange(value, 0, 1);
            case 136:
                return encodeByteRange(value, 0, 1);
            case 137:
                return encodeByteRange(value, 0, 1);
            case 138:
                return encodeByteRange(value, 0, 6);
            case 139:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(2) - 1);
            case 140:
                return encodeByteRange(value, 0, 1);
            case 141:
                return encodeByteRange(value, 0, 1);
            // Case order inside a switch does not affect matching, so listing 160 and 161 before
            // 151 changes nothing.
            case 160:
                return encodeByteRange(value, 0, 1);
            case 161:
                return encodeByteRange(value, 0, 1);
            case 151:
                return encodeByteRange(value, 0, 100);
            case 152:
                return encodeByteRange(value, 0, 100);
            case 153:
                return encodeByteRange(value, 0, 100);
            case 154:
                return encodeByteRange(value, 0, 100);
            case 155:
                return encodeByteRange(value, 0, 1);
            case 156:
                return encodeByteRange(value, 0, 1);
            case 157:
                return encodeByteRange(value, 0, 1);
            case 158:
                return encodeByteRange(value, 0, 6);
            case 159:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(2) - 1);
            default:
                // Gaps and unused params default to 0.
                return 0;
        }
    }

    /**
     * Inverse of decodeMidiValue for the mixer-side numbering, using the same ranges per id. For
     * ids 90, 91, 101 and 125..127 it returns a fixed 127, and unlisted ids give 0.
     */
    public static byte encodeMidiValue(int paramId, byte value) {
        switch (paramId) {
            case 0:
                return encodeByteRange(value, 0, 3);
            case 1:
                return encodeByteRange(value, 0, 100);
            case 2:
                return encodeByteRange(value, 0, 100);
            case 3:
                return encodeByteRange(value, 0, 100);
            case 4:
                return encodeByteRange(value, 0, 100);
            case 5:
                return encodeByteRange(value, 0, 1);
            case 6:
                return encodeByteRange(value, 0, 1);
            case 7:
                return encodeByteRange(value, 0, 1);
            case 8:
                return encodeByteRange(value, 0, 6);
            // The upper bound depends on the provider's current instance count, as in the decoder,
            // so the same stored type can map to a different 7-bit value after that count changes.
            case 9:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(0) - 1);
            case 10:
                return encodeByteRange(value, 0, 1);
            case 11:
                return encodeByteRange(value, 0, 100);
            case 12:
                return encodeByteRange(value, 0, 100);
            case 13:
                return encodeByteRange(value, 0, 100);
            case 14:
                return encodeByteRange(value, 0, 100);
            case 15:
                return encodeByteRange(value, 0, 1);
            case 16:
                return encodeByteRange(value, 0, 1);
            case 17:
                return encodeByteRange(value, 0, 1);
            case 18:
                return encodeByteRange(value, 0, 6);
            case 19:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(0) - 1);
            case 20:
                return encodeByteRange(value, 0, 1);
            case 21:
                return encodeByteRange(value, 0, 100);
            case 22:
                return encodeByteRange(value, 0, 100);
            case 23:
                return encodeByteRange(value, 0, 100);
            case 24:
                return encodeByteRange(value, 0, 100);
            case 25:
                return encodeByteRange(value, 0, 1);
            case 26:
                return encodeByteRange(value, 0, 1);
            case 27:
                return encodeByteRange(value, 0, 1);
            case 28:
                return encodeByteRange(value, 0, 6);
            case 29:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(0) - 1);
            case 30:
                return encodeByteRange(value, 0, 1);
            case 31:
                return encodeByteRange(value, 0, 100);
            case 32:
                return encodeByteRange(value, 0, 100);
            case 33:
                return encodeByteRange(value, 0, 100);
            case 34:
                return encodeByteRange(value, 0, 100);
            case 35:
                return encodeByteRange(value, 0, 1);
            case 36:
                return encodeByteRange(value, 0, 1);
            case 37:
                return encodeByteRange(value, 0, 1);
            case 38:
                return encodeByteRange(value, 0, 6);
            case 39:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(1) - 1);
            case 40:
                return encodeByteRange(value, 0, 1);
            case 41:
                return encodeByteRange(value, 0, 100);
            case 42:
                return encodeByteRange(value, 0, 100);
            case 43:
                return encodeByteRange(value, 0, 100);
            case 44:
                return encodeByteRange(value, 0, 100);
            case 45:
                return encodeByteRange(value, 0, 1);
            case 46:
                return encodeByteRange(value, 0, 1);
            case 47:
                return encodeByteRange(value, 0, 1);
            case 48:
                return encodeByteRange(value, 0, 6);
            case 49:
                return encodeByteRange(value, 0, EfxProvider.getInstanceCount(1) - 1);
            case 50:
                return encodeByteRange(value, 0, 1);
            case 51:
                return encodeByteRange(value, 0, 1);
            case 52:
                return encodeByteRange(value, 0, 100);
            case 53:
                return encodeByteRange(value, -100, 100);
            case 54:
                return encodeByteRange(value, 0, 1);
            case 55:
                return encodeByteRange(value, 0, 1);
            case 56:
                return encodeByteRange(value, 0, 1);
            case 57:
                return encodeByteRange(value, 0, 1);
            case 58:
                return encodeByteRange(value, 0, 100);
            case 59:
                return encodeByteRange(value, 0, 100);
            case 60:
                return encodeByteRange(value, -100, 100);
            case 61:
                return encodeByteRange(value, 0, 1);
            case 62:
                return encodeByteRange(value, 0, 100);
            case 63:
                return encodeByteRange(value, 0, 100);
            case 64:
                return encodeByteRange(value, -100, 100);
            case 65:
                return encodeByteRange(value, 0, 1);
            case 66:
                return encodeByteRange(value, 0, 1);
            case 67:
                return encodeByteRange(value, 0, 100);
            case 68:
                return encodeByteRange(value, 0, 100);
            case 69:
                return encodeByteRange(value, -100, 100);
            case 70:
                return encodeByteRange(value, -100, 100);
            case 71:
                return encodeByteRange(value, 0, 1);
            case 72:
                return encodeByteRange(value, 0, 1);
            case 73:
                return encodeByteRange(value, 0, 1);
            case 74:
                return encodeByteRange(value, 0, 1);
            case 75:
                return encodeByteRange(value, 0, 1);
            case 76:
                return encodeByteRange(value, 0, 1);
            case 88:
                return encodeByteRange(value, 0, 1);
            case 89:
                return encodeByteRange(value, 0, 1);
            // Song position up and down return a constant 127 rather than scaling the value;
            // decodeMidiValue returns 0 for these ids.
            case 90:
            case 91:
                return 127;
            case 94:
                return encodeByteRange(value, 0, 1);
            case 97:
                return encodeByteRange(value, 0, 1);
            case 98:
                return encodeByteRange(value, 0, 1);
            case 99:
                return encodeByteRange(value, 0, 1);
            case 101:
                return 127;
            // Swing value 62 gives 12 × 5.08 + 0.5 = 61.46, which becomes 61. Decoding 61 gives
            // 61/5.08 + 50 = 62.0, which returns 62.
            case 102:
                return encodeByteRange(value, 50, 75);
            // Steps per bar value 9 gives 8 × 8.47 + 0.5 = 68.2, which becomes 68. Decoding 68
            // gives 9 again.
            case 103:
                return encodeByteRange(value, 1, 16);
            case 104:
                return encodeByteRange(value, 1, 8);
            case 120:
                return encodeByteRange(value, 0, 1);
            case 121:
                return encodeByteRange(value, 0, 100);
            case 122:
                return encodeByteRange(value, 0, 1);
            case 123:
                return encodeByteRange(value, 0, 100);
            case 124:
                return encodeByteRange(value, 0, 1);
            case 125:
            case 126:
            case 127:
                return 127;
            // Track and virtual track volumes 0..100. Value 50 gives 50 × 1.27 + 0.5 = 64, and
            // decoding 64 gives 50.
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
                return encodeByteRange(value, 0, 100);
            // Track and virtual track panoramas use -100..100. The encoder adds 0.5 without a sign
            // check, which is enough here because value - min is never negative for in-range
            // values.
            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
                return encodeByteRange(value, -100, 100);
            default:
                return 0;
        }
    }

    /**
     * Scales a value in [min, max] linearly onto 0..16383, the largest 14-bit value. Value 25 in
     * 0..100 gives 25 × 163.83 + 0.5 = 4096.25, which becomes 4096. max must differ from min, and
     * values outside the range are not clamped.
     */
    public static short encodeShortRange(short value, int min, int max) {
        // The step per unit of the parameter. A wider parameter range gives a smaller step.
        float denom = 16383.0F / (max - min);
        float scaled = (value - min) * denom;
        // Adding 0.5 before the narrowing cast rounds to the nearest integer for non-negative
        // results. In-range input never produces a negative scaled value.
        return (short) (scaled + 0.5F);
    }

    /**
     * Scales a value in [min, max] linearly onto 0..127. The value is first shifted by min, so the
     * range's lower bound always encodes to 0 and its upper bound to 127.
     */
    private static byte encodeByteRange(byte value, int min, int max) {
        // 127 divided by the range width. For example, 0..100 gives 1.27 per unit and -100..100
        // gives 0.635.
        float denom = 127.0F / (max - min);
        float scaled = (value - min) * denom;
        // The cast to byte keeps only the low eight bits of the truncated integer, so a value
        // above max can produce a result above 127 that wraps negative. Callers must pass values
        // within [min, max].
        return (byte) (scaled + 0.5F);
    }

    /**
     * Inverse of encodeShortRange. Clamps a 14-bit value into 0..16383, divides by the per-unit
     * step and adds min. For example, 4096 in 0..100 gives 4096/163.83 = 25.0015, which rounds to
     * 25.
     */
    public static short decodeClampedShort(int value, int min, int max) {
        // The input is clamped before scaling, so out-of-range values decode to min or max instead
        // of overshooting the parameter range.
        if (value > 16383) {
            value = 16383;
        } else if (value < 0) {
            value = 0;
        }
        float scale = 16383.0F / (max - min);
        float decoded = (float) value / scale;
        decoded += min;
        // Rounds half away from zero: positives get +0.5 and negatives get -0.5 before the cast
        // truncates toward zero. A decoded value of exactly 0 is left alone.
        if (decoded > 0.0F) {
            decoded += 0.5F;
        } else if (decoded < 0.0F) {
            decoded -= 0.5F;
        }
        return (short) decoded;
    }

    /**
     * Clamps a 7-bit value into 0..127, scales it onto [min, max] and rounds. For example, cc 64
     * in 0..100 gives 64/1.27 = 50.39, and adding 0.5 gives 50.89, which truncates to 50. A cc of
     * 0 gives min and a cc of 127 gives max.
     */
    private static byte decodeClampedByte(int value, int min, int max) {
        // Values above 127 or below 0 are pulled to the nearest end, so an over-range controller
        // value decodes to max, and a negative one to min.
        if (value > 127) {
            value = 127;
        } else if (value < 0) {
            value = 0;
        }
        // Units of cc per unit of the parameter. Dividing the cc by this gives the offset from
        // min.
        float scale = 127.0F / (max - min);
        float decoded = (float) value / scale;
        decoded += min;
        // Without the sign-dependent half, negative results would round toward zero. For example,
        // -49.6 would become -49 instead of -50.
        if (decoded > 0.0F) {
            decoded += 0.5F;
        } else if (decoded < 0.0F) {
            decoded -= 0.5F;
        }
        // Every range in the decode tables fits within -120..120, so the cast to byte keeps the
        // value.
        return (byte) decoded;
    }

    // Swaps 3<->5 and 4<->6, leaves other values unchanged.
    public static byte remapModeA(byte value) {
        // Because each case maps one member of a pair to the other, applying the function twice
        // returns the input. That is why decodeMidiValueMapped and encodeMidiValueMapped call the
        // same function.
        switch (value) {
            case 3: return 5;
            case 4: return 6;
            case 5: return 3;
            case 6: return 4;
            default: return value;
        }
    }

    // Swaps 2<->3, leaves other values unchanged.
    public static byte swapTwoThree(byte value) {
        // Self-inverse like remapModeA. It is used for the roll parameter (id 9) on both the
        // decode and encode side of the Mapped tables.
        switch (value) {
            case 2: return 3;
            case 3: return 2;
            default: return value;
        }
    }

    // Swaps 2<->3, leaves other values unchanged.
    public static byte swapTwoThreeAlt(byte value) {
        // Same mapping as swapTwoThree. It is used by the Alt tables for the filter type ids 3 and
        // 98 in both directions.
        switch (value) {
            case 2: return 3;
            case 3: return 2;
            default: return value;
        }
    }

    // Maps 2->5, 3->6, 5->3, 6->2; inverse of remapModeC.
    public static byte remapModeB(byte value) {
        // Applied after decoding in decodeMidiValueAlt. The explicit case for 4 returns it
        // unchanged, as the default would, and values -1, 0 and 1 also pass through.
        switch (value) {
            case 2: return 5;
            case 3: return 6;
            case 4: return 4;
            case 5: return 3;
            case 6: return 2;
            default: return value;
        }
    }

    // Maps 2->6, 3->5, 5->2, 6->3; inverse of remapModeB.
    public static byte remapModeC(byte value) {
        // Applied before encoding in encodeMidiValueAlt. Chaining remapModeB and then remapModeC
        // returns the original value for -1..6.
        switch (value) {
            case 2: return 6;
            case 3: return 5;
            case 4: return 4;
            case 5: return 2;
            case 6: return 3;
            default: return value;
        }
    }

    /**
     * Accepts only index 0 and returns -1 for anything else, including negatives.
     */
    public static int zeroIndexOrNone(int index) {
        return index == 0 ? 0 : -1;
    }

    /**
     * Identical in behaviour to zeroIndexOrNone.
     */
    public static int zeroIndexOrNoneAlt(int index) {
        return index == 0 ? 0 : -1;
    }

    /**
     * Returns -1 for every input; the argument is ignored.
     */
    public static int returnNoIndex(int index) {
        return -1;
    }

    /**
     * Identical in behaviour to returnNoIndex.
     */
    public static int returnNoIndexAlt(int index) {
        return -1;
    }

    /**
     * Returns the index unchanged for 0..23, one value per track, and -1 outside that range. It
     * works as a bounds check that matches the 24-entry track arrays.
     */
    public static int identityIndex(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 12;
            case 13:
                return 13;
            case 14:
                return 14;
            case 15:
                return 15;
            case 16:
                return 16;
            case 17:
                return 17;
            case 18:
                return 18;
            case 19:
                return 19;
            case 20:
                return 20;
            case 21:
                return 21;
            case 22:
                return 22;
            case 23:
                return 23;
            default:
                return -1;
        }
    }

    /**
     * Turns a group index and an FX slot into an id. Group 0 is Param1, 1 is Param2, 2 is Bypass,
     * 3 is Param3 and 4 is Param4. For example, (2, 1) gives fxBypassIds[1] = 20, which
     * decodeMidiValue treats as 0..1. Slot must be 0..2, or the array access throws.
     */
    public static int getFxParamId(int groupIndex, int slot) {
        // A default listed first still applies only when no case matches, so group indexes outside
        // 0..4 return -1 without touching any array.
        switch (groupIndex) {
            default: return -1;
            case 0: return fxParam1Ids[slot];
            case 1: return fxParam2Ids[slot];
            case 2: return fxBypassIds[slot];
            case 3: return fxParam3Ids[slot];
            case 4: return fxParam4Ids[slot];
        }
    }

    /**
     * Control ids for the same FX slot: 0 is Sync, 1 is Envelope Follower, 2 is LFO on, 3 is LFO
     * waveform and 4 is LFO invert. For example, (4, 2) gives 73, which decodes as 0..1.
     */
    public static int getFxControlId(int groupIndex, int slot) {
        switch (groupIndex) {
            default: return -1;
            case 0: return fxSyncIds[slot];
            case 1: return fxEnvFollowerIds[slot];
            case 2: return fxLfoOnIds[slot];
            case 3: return fxLfoWaveIds[slot];
            case 4: return fxLfoInvertIds[slot];
        }
    }

    /**
     * Same group order as getFxParamId but over the INS FX1 arrays. For example, (0, 0) gives 131.
     */
    public static int getInsFx1ParamId(int groupIndex, int slot) {
        switch (groupIndex) {
            default: return -1;
            case 0: return insFx1Param1Ids[slot];
            case 1: return insFx1Param2Ids[slot];
            case 2: return insFx1BypassIds[slot];
            case 3: return insFx1Param3Ids[slot];
            case 4: return insFx1Param4Ids[slot];
        }
    }

    /**
     * Same control order as getFxControlId over the INS FX1 arrays. For example, (4, 0) gives 141.
     */
    public static int getInsFx1ControlId(int groupIndex, int slot) {
        switch (groupIndex) {
            default: return -1;
            case 0: return insFx1SyncIds[slot];
            case 1: return insFx1EnvFollowerIds[slot];
            case 2: return insFx1LfoOnIds[slot];
            case 3: return insFx1LfoWaveIds[slot];
            case 4: return insFx1LfoInvertIds[slot];
        }
    }

    /**
     * Same group order over the INS FX2 arrays. Slot must be 0..2.
     */
    public static int getInsFx2ParamId(int groupIndex, int slot) {
        switch (groupIndex) {
            default: return -1;
            case 0: return insFx2Param1Ids[slot];
            case 1: return insFx2Param2Ids[slot];
            case 2: return insFx2BypassIds[slot];
            case 3: return insFx2Param3Ids[slot];
            case 4: return insFx2Param4Ids[slot];
        }
    }

    /**
     * Same control order over the INS FX2 arrays. Slot must be 0..2.
     */
    public static int getInsFx2ControlId(int groupIndex, int slot) {
        switch (groupIndex) {
            default: return -1;
            case 0: return insFx2SyncIds[slot];
            case 1: return insFx2EnvFollowerIds[slot];
            case 2: return insFx2LfoOnIds[slot];
            case 3: return insFx2LfoWaveIds[slot];
            case 4: return insFx2LfoInvertIds[slot];
        }
    }

    /**
     * Same group order over the two-entry SUM FX arrays, so slot must be 0 or 1. For example, (0,
     * 1) gives 41.
     */
    public static int getSumFxParamId(int groupIndex, int slot) {
        switch (groupIndex) {
            default: return -1;
            case 0: return sumFxParam1Ids[slot];
            case 1: return sumFxParam2Ids[slot];
            case 2: return sumFxBypassIds[slot];
            case 3: return sumFxParam3Ids[slot];
            case 4: return sumFxParam4Ids[slot];
        }
    }

    /**
     * Same control order over the SUM FX arrays. For example, (4, 1) gives 75.
     */
    public static int getSumFxControlId(int groupIndex, int slot) {
        switch (groupIndex) {
            default: return -1;
            case 0: return sumFxSyncIds[slot];
            case 1: return sumFxEnvFollowerIds[slot];
            case 2: return sumFxLfoOnIds[slot];
            case 3: return sumFxLfoWaveIds[slot];
            case 4: return sumFxLfoInvertIds[slot];
        }
    }

    /**
     * Type 2 selects the panorama ids and type 27 selects the volume ids; any other type returns
     * -1. For example, (27, 0) gives 141 and (2, 23) gives 204. trackIndex must be 0..23.
     */
    public static int getTrackId(int trackType, int trackIndex) {
        switch (trackType) {
            default: return -1;
            case 2: return trackPanoramaIds[trackIndex];
            case 27: return trackVolumeIds[trackIndex];
        }
    }

    /**
     * Type 1 selects virtual track volume and type 2 selects virtual track panorama, with index
     * 0..11. For example, (1, 11) gives 176 and (2, 0) gives 205.
     */
    public static int getVirtualTrackId(int vtType, int vtIndex) {
        switch (vtType) {
            default: return -1;
            case 1: return virtualTrackVolumeIds[vtIndex];
            case 2: return virtualTrackPanoramaIds[vtIndex];
        }
    }

    /**
     * Fixed lookup from a position to a number, returning -1 for positions outside 0..61. Several
     * results, such as 111 and 112, coincide with ids in the synth map.
     */
    public static int mapIndexToCc(int index) {
        switch (index) {
            case 0: return 94;
            case 1: return 111;
            case 2: return 112;
            case 3: return 88;
            case 4: return 46;
            case 5: return 49;
            case 6: return 53;
            case 7: return 56;
            case 8: return 60;
            case 9: return 63;
            case 10: return 67;
            case 11: return 68;
            case 12: return 70;
            case 13: return 74;
            case 14: return 75;
            case 15: return 77;
            case 16: return 13;
            case 17: return 14;
            case 18: return 15;
            case 19: return 16;
            case 20: return 12;
            case 21: return 6;
            case 22: return 7;
            case 23: return 8;
            case 24: return 9;
            case 25: return 5;
            case 26: return 20;
            case 27: return 24;
            case 28: return 26;
            case 29: return 27;
            case 30: return 29;
            case 31: return 30;
            case 32: return 1;
            case 33: return 2;
            case 34: return 39;
            case 35: return 40;
            case 36: return 43;
            case 37: return 35;
            case 38: return 81;
            case 39: return 82;
            case 40: return 84;
            // Position 41 returns -999, a value distinct from the -1 used for out-of-range
            // positions.
            case 41: return -999;
            case 42: return 115;
            case 43: return 116;
            case 44: return 117;
            case 45: return 119;
            case 46: return 120;
            case 47: return 121;
            case 48: return 124;
            case 49: return 125;
            case 50: return 126;
            case 51: return 127;
            case 52: return 93;
            case 53: return 102;
            case 54: return 103;
            case 55: return 104;
            case 56: return 105;
            case 57: return 101;
            case 58: return 96;
            case 59: return 97;
            case 60: return 0;
            case 61: return 110;
            default: return -1;
        }
    }

    /**
     * Fixed lookup in the same style. Positions 56, 63 and 64 have no case and return -1, like
     * positions past 65.
     */
    public static int mapIndexToSwitchCc(int index) {
        switch (index) {
            case 0: return 89;
            case 1: return 47;
            case 2: return 52;
            case 3: return 51;
            case 4: return 48;
            case 5: return 50;
            case 6: return 54;
            case 7: return 59;
            case 8: return 58;
            case 9: return 55;
            case 10: return 57;
            case 11: return 61;
            case 12: return 66;
            case 13: return 65;
            case 14: return 62;
            case 15: return 64;
            case 16: return 73;
            case 17: return 72;
            case 18: return 71;
            case 19: return 69;
            case 20: return 80;
            case 21: return 79;
            case 22: return 78;
            case 23: return 76;
            case 24: return 17;
            case 25: return 11;
            case 26: return 18;
            case 27: return 19;
            case 28: return 21;
            case 29: return 22;
            case 30: return 23;
            case 31: return 25;
            case 32: return 28;
            case 33: return 31;
            case 34: return 32;
            case 35: return 3;
            case 36: return 41;
            case 37: return 45;
            case 38: return 42;
            case 39: return 34;
            case 40: return 37;
            case 41: return 38;
            case 42: return 36;
            case 43: return 33;
            case 44: return 4;
            case 45: return 10;
            case 46: return 87;
            case 47: return 86;
            case 48: return 85;
            case 49: return 83;
            case 50: return 44;
            case 51: return 113;
            case 52: return 118;
            case 53: return 122;
            case 54: return 114;
            case 55: return 123;
            case 57: return 95;
            case 58: return 98;
            case 59: return 99;
            case 60: return 100;
            case 61: return 107;
            case 62: return 106;
            // Position 65 returns 128, which is above 127 unlike most other results.
            case 65: return 128;
            default: return -1;
        }
    }

    /**
     * Eight-entry lookup for positions 0..7; any other position gives -1.
     */
    public static int mapIndexToFxCc(int index) {
        switch (index) {
            case 0: return 54;
            case 1: return 55;
            case 2: return 56;
            case 3: return 61;
            case 4: return 65;
            case 5: return 57;
            case 6: return 66;
            case 7: return 76;
            default: return -1;
        }
    }

    /**
     * Twelve-entry lookup for positions 0..11; any other position gives -1.
     */
    public static int mapIndexToDrumCc(int index) {
        switch (index) {
            case 0: return 53;
            case 1: return 52;
            case 2: return 58;
            case 3: return 59;
            case 4: return 60;
            case 5: return 62;
            case 6: return 63;
            case 7: return 64;
            case 8: return 67;
            case 9: return 68;
            case 10: return 69;
            case 11: return 70;
            default: return -1;
        }
    }

    /**
     * Lookup for positions 0..32. Position 14 has no case and returns -1.
     */
    public static int mapIndexToParamCc(int index) {
        switch (index) {
            case 0: return 7;
            case 1: return 4;
            case 2: return 112;
            case 3: return 5;
            case 4: return 6;
            case 5: return 8;
            case 6: return 12;
            case 7: return 21;
            case 8: return 24;
            case 9: return 25;
            case 10: return 3;
            case 11: return 1;
            case 12: return 2;
            case 13: return 23;
            case 15: return 9;
            case 16: return 22;
            case 17: return 115;
            case 18: return 116;
            case 19: return 117;
            case 20: return 119;
            case 21: return 120;
            case 22: return 121;
            case 23: return 124;
            case 24: return 125;
            case 25: return 126;
            case 26: return 127;
            case 27: return 111;
            case 28: return 17;
            case 29: return 15;
            case 30: return 18;
            case 31: return 31;
            case 32: return 32;
            default: return -1;
        }
    }

    /**
     * Fourteen-entry lookup for positions 0..13; any other position gives -1.
     */
    public static int mapIndexToModCc(int index) {
        switch (index) {
            case 0: return 11;
            case 1: return 26;
            case 2: return 113;
            case 3: return 118;
            case 4: return 122;
            case 5: return 114;
            case 6: return 123;
            case 7: return 10;
            case 8: return 19;
            case 9: return 16;
            case 10: return 20;
            case 11: return 30;
            case 12: return 33;
            case 13: return 128;
            default: return -1;
        }
    }

    /**
     * Rebuilds sampleParamMap from scratch. The second argument of each addEntry matches the id
     * numbering of decodeMidiValueMapped, for example 8 for pitch at -120..120 and 31 for panorama
     * at -100..100.
     */
    public static void populateSampleMap(boolean sceneMode) {
        // Clearing first keeps a repeated call from adding every entry twice.
        sampleParamMap.clearAll();
        sampleParamMap.addEntry(1, 0, "Modulation Wheel");
        sampleParamMap.addEntry(71, 4, "Sample - Level");
        // Entries use either a fixed first argument or -1; -1 appears for every channel EQ and INS
        // FX entry.
        sampleParamMap.addEntry(-1, 31, "Sample - Panorama");
        sampleParamMap.addEntry(37, 7, "Sample - Accent Amount");
        sampleParamMap.addEntry(73, 5, "Sample - Start");
        sampleParamMap.addEntry(36, 6, "Sample - Length");
        sampleParamMap.addEntry(79, 8, "Sample - Pitch");
        sampleParamMap.addEntry(-1, 32, "Sample - Speed");
        sampleParamMap.addEntry(-1, 33, "Sample - Pitch/Speed Independent");
        sampleParamMap.addEntry(72, 9, "Sample - Roll");
        sampleParamMap.addEntry(75, 10, "Sample - Roll-Internal Accent ON/OFF");
        sampleParamMap.addEntry(56, 11, "Sample - Normalize ON/OFF");
        sampleParamMap.addEntry(107, 12, "Sample - Reverse ON/OFF");
        sampleParamMap.addEntry(54, 13, "Sample - Fill-in Mode");
        sampleParamMap.addEntry(55, 14, "Sample - Fill-in Hold ON/OFF");
        sampleParamMap.addEntry(74, 1, "Filter - Cutoff Frequency");
        sampleParamMap.addEntry(42, 2, "Filter - Resonance");
        sampleParamMap.addEntry(44, 3, "Filter - Type");
        sampleParamMap.addEntry(28, 21, "Mod Env - Target");
        sampleParamMap.addEntry(29, 22, "Mod Env - Depth");
        sampleParamMap.addEntry(108, 23, "Mod Env - Reverse ON/OFF");
        sampleParamMap.addEntry(109, 24, "Mod Env - Type");
        sampleParamMap.addEntry(19, 15, "LFO - Rate");
        sampleParamMap.addEntry(20, 16, "LFO - Waveform");
        sampleParamMap.addEntry(21, 17, "LFO - Target");
        sampleParamMap.addEntry(22, 18, "LFO - Depth");
        sampleParamMap.addEntry(81, 19, "LFO - Sync ON/OFF");
        sampleParamMap.addEntry(82, 20, "LFO - Keyboard Sync ON/OFF");
        sampleParamMap.addEntry(-1, 30, "LFO - Invert ON/OFF");
        sampleParamMap.addEntry(10, 27, "Shuffle ON/OFF");
        // Ids 25 and 26 are FX send and FX input. The Mapped tables scale them as -1..2 and 0..1.
        sampleParamMap.addEntry(118, 25, "Channel: FX Send");
        sampleParamMap.addEntry(119, 26, "Channel: FX Input");
        sampleParamMap.addEntry(11, 28, "Channel: Solo ON/OFF");
        sampleParamMap.addEntry(12, 29, "Channel: Mute ON/OFF");
        sampleParamMap.addEntry(113, 111, "Channel: Volume");
        sampleParamMap.addEntry(114, 112, "Channel: Panorama");
        sampleParamMap.addEntry(-1, 113, "Channel: Low EQ - ON/OFF");
        sampleParamMap.addEntry(-1, 114, "Channel: Low EQ - Shelf/Peak");
        sampleParamMap.addEntry(-1, 115, "Channel: Low EQ - Frequency");
        sampleParamMap.addEntry(-1, 116, "Channel: Low EQ - Q");
        sampleParamMap.addEntry(-1, 117, "Channel: Low EQ - Gain");
        sampleParamMap.addEntry(-1, 118, "Channel: Mid EQ - ON/OFF");
        sampleParamMap.addEntry(-1, 119, "Channel: Mid EQ - Frequency");
        sampleParamMap.addEntry(-1, 120, "Channel: Mid EQ - Q");
        sampleParamMap.addEntry(-1, 121, "Channel: Mid EQ - Gain");
        sampleParamMap.addEntry(-1, 122, "Channel: High EQ - ON/OFF");
        sampleParamMap.addEntry(-1, 123, "Channel: High EQ - Shelf/Peak");
        sampleParamMap.addEntry(-1, 124, "Channel: High EQ - Frequency");
        sampleParamMap.addEntry(-1, 125, "Channel: High EQ - Q");
        sampleParamMap.addEntry(-1, 126, "Channel: High EQ - Gain");
        sampleParamMap.addEntry(-1, 128, "Channel: EQ - Bypass ON/OFF");
        sampleParamMap.addEntry(-1, 127, "Channel: EQ - Out");
        // These INS FX ids are the slot 0 values of the insFx1 arrays (131..141) and 151..161 for
        // the second unit. The Alt and Mapped tables decode them identically.
        sampleParamMap.addEntry(-1, 131, "Channel: INS FX1 - Param1");
        sampleParamMap.addEntry(-1, 132, "Channel: INS FX1 - Param2");
        sampleParamMap.addEntry(-1, 133, "Channel: INS FX1 - Param3");
        sampleParamMap.addEntry(-1, 134, "Channel: INS FX1 - Param4");
        sampleParamMap.addEntry(-1, 137, "Channel: INS FX1 - LFO ON/OFF");
        sampleParamMap.addEntry(-1, 138, "Channel: INS FX1 - LFO Waveform");
        sampleParamMap.addEntry(-1, 141, "Channel: INS FX1 - LFO Invert ON/OFF");
        sampleParamMap.addEntry(-1, 136, "Channel: INS FX1 - Envelope Follower ON/OFF");
        sampleParamMap.addEntry(-1, 135, "Channel: INS FX1 - Sync ON/OFF");
        sampleParamMap.addEntry(-1, 139, "Channel: INS FX1 - Type");
        sampleParamMap.addEntry(-1, 140, "Channel: INS FX1 - Bypass ON/OFF");
        sampleParamMap.addEntry(-1, 151, "Channel: INS FX2 - Param1");
        sampleParamMap.addEntry(-1, 152, "Channel: INS FX2 - Param2");
        sampleParamMap.addEntry(-1, 153, "Channel: INS FX2 - Param3");
        sampleParamMap.addEntry(-1, 154, "Channel: INS FX2 - Param4");
        sampleParamMap.addEntry(-1, 157, "Channel: INS FX2 - LFO ON/OFF");
        sampleParamMap.addEntry(-1, 158, "Channel: INS FX2 - LFO Waveform");
        sampleParamMap.addEntry(-1, 161, "Channel: INS FX2 - LFO Invert ON/OFF");
        sampleParamMap.addEntry(-1, 156, "Channel: INS FX2 - Envelope Follower ON/OFF");
        sampleParamMap.addEntry(-1, 155, "Channel: INS FX2 - Sync ON/OFF");
        sampleParamMap.addEntry(-1, 159, "Channel: INS FX2 - Type");
        sampleParamMap.addEntry(-1, 160, "Channel: INS FX2 - Bypass ON/OFF");
        // Only with sceneMode set are the two pattern slot entries added, with ids 201 and 202.
        // The Mapped tables return 0 for both ids.
        if (sceneMode) {
            sampleParamMap.addEntry(-1, 201, "Track Pattern Set: Pattern Slots A-01..D-16");
            sampleParamMap.addEntry(-1, 202, "Track Pattern Set: Pattern Slots A-01..D-16");
        }
        // compact is called after the last addEntry, so any later entries would come after the
        // compacted ones.
        sampleParamMap.compact();
    }

    /**
     * Rebuilds synthParamMap. Its second arguments follow the decodeMidiValueAlt numbering, for
     * example 31 for OSC Mod Type with the remapModeB reordering, and 110 for Sustain Pedal at
     * 0..100.
     */
    public static void populateSynthMap(boolean sceneMode) {
        synthParamMap.clearAll();
        synthParamMap.addEntry(1, 0, "Modulation Wheel");
        synthParamMap.addEntry(64, 110, "Sustain Pedal");
        synthParamMap.addEntry(19, 46, "LFO\u200a1 - Rate");
        synthParamMap.addEntry(20, 47, "LFO\u200a1 - Waveform");
        synthParamMap.addEntry(21, 48, "LFO\u200a1 - Target");
        synthParamMap.addEntry(22, 49, "LFO\u200a1 - Depth");
        synthParamMap.addEntry(81, 50, "LFO\u200a1 - Sync ON/OFF");
        synthParamMap.addEntry(82, 51, "LFO\u200a1 - Keyboard Sync/Env");
        synthParamMap.addEntry(84, 52, "LFO\u200a1 - Invert ON/OFF");
        synthParamMap.addEntry(23, 53, "LFO\u200a2 - Rate");
        synthParamMap.addEntry(85, 54, "LFO\u200a2 - Waveform");
        synthParamMap.addEntry(24, 55, "LFO\u200a2 - Target");
        synthParamMap.addEntry(25, 56, "LFO\u200a2 - Depth");
        synthParamMap.addEntry(86, 57, "LFO\u200a2 - Sync ON/OFF");
        synthParamMap.addEntry(87, 58, "LFO\u200a2 - Keyboard Sync/Env");
        synthParamMap.addEntry(89, 59, "LFO\u200a2 - Invert ON/OFF");
        synthParamMap.addEntry(45, 60, "LFO\u200a3 - Rate");
        synthParamMap.addEntry(48, 61, "LFO\u200a3 - Waveform");
        synthParamMap.addEntry(49, 62, "LFO\u200a3 - Target");
        synthParamMap.addEntry(51, 63, "LFO\u200a3 - Depth");
        synthParamMap.addEntry(53, 64, "LFO\u200a3 - Sync ON/OFF");
        synthParamMap.addEntry(57, 65, "LFO\u200a3 - Keyboard Sync/Env");
        synthParamMap.addEntry(58, 66, "LFO\u200a3 - Invert ON/OFF");
        synthParamMap.addEntry(26, 67, "Mod Env\u200a1 - Attack");
        synthParamMap.addEntry(104, 73, "Mod Env\u200a1 - Attack Type");
        synthParamMap.addEntry(27, 68, "Mod Env\u200a1 - Decay");
        synthParamMap.addEntry(28, 69, "Mod Env\u200a1 - Target");
        synthParamMap.addEntry(29, 70, "Mod Env\u200a1 - Depth");
        synthParamMap.addEntry(108, 71, "Mod Env\u200a1 - Invert ON/OFF");
        synthParamMap.addEntry(109, 72, "Mod Env\u200a1 - AD/ADRepeat/AHD");
        synthParamMap.addEntry(60, 74, "Mod Env\u200a2 - Attack");
        synthParamMap.addEntry(61, 80, "Mod Env\u200a2 - Attack Type");
        synthParamMap.addEntry(77, 75, "Mod Env\u200a2 - Decay");
        synthParamMap.addEntry(66, 76, "Mod Env\u200a2 - Target");
        synthParamMap.addEntry(67, 77, "Mod Env\u200a2 - Depth");
        synthParamMap.addEntry(68, 78, "Mod Env\u200a2 - Invert ON/OFF");
        synthParamMap.addEntry(69, 79, "Mod Env\u200a2 - AD/ADRepeat/AHD");
        synthParamMap.addEntry(90, 81, "Mod Env\u200a3 - Attack");
        synthParamMap.addEntry(91, 87, "Mod Env\u200a3 - Attack Type");
        synthParamMap.addEntry(92, 82, "Mod Env\u200a3 - Decay");
        synthParamMap.addEntry(93, 83, "Mod Env\u200a3 - Target");
        synthParamMap.addEntry(94, 84, "Mod Env\u200a3 - Depth");
        synthParamMap.addEntry(95, 85, "Mod Env\u200a3 - Invert ON/OFF");
        synthParamMap.addEntry(117, 86, "Mod Env\u200a3 - AD/ADRepeat/AHD");
        synthParamMap.addEntry(30, 18, "OSC\u200a1 - Waveform");
        synthParamMap.addEntry(35, 19, "OSC\u200a1 - Sync/FM ON/OFF");
        synthParamMap.addEntry(79, 20, "OSC\u200a1 - Shape");
        synthParamMap.addEntry(115, 21, "OSC\u200a1 - FM Type");
        synthParamMap.addEntry(31, 22, "OSC\u200a2 - Waveform");
        synthParamMap.addEntry(103, 23, "OSC\u200a2 - Sync/FM ON/OFF");
        synthParamMap.addEntry(102, 24, "OSC\u200a2 - Shape");
        synthParamMap.addEntry(116, 25, "OSC\u200a2 - FM Type");
        synthParamMap.addEntry(78, 26, "OSC\u200a2 - Tune1");
        synthParamMap.addEntry(33, 27, "OSC\u200a2 - Tune2");
        synthParamMap.addEntry(34, 28, "OSC\u200a2 - Tune Mode");
        synthParamMap.addEntry(8, 29, "OSC Mod - OSC Mix 1/2");
        synthParamMap.addEntry(70, 30, "OSC Mod - Depth");
        synthParamMap.addEntry(105, 31, "OSC Mod - Type");
        synthParamMap.addEntry(106, 32, "OSC Mod - Noise ON/OFF");
        synthParamMap.addEntry(17, 33, "OSC Mod - Octave Shift");
        synthParamMap.addEntry(74, 1, "Filter\u200a1 - Cutoff Frequency");
        synthParamMap.addEntry(42, 2, "Filter\u200a1 - Resonance");
        synthParamMap.addEntry(44, 3, "Filter\u200a1 - Type");
        synthParamMap.addEntry(46, 4, "Filter\u200a1 - Keyboard Tracking ON/OFF");
        synthParamMap.addEntry(59, 6, "Filter\u200a1 Env - Attack");
        synthParamMap.addEntry(63, 11, "Filter\u200a1 Env - Attack Type");
        synthParamMap.addEntry(39, 7, "Filter\u200a1 Env - Decay");
        synthParamMap.addEntry(40, 8, "Filter\u200a1 Env - Sustain");
        synthParamMap.addEntry(41, 9, "Filter\u200a1 Env - Release");
        synthParamMap.addEntry(43, 5, "Filter\u200a1 Env - Depth");
        synthParamMap.addEntry(62, 10, "Filter\u200a1 Env - Invert ON/OFF");
        // All twelve filter 2 entries use -1 as the first argument, while filter 1 has fixed first
        // arguments.
        synthParamMap.addEntry(-1, 96, "Filter\u200a2 - Cutoff Frequency");
        synthParamMap.addEntry(-1, 97, "Filter\u200a2 - Resonance");
        synthParamMap.addEntry(-1, 98, "Filter\u200a2 - Type");
        synthParamMap.addEntry(-1, 99, "Filter\u200a2 - Keyboard Tracking ON/OFF");
        synthParamMap.addEntry(-1, 100, "Filter\u200a2 - Routing Serial/Parallel");
        synthParamMap.addEntry(-1, 102, "Filter\u200a2 Env - Attack");
        synthParamMap.addEntry(-1, 107, "Filter\u200a2 Env - Attack Type");
        synthParamMap.addEntry(-1, 103, "Filter\u200a2 Env - Decay");
        synthParamMap.addEntry(-1, 104, "Filter\u200a2 Env - Sustain");
        synthParamMap.addEntry(-1, 105, "Filter\u200a2 Env - Release");
        synthParamMap.addEntry(-1, 101, "Filter\u200a2 Env - Depth");
        synthParamMap.addEntry(-1, 106, "Filter\u200a2 Env - Invert ON/OFF");
        synthParamMap.addEntry(56, 41, "Vibrato - ON/OFF");
        synthParamMap.addEntry(54, 39, "Vibrato - Rate");
        synthParamMap.addEntry(55, 40, "Vibrato - Depth");
        synthParamMap.addEntry(83, 93, "Unison - Detune");
        synthParamMap.addEntry(80, 94, "Unison - Spread");
        synthParamMap.addEntry(88, 95, "Unison - Number of Voices");
        synthParamMap.addEntry(15, 44, "Mono ON/OFF");
        synthParamMap.addEntry(65, 42, "Glide - Mode");
        synthParamMap.addEntry(5, 43, "Glide - Rate");
        synthParamMap.addEntry(112, 45, "Chord Memory");
        synthParamMap.addEntry(47, 34, "Arpeggio - ON/OFF");
        synthParamMap.addEntry(50, 35, "Arpeggio - Rate");
        synthParamMap.addEntry(52, 36, "Arpeggio - Sync ON/OFF");
        synthParamMap.addEntry(110, 37, "Arpeggio - Mode");
        synthParamMap.addEntry(111, 38, "Arpeggio - Octaves");
        synthParamMap.addEntry(73, 13, "Amp Env - Attack");
        synthParamMap.addEntry(107, 17, "Amp Env - Attack Type");
        synthParamMap.addEntry(36, 14, "Amp Env - Decay");
        synthParamMap.addEntry(37, 15, "Amp Env - Sustain");
        synthParamMap.addEntry(72, 16, "Amp Env - Release");
        synthParamMap.addEntry(71, 12, "Amp Env - Level");
        synthParamMap.addEntry(10, 90, "Shuffle ON/OFF");
        synthParamMap.addEntry(118, 88, "Channel: FX Send");
        synthParamMap.addEntry(119, 89, "Channel: FX Input");
        synthParamMap.addEntry(11, 91, "Channel: Solo ON/OFF");
        synthParamMap.addEntry(12, 92, "Channel: Mute ON/OFF");
        synthParamMap.addEntry(113, 111, "Channel: Volume");
        synthParamMap.addEntry(114, 112, "Channel: Panorama");
        synthParamMap.addEntry(-1, 113, "Channel: Low EQ - ON/OFF");
        synthParamMap.addEntry(-1, 114, "Channel: Low EQ - Shelf/Peak");
        synthParamMap.addEntry(-1, 115, "Channel: Low EQ - Frequency");
        synthParamMap.addEntry(-1, 116, "Channel: Low EQ - Q");
        synthParamMap.addEntry(-1, 117, "Channel: Low EQ - Gain");
        synthParamMap.addEntry(-1, 118, "Channel: Mid EQ - ON/OFF");
        synthParamMap.addEntry(-1, 119, "Channel: Mid EQ - Frequency");
        synthParamMap.addEntry(-1, 120, "Channel: Mid EQ - Q");
        synthParamMap.addEntry(-1, 121, "Channel: Mid EQ - Gain");
        synthParamMap.addEntry(-1, 122, "Channel: High EQ - ON/OFF");
        synthParamMap.addEntry(-1, 123, "Channel: High EQ - Shelf/Peak");
        synthParamMap.addEntry(-1, 124, "Channel: High EQ - Frequency");
        synthParamMap.addEntry(-1, 125, "Channel: High EQ - Q");
        synthParamMap.addEntry(-1, 126, "Channel: High EQ - Gain");
        synthParamMap.addEntry(-1, 128, "Channel: EQ - Bypass ON/OFF");
        synthParamMap.addEntry(-1, 127, "Channel: EQ - Out");
        synthParamMap.addEntry(-1, 131, "Channel: INS FX1 - Param1");
        synthParamMap.addEntry(-1, 132, "Channel: INS FX1 - Param2");
        synthParamMap.addEntry(-1, 133, "Channel: INS FX1 - Param3");
        synthParamMap.addEntry(-1, 134, "Channel: INS FX1 - Param4");
        synthParamMap.addEntry(-1, 137, "Channel: INS FX1 - LFO ON/OFF");
        synthParamMap.addEntry(-1, 138, "Channel: INS FX1 - LFO Waveform");
        synthParamMap.addEntry(-1, 141, "Channel: INS FX1 - LFO Invert ON/OFF");
        synthParamMap.addEntry(-1, 136, "Channel: INS FX1 - Envelope Follower ON/OFF");
        synthParamMap.addEntry(-1, 135, "Channel: INS FX1 - Sync ON/OFF");
        synthParamMap.addEntry(-1, 139, "Channel: INS FX1 - Type");
        synthParamMap.addEntry(-1, 140, "Channel: INS FX1 - Bypass ON/OFF");
        synthParamMap.addEntry(-1, 151, "Channel: INS FX2 - Param1");
        synthParamMap.addEntry(-1, 152, "Channel: INS FX2 - Param2");
        synthParamMap.addEntry(-1, 153, "Channel: INS FX2 - Param3");
        synthParamMap.addEntry(-1, 154, "Channel: INS FX2 - Param4");
        synthParamMap.addEntry(-1, 157, "Channel: INS FX2 - LFO ON/OFF");
        synthParamMap.addEntry(-1, 158, "Channel: INS FX2 - LFO Waveform");
        synthParamMap.addEntry(-1, 161, "Channel: INS FX2 - LFO Invert ON/OFF");
        synthParamMap.addEntry(-1, 156, "Channel: INS FX2 - Envelope Follower ON/OFF");
        synthParamMap.addEntry(-1, 155, "Channel: INS FX2 - Sync ON/OFF");
        synthParamMap.addEntry(-1, 159, "Channel: INS FX2 - Type");
        synthParamMap.addEntry(-1, 160, "Channel: INS FX2 - Bypass ON/OFF");
        // Adds the same pair of scene pattern slot entries as the sample map, under the same flag
        // name.
        if (sceneMode) {
            synthParamMap.addEntry(-1, 201, "Track Pattern Set: Pattern Slots A-01..D-16");
            synthParamMap.addEntry(-1, 202, "Track Pattern Set: Pattern Slots A-01..D-16");
        }
        synthParamMap.compact();
    }

    /**
     * Rebuilds mixerParamMap using the decodeMidiValue numbering. Every entry uses -1 as the first
     * argument, and which entries appear depends on the seven flags, so the same id can be present
     * or absent between calls.
     */
    public static void populateMixerMap(boolean sampleMode, boolean synthMode, boolean patternSets, boolean sceneSet, boolean stutterMode, boolean sequencerLoop, boolean syncedEq) {
        mixerParamMap.clearAll();
        // Multi-Mute (99) is added before the FX entries; the addEntry order, not the id order,
        // decides the sequence.
        mixerParamMap.addEntry(-1, 99, "Multi-Mute ON/OFF");
        mixerParamMap.addEntry(-1, 0, "FX Chain");
        mixerParamMap.addEntry(-1, 1, "FX1 - Param1");
        mixerParamMap.addEntry(-1, 2, "FX1 - Param2");
        mixerParamMap.addEntry(-1, 3, "FX1 - Param3");
        mixerParamMap.addEntry(-1, 4, "FX1 - Param4");
        mixerParamMap.addEntry(-1, 7, "FX1 - LFO ON/OFF");
        mixerParamMap.addEntry(-1, 8, "FX1 - LFO Waveform");
        mixerParamMap.addEntry(-1, 71, "FX1 - LFO Invert ON/OFF");
        mixerParamMap.addEntry(-1, 6, "FX1 - Envelope Follower ON/OFF");
        mixerParamMap.addEntry(-1, 5, "FX1 - Sync ON/OFF");
        mixerParamMap.addEntry(-1, 9, "FX1 - Type");
        mixerParamMap.addEntry(-1, 10, "FX1 - Bypass ON/OFF");
        mixerParamMap.addEntry(-1, 11, "FX2 - Param1");
        mixerParamMap.addEntry(-1, 12, "FX2 - Param2");
        mixerParamMap.addEntry(-1, 13, "FX2 - Param3");
        mixerParamMap.addEntry(-1, 14, "FX2 - Param4");
        mixerParamMap.addEntry(-1, 17, "FX2 - LFO ON/OFF");
        mixerParamMap.addEntry(-1, 18, "FX2 - LFO Waveform");
        mixerParamMap.addEntry(-1, 72, "FX2 - LFO Invert ON/OFF");
        mixerParamMap.addEntry(-1, 16, "FX2 - Envelope Follower ON/OFF");
        mixerParamMap.addEntry(-1, 15, "FX2 - Sync ON/OFF");
        mixerParamMap.addEntry(-1, 19, "FX2 - Type");
        mixerParamMap.addEntry(-1, 20, "FX2 - Bypass ON/OFF");
        mixerParamMap.addEntry(-1, 21, "FX3 - Param1");
        mixerParamMap.addEntry(-1, 22, "FX3 - Param2");
        mixerParamMap.addEntry(-1, 23, "FX3 - Param3");
        mixerParamMap.addEntry(-1, 24, "FX3 - Param4");
        mixerParamMap.addEntry(-1, 27, "FX3 - LFO ON/OFF");
        mixerParamMap.addEntry(-1, 28, "FX3 - LFO Waveform");
        mixerParamMap.addEntry(-1, 73, "FX3 - LFO Invert ON/OFF");
        mixerParamMap.addEntry(-1, 26, "FX3 - Envelope Follower ON/OFF");
        mixerParamMap.addEntry(-1, 25, "FX3 - Sync ON/OFF");
        mixerParamMap.addEntry(-1, 29, "FX3 - Type");
        mixerParamMap.addEntry(-1, 30, "FX3 - Bypass ON/OFF");
        mixerParamMap.addEntry(-1, 31, "SUM FX1 - Param1");
        mixerParamMap.addEntry(-1, 32, "SUM FX1 - Param2");
        mixerParamMap.addEntry(-1, 33, "SUM FX1 - Param3");
        mixerParamMap.addEntry(-1, 34, "SUM FX1 - Param4");
        mixerParamMap.addEntry(-1, 37, "SUM FX1 - LFO ON/OFF");
        mixerParamMap.addEntry(-1, 38, "SUM FX1 - LFO Waveform");
        mixerParamMap.addEntry(-1, 74, "SUM FX1 - LFO Invert ON/OFF");
        mixerParamMap.addEntry(-1, 36, "SUM FX1 - Envelope Follower ON/OFF");
        mixerParamMap.addEntry(-1, 35, "SUM FX1 - Sync ON/OFF");
        mixerParamMap.addEntry(-1, 39, "SUM FX1 - Type");
        mixerParamMap.addEntry(-1, 40, "SUM FX1 - Bypass ON/OFF");
        mixerParamMap.addEntry(-1, 41, "SUM FX2 - Param1");
        mixerParamMap.addEntry(-1, 42, "SUM FX2 - Param2");
        mixerParamMap.addEntry(-1, 43, "SUM FX2 - Param3");
        mixerParamMap.addEntry(-1, 44, "SUM FX2 - Param4");
        mixerParamMap.addEntry(-1, 47, "SUM FX2 - LFO ON/OFF");
        mixerParamMap.addEntry(-1, 48, "SUM FX2 - LFO Waveform");
        mixerParamMap.addEntry(-1, 75, "SUM FX2 - LFO Invert ON/OFF");
        mixerParamMap.addEntry(-1, 46, "SUM FX2 - Envelope Follower ON/OFF");
        mixerParamMap.addEntry(-1, 45, "SUM FX2 - Sync ON/OFF");
        mixerParamMap.addEntry(-1, 49, "SUM FX2 - Type");
        mixerParamMap.addEntry(-1, 50, "SUM FX2 - Bypass ON/OFF");
        // Lock Master (51), master bypass (54) and pre/post SUM FX (55) appear only when syncedEq
        // is set. The decoder still handles those ids either way.
        if (syncedEq) {
            mixerParamMap.addEntry(-1, 51, "Lock Master ON/OFF");
        }
        mixerParamMap.addEntry(-1, 98, "Lock Mono ON/OFF");
        mixerParamMap.addEntry(-1, 97, "Lock Mixer ON/OFF");
        mixerParamMap.addEntry(-1, 52, "Master: Volume");
        mixerParamMap.addEntry(-1, 53, "Master: Panorama");
        if (syncedEq) {
            mixerParamMap.addEntry(-1, 54, "Master: Bypass");
            mixerParamMap.addEntry(-1, 55, "Master: Pre/Post SUM FX");
        }
        mixerParamMap.addEntry(-1, 56, "Master: Low EQ - ON/OFF");
        mixerParamMap.addEntry(-1, 57, "Master: Low EQ - Shelf/Peak");
        mixerParamMap.addEntry(-1, 58, "Master: Low EQ - Frequency");
        mixerParamMap.addEntry(-1, 59, "Master: Low EQ - Q");
        mixerParamMap.addEntry(-1, 60, "Master: Low EQ - Gain");
        mixerParamMap.addEntry(-1, 61, "Master: Mid EQ - ON/OFF");
        mixerParamMap.addEntry(-1, 62, "Master: Mid EQ - Frequency");
        mixerParamMap.addEntry(-1, 63, "Master: Mid EQ - Q");
        mixerParamMap.addEntry(-1, 64, "Master: Mid EQ - Gain");
        mixerParamMap.addEntry(-1, 65, "Master: High EQ - ON/OFF");
        mixerParamMap.addEntry(-1, 66, "Master: High EQ - Shelf/Peak");
        mixerParamMap.addEntry(-1, 67, "Master: High EQ - Frequency");
        mixerParamMap.addEntry(-1, 68, "Master: High EQ - Q");
        mixerParamMap.addEntry(-1, 69, "Master: High EQ - Gain");
        mixerParamMap.addEntry(-1, 76, "Master: EQ - Bypass ON/OFF");
        mixerParamMap.addEntry(-1, 70, "Master: EQ - Out");
        // Pattern set entries take precedence. With both patternSets and sceneSet set, only the
        // pattern set variants of ids 88, 94, 92 and 93 are added.
        if (patternSets) {
            mixerParamMap.addEntry(-1, 88, "Pattern Set: Chain ON/OFF");
            mixerParamMap.addEntry(-1, 94, "Pattern Set: Lock ON/OFF");
            mixerParamMap.addEntry(-1, 89, "Pattern Set: Song Mode ON/OFF");
            mixerParamMap.addEntry(-1, 90, "Pattern Set: Song Position UP");
            mixerParamMap.addEntry(-1, 91, "Pattern Set: Song Position Down");
            mixerParamMap.addEntry(-1, 92, "Pattern Set: Pattern Slots A-01..D-16");
            mixerParamMap.addEntry(-1, 93, "Pattern Set: Pattern Slots A-01..D-16");
        } else if (sceneSet) {
            mixerParamMap.addEntry(-1, 88, "All Track Pattern Sets: Chain ON/OFF");
            mixerParamMap.addEntry(-1, 94, "All Track Pattern Sets: Lock ON/OFF");
            mixerParamMap.addEntry(-1, 92, "Scene Set: Scenes A-01..D-16");
            mixerParamMap.addEntry(-1, 93, "Scene Set: Scenes A-01..D-16");
        }
        mixerParamMap.addEntry(-1, 100, "Timing & Measure: Tempo/BPM");
        mixerParamMap.addEntry(-1, 101, "Timing & Measure: Tap Tempo");
        // Swing, steps per bar and length in bars (102..104) are skipped when sceneSet is true,
        // even when patternSets is also true.
        if (!sceneSet) {
            mixerParamMap.addEntry(-1, 102, "Timing & Measure: Swing/Shuffle");
            mixerParamMap.addEntry(-1, 103, "Timing & Measure: Steps Per Bar");
            mixerParamMap.addEntry(-1, 104, "Timing & Measure: Length in Bars");
        }
        // The loop switch (120) is gated by its own flag, separate from the stutter and R-Arp
        // group.
        if (sequencerLoop) {
            mixerParamMap.addEntry(-1, 120, "Sequencer: Loop ON/OFF");
        }
        if (stutterMode) {
            mixerParamMap.addEntry(-1, 121, "Sequencer: R-Arp Rate");
            mixerParamMap.addEntry(-1, 122, "Sequencer: R-Arp ON/OFF");
            mixerParamMap.addEntry(-1, 123, "Sequencer: Stutter Rate");
            mixerParamMap.addEntry(-1, 124, "Sequencer: Stutter ON/OFF");
        }
        mixerParamMap.addEntry(-1, 125, "Sequencer: Play");
        mixerParamMap.addEntry(-1, 126, "Sequencer: Stop");
        mixerParamMap.addEntry(-1, 127, "Sequencer: Record");
        // Track volumes 141..164 appear only with sampleMode, and virtual track volumes 165..176
        // only with synthMode. The panorama blocks below follow the same two flags.
        if (sampleMode) {
            mixerParamMap.addEntry(-1, 141, "T01: Volume");
            mixerParamMap.addEntry(-1, 142, "T02: Volume");
            mixerParamMap.addEntry(-1, 143, "T03: Volume");
            mixerParamMap.addEntry(-1, 144, "T04: Volume");
            mixerParamMap.addEntry(-1, 145, "T05: Volume");
            mixerParamMap.addEntry(-1, 146, "T06: Volume");
            mixerParamMap.addEntry(-1, 147, "T07: Volume");
            mixerParamMap.addEntry(-1, 148, "T08: Volume");
            mixerParamMap.addEntry(-1, 149, "T09: Volume");
            mixerParamMap.addEntry(-1, 150, "T10: Volume");
            mixerParamMap.addEntry(-1, 151, "T11: Volume");
            mixerParamMap.addEntry(-1, 152, "T12: Volume");
            mixerParamMap.addEntry(-1, 153, "T13: Volume");
            mixerParamMap.addEntry(-1, 154, "T14: Volume");
            mixerParamMap.addEntry(-1, 155, "T15: Volume");
            mixerParamMap.addEntry(-1, 156, "T16: Volume");
            mixerParamMap.addEntry(-1, 157, "T17: Volume");
            mixerParamMap.addEntry(-1, 158, "T18: Volume");
            mixerParamMap.addEntry(-1, 159, "T19: Volume");
            mixerParamMap.addEntry(-1, 160, "T20: Volume");
            mixerParamMap.addEntry(-1, 161, "T21: Volume");
            mixerParamMap.addEntry(-1, 162, "T22: Volume");
            mixerParamMap.addEntry(-1, 163, "T23: Volume");
            mixerParamMap.addEntry(-1, 164, "T24: Volume");
        }
        if (synthMode) {
            mixerParamMap.addEntry(-1, 165, "VT01: Volume");
            mixerParamMap.addEntry(-1, 166, "VT02: Volume");
            mixerParamMap.addEntry(-1, 167, "VT03: Volume");
            mixerParamMap.addEntry(-1, 168, "VT04: Volume");
            mixerParamMap.addEntry(-1, 169, "VT05: Volume");
            mixerParamMap.addEntry(-1, 170, "VT06: Volume");
            mixerParamMap.addEntry(-1, 171, "VT07: Volume");
            mixerParamMap.addEntry(-1, 172, "VT08: Volume");
            mixerParamMap.addEntry(-1, 173, "VT09: Volume");
            mixerParamMap.addEntry(-1, 174, "VT10: Volume");
            mixerParamMap.addEntry(-1, 175, "VT11: Volume");
            mixerParamMap.addEntry(-1, 176, "VT12: Volume");
        }
        if (sampleMode) {
            mixerParamMap.addEntry(-1, 181, "T01: Panorama");
            mixerParamMap.addEntry(-1, 182, "T02: Panorama");
            mixerParamMap.addEntry(-1, 183, "T03: Panorama");
            mixerParamMap.addEntry(-1, 184, "T04: Panorama");
            mixerParamMap.addEntry(-1, 185, "T05: Panorama");
            mixerParamMap.addEntry(-1, 186, "T06: Panorama");
            mixerParamMap.addEntry(-1, 187, "T07: Panorama");
            mixerParamMap.addEntry(-1, 188, "T08: Panorama");
            mixerParamMap.addEntry(-1, 189, "T09: Panorama");
            mixerParamMap.addEntry(-1, 190, "T10: Panorama");
            mixerParamMap.addEntry(-1, 191, "T11: Panorama");
            mixerParamMap.addEntry(-1, 192, "T12: Panorama");
            mixerParamMap.addEntry(-1, 193, "T13: Panorama");
            mixerParamMap.addEntry(-1, 194, "T14: Panorama");
            mixerParamMap.addEntry(-1, 195, "T15: Panorama");
            mixerParamMap.addEntry(-1, 196, "T16: Panorama");
            mixerParamMap.addEntry(-1, 197, "T17: Panorama");
            mixerParamMap.addEntry(-1, 198, "T18: Panorama");
            mixerParamMap.addEntry(-1, 199, "T19: Panorama");
            mixerParamMap.addEntry(-1, 200, "T20: Panorama");
            mixerParamMap.addEntry(-1, 201, "T21: Panorama");
            mixerParamMap.addEntry(-1, 202, "T22: Panorama");
            mixerParamMap.addEntry(-1, 203, "T23: Panorama");
            mixerParamMap.addEntry(-1, 204, "T24: Panorama");
        }
        if (synthMode) {
            mixerParamMap.addEntry(-1, 205, "VT01: Panorama");
            mixerParamMap.addEntry(-1, 206, "VT02: Panorama");
            mixerParamMap.addEntry(-1, 207, "VT03: Panorama");
            mixerParamMap.addEntry(-1, 208, "VT04: Panorama");
            mixerParamMap.addEntry(-1, 209, "VT05: Panorama");
            mixerParamMap.addEntry(-1, 210, "VT06: Panorama");
            mixerParamMap.addEntry(-1, 211, "VT07: Panorama");
            mixerParamMap.addEntry(-1, 212, "VT08: Panorama");
            mixerParamMap.addEntry(-1, 213, "VT09: Panorama");
            mixerParamMap.addEntry(-1, 214, "VT10: Panorama");
            mixerParamMap.addEntry(-1, 215, "VT11: Panorama");
            mixerParamMap.addEntry(-1, 216, "VT12: Panorama");
        }
        // Compacted once after all conditional entries are in place.
        mixerParamMap.compact();
    }

    /**
     * Rebuilds drumParamMap with one fixed entry per track, T01..T24, using second arguments
     * 0..23. No flag changes its contents.
     */
    public static void populateDrumMap() {
        drumParamMap.clearAll();
        // The first arguments are fixed per track and fall within 35..59.
        drumParamMap.addEntry(36, 0, "T01: Bass Drum 1");
        drumParamMap.addEntry(39, 1, "T02: Hand Clap");
        drumParamMap.addEntry(38, 2, "T03: Snare Drum 1");
        drumParamMap.addEntry(37, 3, "T04: Rim Shot");
        drumParamMap.addEntry(50, 4, "T05: High Tom 1");
        drumParamMap.addEntry(47, 5, "T06: Mid Tom 1");
        drumParamMap.addEntry(43, 6, "T07: Low Tom 1");
        drumParamMap.addEntry(42, 7, "T08: Closed Hi-Hat");
        drumParamMap.addEntry(46, 8, "T09: Open Hi-Hat");
        drumParamMap.addEntry(51, 9, "T10: Ride Cymbal 1");
        drumParamMap.addEntry(49, 10, "T11: Crash Cymbal 1");
        drumParamMap.addEntry(53, 11, "T12: Ride Bell");
        drumParamMap.addEntry(35, 12, "T13: Bass Drum 2");
        drumParamMap.addEntry(58, 13, "T14: Vibra Slap");
        drumParamMap.addEntry(40, 14, "T15: Snare Drum 1");
        drumParamMap.addEntry(56, 15, "T16: Cow Bell");
        drumParamMap.addEntry(48, 16, "T17: High Tom 2");
        drumParamMap.addEntry(45, 17, "T18: Mid Tom 2");
        drumParamMap.addEntry(41, 18, "T19: Low Tom 2");
        drumParamMap.addEntry(44, 19, "T20: Pedal Hi-Hat");
        drumParamMap.addEntry(54, 20, "T21: Tambourine");
        drumParamMap.addEntry(59, 21, "T22: Ride Cymbal 2");
        drumParamMap.addEntry(57, 22, "T23: Crash Cymbal 2");
        drumParamMap.addEntry(55, 23, "T24: Splash Cymbal");
        drumParamMap.compact();
    }

    /**
     * Rebuilds triggerParamMap. Second-argument ids are grouped as play 0..23, R-Arp 24..47, solo
     * 48..71, virtual solo 72..83, reset solo 84, mute 85..108, virtual mute 109..120, reset mute
     * 121, pattern or scene slots 128..191, and sequencer 200..203.
     */
    public static void populateTriggerMap(boolean sampleMode, boolean synthMode, boolean patternSets, boolean sceneSet, boolean stutterMode) {
        triggerParamMap.clearAll();
        // Play entries take first arguments 48..71, one per track, which is why the mute entries
        // below start at 72.
        if (sampleMode) {
            triggerParamMap.addEntry(48, 0, "T01: Play Sample");
            triggerParamMap.addEntry(49, 1, "T02: Play Sample");
            triggerParamMap.addEntry(50, 2, "T03: Play Sample");
            triggerParamMap.addEntry(51, 3, "T04: Play Sample");
            triggerParamMap.addEntry(52, 4, "T05: Play Sample");
            triggerParamMap.addEntry(53, 5, "T06: Play Sample");
            triggerParamMap.addEntry(54, 6, "T07: Play Sample");
            triggerParamMap.addEntry(55, 7, "T08: Play Sample");
            triggerParamMap.addEntry(56, 8, "T09: Play Sample");
            triggerParamMap.addEntry(57, 9, "T10: Play Sample");
            triggerParamMap.addEntry(58, 10, "T11: Play Sample");
            triggerParamMap.addEntry(59, 11, "T12: Play Sample");
            triggerParamMap.addEntry(60, 12, "T13: Play Sample");
            triggerParamMap.addEntry(61, 13, "T14: Play Sample");
            triggerParamMap.addEntry(62, 14, "T15: Play Sample");
            triggerParamMap.addEntry(63, 15, "T16: Play Sample");
            triggerParamMap.addEntry(64, 16, "T17: Play Sample");
            triggerParamMap.addEntry(65, 17, "T18: Play Sample");
            triggerParamMap.addEntry(66, 18, "T19: Play Sample");
            triggerParamMap.addEntry(67, 19, "T20: Play Sample");
            triggerParamMap.addEntry(68, 20, "T21: Play Sample");
            triggerParamMap.addEntry(69, 21, "T22: Play Sample");
            triggerParamMap.addEntry(70, 22, "T23: Play Sample");
            triggerParamMap.addEntry(71, 23, "T24: Play Sample");
            // R-Arp and solo entries use -1 as the first argument.
            triggerParamMap.addEntry(-1, 24, "T01: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 25, "T02: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 26, "T03: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 27, "T04: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 28, "T05: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 29, "T06: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 30, "T07: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 31, "T08: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 32, "T09: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 33, "T10: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 34, "T11: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 35, "T12: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 36, "T13: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 37, "T14: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 38, "T15: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 39, "T16: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 40, "T17: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 41, "T18: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 42, "T19: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 43, "T20: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 44, "T21: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 45, "T22: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 46, "T23: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 47, "T24: R-Arp ON/OFF");
            triggerParamMap.addEntry(-1, 48, "T01: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 49, "T02: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 50, "T03: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 51, "T04: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 52, "T05: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 53, "T06: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 54, "T07: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 55, "T08: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 56, "T09: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 57, "T10: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 58, "T11: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 59, "T12: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 60, "T13: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 61, "T14: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 62, "T15: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 63, "T16: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 64, "T17: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 65, "T18: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 66, "T19: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 67, "T20: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 68, "T21: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 69, "T22: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 70, "T23: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 71, "T24: Solo ON/OFF");
        }
        if (synthMode) {
            triggerParamMap.addEntry(-1, 72, "VT01: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 73, "VT02: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 74, "VT03: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 75, "VT04: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 76, "VT05: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 77, "VT06: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 78, "VT07: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 79, "VT08: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 80, "VT09: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 81, "VT10: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 82, "VT11: Solo ON/OFF");
            triggerParamMap.addEntry(-1, 83, "VT12: Solo ON/OFF");
        }
        // Reset Solo is added whatever the flags, so the map holds it even when both track modes
        // are off.
        triggerParamMap.addEntry(-1, 84, "Reset Solo (all OFF)");
        if (sampleMode) {
            // Mute entries continue the first-argument run after play, with 72..95 for tracks,
            // 96..107 for virtual tracks, and 108 for Reset Mute.
            triggerParamMap.addEntry(72, 85, "T01: Mute ON/OFF");
            triggerParamMap.addEntry(73, 86, "T02: Mute ON/OFF");
            triggerParamMap.addEntry(74, 87, "T03: Mute ON/OFF");
            triggerParamMap.addEntry(75, 88, "T04: Mute ON/OFF");
            triggerParamMap.addEntry(76, 89, "T05: Mute ON/OFF");
            triggerParamMap.addEntry(77, 90, "T06: Mute ON/OFF");
            triggerParamMap.addEntry(78, 91, "T07: Mute ON/OFF");
            triggerParamMap.addEntry(79, 92, "T08: Mute ON/OFF");
            triggerParamMap.addEntry(80, 93, "T09: Mute ON/OFF");
            triggerParamMap.addEntry(81, 94, "T10: Mute ON/OFF");
            triggerParamMap.addEntry(82, 95, "T11: Mute ON/OFF");
            triggerParamMap.addEntry(83, 96, "T12: Mute ON/OFF");
            triggerParamMap.addEntry(84, 97, "T13: Mute ON/OFF");
            triggerParamMap.addEntry(85, 98, "T14: Mute ON/OFF");
            triggerParamMap.addEntry(86, 99, "T15: Mute ON/OFF");
            triggerParamMap.addEntry(87, 100, "T16: Mute ON/OFF");
            triggerParamMap.addEntry(88, 101, "T17: Mute ON/OFF");
            triggerParamMap.addEntry(89, 102, "T18: Mute ON/OFF");
            triggerParamMap.addEntry(90, 103, "T19: Mute ON/OFF");
            triggerParamMap.addEntry(91, 104, "T20: Mute ON/OFF");
            triggerParamMap.addEntry(92, 105, "T21: Mute ON/OFF");
            triggerParamMap.addEntry(93, 106, "T22: Mute ON/OFF");
            triggerParamMap.addEntry(94, 107, "T23: Mute ON/OFF");
            triggerParamMap.addEntry(95, 108, "T24: Mute ON/OFF");
        }
        if (synthMode) {
            triggerParamMap.addEntry(96, 109, "VT01: Mute ON/OFF");
            triggerParamMap.addEntry(97, 110, "VT02: Mute ON/OFF");
            triggerParamMap.addEntry(98, 111, "VT03: Mute ON/OFF");
            triggerParamMap.addEntry(99, 112, "VT04: Mute ON/OFF");
            triggerParamMap.addEntry(100, 113, "VT05: Mute ON/OFF");
            triggerParamMap.addEntry(101, 114, "VT06: Mute ON/OFF");
            triggerParamMap.addEntry(102, 115, "VT07: Mute ON/OFF");
            triggerParamMap.addEntry(103, 116, "VT08: Mute ON/OFF");
            triggerParamMap.addEntry(104, 117, "VT09: Mute ON/OFF");
            triggerParamMap.addEntry(105, 118, "VT10: Mute ON/OFF");
            triggerParamMap.addEntry(106, 119, "VT11: Mute ON/OFF");
            triggerParamMap.addEntry(107, 120, "VT12: Mute ON/OFF");
        }
        triggerParamMap.addEntry(108, 121, "Reset Mute (all OFF)");
        // Pattern slots and scenes share ids 128..191, and patternSets takes precedence when both
        // flags are set. With neither flag set, that id range stays empty.
        if (patternSets) {
            triggerParamMap.addEntry(-1, 128, "Pattern Set: Pattern Slot A-01");
            triggerParamMap.addEntry(-1, 129, "Pattern Set: Pattern Slot A-02");
            triggerParamMap.addEntry(-1, 130, "Pattern Set: Pattern Slot A-03");
            triggerParamMap.addEntry(-1, 131, "Pattern Set: Pattern Slot A-04");
            triggerParamMap.addEntry(-1, 132, "Pattern Set: Pattern Slot A-05");
            triggerParamMap.addEntry(-1, 133, "Pattern Set: Pattern Slot A-06");
            triggerParamMap.addEntry(-1, 134, "Pattern Set: Pattern Slot A-07");
            triggerParamMap.addEntry(-1, 135, "Pattern Set: Pattern Slot A-08");
            triggerParamMap.addEntry(-1, 136, "Pattern Set: Pattern Slot A-09");
            triggerParamMap.addEntry(-1, 137, "Pattern Set: Pattern Slot A-10");
            triggerParamMap.addEntry(-1, 138, "Pattern Set: Pattern Slot A-11");
            triggerParamMap.addEntry(-1, 139, "Pattern Set: Pattern Slot A-12");
            triggerParamMap.addEntry(-1, 140, "Pattern Set: Pattern Slot A-13");
            triggerParamMap.addEntry(-1, 141, "Pattern Set: Pattern Slot A-14");
            triggerParamMap.addEntry(-1, 142, "Pattern Set: Pattern Slot A-15");
            triggerParamMap.addEntry(-1, 143, "Pattern Set: Pattern Slot A-16");
            triggerParamMap.addEntry(-1, 144, "Pattern Set: Pattern Slot B-01");
            triggerParamMap.addEntry(-1, 145, "Pattern Set: Pattern Slot B-02");
            triggerParamMap.addEntry(-1, 146, "Pattern Set: Pattern Slot B-03");
            triggerParamMap.addEntry(-1, 147, "Pattern Set: Pattern Slot B-04");
            triggerParamMap.addEntry(-1, 148, "Pattern Set: Pattern Slot B-05");
            triggerParamMap.addEntry(-1, 149, "Pattern Set: Pattern Slot B-06");
            triggerParamMap.addEntry(-1, 150, "Pattern Set: Pattern Slot B-07");
            triggerParamMap.addEntry(-1, 151, "Pattern Set: Pattern Slot B-08");
            triggerParamMap.addEntry(-1, 152, "Pattern Set: Pattern Slot B-09");
            triggerParamMap.addEntry(-1, 153, "Pattern Set: Pattern Slot B-10");
            triggerParamMap.addEntry(-1, 154, "Pattern Set: Pattern Slot B-11");
            triggerParamMap.addEntry(-1, 155, "Pattern Set: Pattern Slot B-12");
            triggerParamMap.addEntry(-1, 156, "Pattern Set: Pattern Slot B-13");
            triggerParamMap.addEntry(-1, 157, "Pattern Set: Pattern Slot B-14");
            triggerParamMap.addEntry(-1, 158, "Pattern Set: Pattern Slot B-15");
            triggerParamMap.addEntry(-1, 159, "Pattern Set: Pattern Slot B-16");
            triggerParamMap.addEntry(-1, 160, "Pattern Set: Pattern Slot C-01");
            triggerParamMap.addEntry(-1, 161, "Pattern Set: Pattern Slot C-02");
            triggerParamMap.addEntry(-1, 162, "Pattern Set: Pattern Slot C-03");
            triggerParamMap.addEntry(-1, 163, "Pattern Set: Pattern Slot C-04");
            triggerParamMap.addEntry(-1, 164, "Pattern Set: Pattern Slot C-05");
            triggerParamMap.addEntry(-1, 165, "Pattern Set: Pattern Slot C-06");
            triggerParamMap.addEntry(-1, 166, "Pattern Set: Pattern Slot C-07");
            triggerParamMap.addEntry(-1, 167, "Pattern Set: Pattern Slot C-08");
            triggerParamMap.addEntry(-1, 168, "Pattern Set: Pattern Slot C-09");
            triggerParamMap.addEntry(-1, 169, "Pattern Set: Pattern Slot C-10");
            triggerParamMap.addEntry(-1, 170, "Pattern Set: Pattern Slot C-11");
            triggerParamMap.addEntry(-1, 171, "Pattern Set: Pattern Slot C-12");
            triggerParamMap.addEntry(-1, 172, "Pattern Set: Pattern Slot C-13");
            triggerParamMap.addEntry(-1, 173, "Pattern Set: Pattern Slot C-14");
            triggerParamMap.addEntry(-1, 174, "Pattern Set: Pattern Slot C-15");
            triggerParamMap.addEntry(-1, 175, "Pattern Set: Pattern Slot C-16");
            triggerParamMap.addEntry(-1, 176, "Pattern Set: Pattern Slot D-01");
            triggerParamMap.addEntry(-1, 177, "Pattern Set: Pattern Slot D-02");
            triggerParamMap.addEntry(-1, 178, "Pattern Set: Pattern Slot D-03");
            triggerParamMap.addEntry(-1, 179, "Pattern Set: Pattern Slot D-04");
            triggerParamMap.addEntry(-1, 180, "Pattern Set: Pattern Slot D-05");
            triggerParamMap.addEntry(-1, 181, "Pattern Set: Pattern Slot D-06");
            triggerParamMap.addEntry(-1, 182, "Pattern Set: Pattern Slot D-07");
            triggerParamMap.addEntry(-1, 183, "Pattern Set: Pattern Slot D-08");
            triggerParamMap.addEntry(-1, 184, "Pattern Set: Pattern Slot D-09");
            triggerParamMap.addEntry(-1, 185, "Pattern Set: Pattern Slot D-10");
            triggerParamMap.addEntry(-1, 186, "Pattern Set: Pattern Slot D-11");
            triggerParamMap.addEntry(-1, 187, "Pattern Set: Pattern Slot D-12");
            triggerParamMap.addEntry(-1, 188, "Pattern Set: Pattern Slot D-13");
            triggerParamMap.addEntry(-1, 189, "Pattern Set: Pattern Slot D-14");
            triggerParamMap.addEntry(-1, 190, "Pattern Set: Pattern Slot D-15");
            triggerParamMap.addEntry(-1, 191, "Pattern Set: Pattern Slot D-16");
        } else if (sceneSet) {
            triggerParamMap.addEntry(-1, 128, "Scene Set: Scene A-01");
            triggerParamMap.addEntry(-1, 129, "Scene Set: Scene A-02");
            triggerParamMap.addEntry(-1, 130, "Scene Set: Scene A-03");
            triggerParamMap.addEntry(-1, 131, "Scene Set: Scene A-04");
            triggerParamMap.addEntry(-1, 132, "Scene Set: Scene A-05");
            triggerParamMap.addEntry(-1, 133, "Scene Set: Scene A-06");
            triggerParamMap.addEntry(-1, 134, "Scene Set: Scene A-07");
            triggerParamMap.addEntry(-1, 135, "Scene Set: Scene A-08");
            triggerParamMap.addEntry(-1, 136, "Scene Set: Scene A-09");
            triggerParamMap.addEntry(-1, 137, "Scene Set: Scene A-10");
            triggerParamMap.addEntry(-1, 138, "Scene Set: Scene A-11");
            triggerParamMap.addEntry(-1, 139, "Scene Set: Scene A-12");
            triggerParamMap.addEntry(-1, 140, "Scene Set: Scene A-13");
            triggerParamMap.addEntry(-1, 141, "Scene Set: Scene A-14");
            triggerParamMap.addEntry(-1, 142, "Scene Set: Scene A-15");
            triggerParamMap.addEntry(-1, 143, "Scene Set: Scene A-16");
            triggerParamMap.addEntry(-1, 144, "Scene Set: Scene B-01");
            triggerParamMap.addEntry(-1, 145, "Scene Set: Scene B-02");
            triggerParamMap.addEntry(-1, 146, "Scene Set: Scene B-03");
            triggerParamMap.addEntry(-1, 147, "Scene Set: Scene B-04");
            triggerParamMap.addEntry(-1, 148, "Scene Set: Scene B-05");
            triggerParamMap.addEntry(-1, 149, "Scene Set: Scene B-06");
            triggerParamMap.addEntry(-1, 150, "Scene Set: Scene B-07");
            triggerParamMap.addEntry(-1, 151, "Scene Set: Scene B-08");
            triggerParamMap.addEntry(-1, 152, "Scene Set: Scene B-09");
            triggerParamMap.addEntry(-1, 153, "Scene Set: Scene B-10");
            triggerParamMap.addEntry(-1, 154, "Scene Set: Scene B-11");
            triggerParamMap.addEntry(-1, 155, "Scene Set: Scene B-12");
            triggerParamMap.addEntry(-1, 156, "Scene Set: Scene B-13");
            triggerParamMap.addEntry(-1, 157, "Scene Set: Scene B-14");
            triggerParamMap.addEntry(-1, 158, "Scene Set: Scene B-15");
            triggerParamMap.addEntry(-1, 159, "Scene Set: Scene B-16");
            triggerParamMap.addEntry(-1, 160, "Scene Set: Scene C-01");
            triggerParamMap.addEntry(-1, 161, "Scene Set: Scene C-02");
            triggerParamMap.addEntry(-1, 162, "Scene Set: Scene C-03");
            triggerParamMap.addEntry(-1, 163, "Scene Set: Scene C-04");
            triggerParamMap.addEntry(-1, 164, "Scene Set: Scene C-05");
            triggerParamMap.addEntry(-1, 165, "Scene Set: Scene C-06");
            triggerParamMap.addEntry(-1, 166, "Scene Set: Scene C-07");
            triggerParamMap.addEntry(-1, 167, "Scene Set: Scene C-08");
            triggerParamMap.addEntry(-1, 168, "Scene Set: Scene C-09");
            triggerParamMap.addEntry(-1, 169, "Scene Set: Scene C-10");
            triggerParamMap.addEntry(-1, 170, "Scene Set: Scene C-11");
            triggerParamMap.addEntry(-1, 171, "Scene Set: Scene C-12");
            triggerParamMap.addEntry(-1, 172, "Scene Set: Scene C-13");
            triggerParamMap.addEntry(-1, 173, "Scene Set: Scene C-14");
            triggerParamMap.addEntry(-1, 174, "Scene Set: Scene C-15");
            triggerParamMap.addEntry(-1, 175, "Scene Set: Scene C-16");
            triggerParamMap.addEntry(-1, 176, "Scene Set: Scene D-01");
            triggerParamMap.addEntry(-1, 177, "Scene Set: Scene D-02");
            triggerParamMap.addEntry(-1, 178, "Scene Set: Scene D-03");
            triggerParamMap.addEntry(-1, 179, "Scene Set: Scene D-04");
            triggerParamMap.addEntry(-1, 180, "Scene Set: Scene D-05");
            triggerParamMap.addEntry(-1, 181, "Scene Set: Scene D-06");
            triggerParamMap.addEntry(-1, 182, "Scene Set: Scene D-07");
            triggerParamMap.addEntry(-1, 183, "Scene Set: Scene D-08");
            triggerParamMap.addEntry(-1, 184, "Scene Set: Scene D-09");
            triggerParamMap.addEntry(-1, 185, "Scene Set: Scene D-10");
            triggerParamMap.addEntry(-1, 186, "Scene Set: Scene D-11");
            triggerParamMap.addEntry(-1, 187, "Scene Set: Scene D-12");
            triggerParamMap.addEntry(-1, 188, "Scene Set: Scene D-13");
            triggerParamMap.addEntry(-1, 189, "Scene Set: Scene D-14");
            triggerParamMap.addEntry(-1, 190, "Scene Set: Scene D-15");
            triggerParamMap.addEntry(-1, 191, "Scene Set: Scene D-16");
        }
        // Stutter (200) depends on stutterMode, while play, stop and record (201..203) are added
        // unconditionally.
        if (stutterMode) {
            triggerParamMap.addEntry(-1, 200, "Sequencer: Stutter ON/OFF");
        }
        triggerParamMap.addEntry(-1, 201, "Sequencer: Play");
        triggerParamMap.addEntry(-1, 202, "Sequencer: Stop");
        triggerParamMap.addEntry(-1, 203, "Sequencer: Record");
        triggerParamMap.compact();
    }

    /**
     * Rebuilds all maps from the flags. The sample and synth maps are rebuilt only when their mode
     * flag is set, and both receive sceneSet as their scene flag. The mixer, trigger and drum maps
     * are rebuilt on every call.
     */
    public static void populateAllMaps(boolean sampleMode, boolean synthMode, boolean patternSets, boolean sceneSet, boolean stutterMode, boolean sequencerLoop, boolean syncedEq) {
        // With sampleMode false, sampleParamMap is left untouched and keeps its previous entries.
        // The same applies to synthParamMap; resetAllMaps empties both.
        if (sampleMode) {
            populateSampleMap(sceneSet);
        }
        if (synthMode) {
            populateSynthMap(sceneSet);
        }
        // The mixer map receives all seven flags, while the trigger map below gets five and
        // ignores sequencerLoop and syncedEq.
        populateMixerMap(sampleMode, synthMode, patternSets, sceneSet, stutterMode, sequencerLoop, syncedEq);
        populateTriggerMap(sampleMode, synthMode, patternSets, sceneSet, stutterMode);
        populateDrumMap();
    }

    /**
     * Clears all five shared maps without refilling them and without calling compact.
     */
    public static void resetAllMaps() {
        sampleParamMap.clearAll();
        synthParamMap.clearAll();
        mixerParamMap.clearAll();
        triggerParamMap.clearAll();
        drumParamMap.clearAll();
    }
}
