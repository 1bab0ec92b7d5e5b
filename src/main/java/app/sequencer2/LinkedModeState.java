/*
 * Keeps Linked Mode state in static fields shared by every caller: the list of linked clips
 * (channels), a separate list of copied clips (selectedChannels), a mode value, the snap mode, and
 * the grid, step and pixel scale units. Each clip is a ButtonInstance whose button spans from
 * xRange.beatTime (start) to yRange.beatTime (end). The bulk operations loop over the linked list
 * and hand a new length or offset to the clip's panel through resizeClip or moveClip. Copy and
 * paste run through copyLanesToSelection, which fills the selection, and moveSelectionBy, which
 * attaches shifted copies of it. Changes can also be posted to a registered Handler as create,
 * update and remove messages.
 */
package app.sequencer2;

import app.channel.ButtonInstance;
import app.channel.EventButton;
import app.collections.ObjectList;
import app.core.SecondaryPlaybackSession;
import app.sequencer.BandLayout;
import app.sequencer.EventTimeline;
import app.sequencer.Sequencer2;
import app.ui2.ArrangerTrackRow;

import android.os.Handler;
import android.os.Message;

/**
 * Holds the state of Linked Mode.
 */
public class LinkedModeState {

	/**
	 * Linked clips that the bulk operations act on; buttons are compared by reference, and
	 * addOrRemoveLane adds each button at most once.
	 */
	private static ObjectList<ButtonInstance> channels=new ObjectList<ButtonInstance>(ButtonInstance.class,100);
	/**
	 * Duplicated clips held for pasting; filled by copyLanesToSelection and read by
	 * moveSelectionBy, linkSelectionLanesIn and the selection extents.
	 */
	private static ObjectList<ButtonInstance> selectedChannels=new ObjectList<ButtonInstance>(ButtonInstance.class,100);
	/**
	 * Mode value: while it is 0, selecting a clip in addOrRemoveLane replaces the linked set;
	 * while it is nonzero, selections add to it.
	 */
	private static int state=0;

	/**
	 * Snap mode read by snapValue: 1, 2 or 3 pick a rounding unit, and any other value leaves
	 * values unsnapped.
	 */
	public static int snapMode=2;
	public static boolean linked=true;
	public static int zoomLevel=0;
	
	private static Handler handler=null;
	
	/**
	 * gridUnit, stepUnit, faderValue and scale start at -1; snapValue, the resize operations and
	 * the pixel conversions use whatever value they hold, so the setters must run first.
	 */
	private static double gridUnit=-1;
	private static double stepUnit=-1;
	private static float faderValue=-1;
	private static double scale=-1;

	private static int zoneIndex=0;

/*--------------------------------
public state accessors
--------------------------------*/	

	public static int nextState() {
		// Cycles 0, 1, 2 and back to 0; it only computes the next value, and nothing is stored.
		int next=state+1;
		return next>2 ? 0 : next;
	}
		
	/**
	 * Cycles 1, 2, 3 and back to 1; a snap mode of 0 also yields 1. The result is not stored.
	 */
	public static int nextSnapMode() {
		int next=snapMode+1;
		return next<=3 ? next : 1;
	}

	public static int getChannelCount() {
		return channels.size;
	}

/*--------------------------------
copies the selected channels shifted so that the selection starts at the given position
--------------------------------*/	

	public static double moveSelectionBy(double shiftBy) {
		// The linked set is emptied before any copy is attached.
		clearLinkedState();
		// First pass: the earliest start and latest end of the selection. With an empty selection
		// no copies are made, earliestBeat stays Double.MAX_VALUE and the return value is a large
		// negative number.
		double earliestBeat=Double.MAX_VALUE;		
		double latestBeat=-1.0d;
		{
			ObjectList<ButtonInstance> list=selectedChannels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton b=item.button;
				double bX=b.xRange.beatTime;
				if(bX<earliestBeat) {
					earliestBeat=bX;
				}
				double bY=b.yRange.beatTime;
				if(bY>latestBeat) {
					latestBeat=bY;
				}
			}}
		// Example: a selection from beat 4 to beat 6 moved to shiftBy 10 gives offset 6, copies
		// starting at 10, and a return value of 12, the end of the pasted block.
		double offset=shiftBy-earliestBeat;
		// addOrRemoveLane clears the linked set only while state is 0, so state 1 around the loop
		// keeps each copy's selection from wiping out the earlier ones, should the selection reach
		// that method; state goes back to 0 afterwards.
		setState(1);
		{
			ObjectList<ButtonInstance> list=selectedChannels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				ButtonInstance copy=item.duplicateShifted(offset);
				copy.attach();
				copy.button.setEventSelectedExternal(true);
			}}
		setState(0);

		return latestBeat+offset;
	}

	public static void applyToOthers(double moveX, double moveY, EventButton button) {
		if(!moveTogether) {
			return;
		}
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				// The dragged button is skipped by reference; every other linked clip gets the
				// same offsets.
				if(item.button!=button) {
					item.button.dispatchHorizDrag(moveX,moveY,false);
				}
			}}
	}

/*--------------------------------
snapping tools and scaling helpers
--------------------------------*/	

	public static double snapValue(double value) {
		int snapModeInternal=snapMode;
		double newDisplayX=value;
		// 1 rounds to whole units, 2 to the grid unit, 3 to the step unit
		switch(snapModeInternal) {
			case 1:
				newDisplayX=(int)(value+0.5);
				break;
			case 2:
				double gridUnitInternal=gridUnit;
				// Rounds half up to the nearest multiple of the unit for non-negative values,
				// since the int cast truncates toward zero. With gridUnit 0.25, 0.6 becomes (0.6 +
				// 0.125) / 0.25 = 2.9, truncated to 2, times 0.25 = 0.5.
				newDisplayX=(int)((value+0.5*gridUnitInternal)/gridUnitInternal)*gridUnitInternal;
				break;
			case 3:
				double stepUnitInternal=stepUnit;
				newDisplayX=(int)((value+0.5*stepUnitInternal)/stepUnitInternal)*stepUnitInternal;
				break;
		}
		return newDisplayX;
	}
	
	public static double scaleFloat(float value) {
		// Converts pixels to beat units by dividing by scale, which is pixels per unit, as
		// toPixels shows; scale stays -1 until setScale is called.
		return value/scale;
	}

	public static double scaleInt(int value) {
		return value/scale;
	}

	public static int toPixels(double value) {
		// Rounds to the nearest pixel for non-negative values: with scale 40, 0.26 becomes 10.4 +
		// 0.5 = 10.9, truncated to 10.
		return (int)(value*scale+0.5);
	}

 
	public static float scaleFloatToFloat(float value) {
		return value/(float) scale;
	}

	public static float scaleIntToFloat(int value) {
		return (float) value/(float) scale;
	}

/*--------------------------------
adds a selected button to the linked channels or removes a deselected one
--------------------------------*/	
	public static void addOrRemoveLane(ArrangerTrackRow rowData, EventButton button, Sequencer2 container) {
		// Deselected: the first entry holding this button is removed, and a button that is not
		// linked leaves the list unchanged.
		if(!button.isEventSelected()) {
			{
				ObjectList<ButtonInstance> list=channels;
				int count=list.size;
				ButtonInstance[] items=list.items;				for(int index=0;index<count;index++) {				ButtonInstance item=items[index];					if(item.button==button) {
						channels.removeAt(index);
						break;
					}
				}}
		}
		else {
			// In state 0 a new selection replaces the linked set rather than extending it.
			if(state==0) {
				clearLinkedState();
			}
			{
				ObjectList<ButtonInstance> list=channels;
				int count=list.size;
				ButtonInstance[] items=list.items;				for(int index=0;index<count;index++) {				ButtonInstance item=items[index];					if(item.button==button) {
						// A button that is already linked is not added twice; returning here also
						// skips pushSettings below.
						return;
					}
				}}
			// pushSettings follows both an addition and a removal;
			// SecondaryPlaybackSession.secondaryWindow must be a PatternEditor for that cast to
			// succeed.
			channels.add(new ButtonInstance(rowData,button,container,true));
		}
		((PatternEditor) SecondaryPlaybackSession.secondaryWindow).pushSettings();
	}

/*--------------------------------
operations on all linked channels
--------------------------------*/	

	public static void setAllVolumes(double volume) {
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton button=item.button;
				// volume is passed unchanged to moveClip for every linked clip.
				item.panel.moveClip(button,volume);
			}}
	}	
	
	public static void setAllHeights(int deltaHeight) {
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton button=item.button;
				// deltaHeight is assigned, not added, as the pattern index of both the start and
				// end range; refreshText then updates the label.
				button.xRange.ptrnIdx=button.yRange.ptrnIdx=deltaHeight;
				button.refreshText();
			}}
	}	

	public static void refreshAll() {
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				item.button.updateValues();
			}}
	}
	
	public static void moveLanesTo(double keyPosition) {
		// splits every channel that spans keyPosition and selects the part after it
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton button=item.button;
				double buttonStart=button.xRange.beatTime;
				double buttonEnd=button.yRange.beatTime;
				// State 1 while the copy is attached and selected keeps a selection that reaches
				// addOrRemoveLane from clearing the linked set mid-loop.
				setState(1);
				// Only clips that strictly contain keyPosition are split; a clip starting or
				// ending exactly there is left alone. Example: a clip from 2 to 6 with keyPosition
				// 3 is shortened to length 1, and a copy from 3 to 6 is attached and selected.
				if(buttonStart<keyPosition && buttonEnd>keyPosition) {
					item.panel.resizeClip(button,keyPosition-buttonStart);
					ButtonInstance copy=item.duplicateAt(keyPosition,buttonEnd);
					
					copy.attach();
					
					copy.button.setEventSelectedExternal(true);
				}
				setState(0);
			}}
	}	

	public static void alignToMaxPan() {
		// The target is the earliest start among linked clips, and each clip is passed the
		// difference to it. Starts at 2 and 5 give 0, which is skipped, and -3.
		double alignTo=minLanePan();
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton button=item.button;
				double toMove=alignTo-button.xRange.beatTime;
				if(toMove!=0) {
					item.panel.moveClip(button,toMove);
				}
			}}
	}	

	public static void alignToMaxVolume() {
		// The target is the latest end among linked clips, floored at 0 by maxLaneVolume; each
		// clip is passed the difference between that target and its own end.
		double alignTo=maxLaneVolume();
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton button=item.button;
				double toMove=alignTo-button.yRange.beatTime;
				if(toMove!=0) {
					item.panel.moveClip(button,toMove);
				}
			}}
	}	

	public static void setAllToGrid() {
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				EventButton button=item.button;
				// Every linked clip gets a length of exactly one grid unit.
				item.panel.resizeClip(button,gridUnit);
			}}
	}
	
	public static void setAllToMaxRange() {
		// Every linked clip takes the length of the longest one, so lengths 1 and 3 both become 3;
		// an empty set gives 0, but then nothing is resized.
		double channelMax=maxLaneRange();
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton button=item.button;
				item.panel.resizeClip(button,channelMax);
			}}
	}	
	
	public static void setAllToMetrics() {	
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				EventButton button=item.button;
				int pattern=button.xRange.ptrnIdx;
				// The clip's pattern index picks a BandLayout from its sequencer; the required
				// length is numerator times scale over denominator.
				BandLayout resizeStep = item.sequencer.getPattern(pattern);
				int numerator=resizeStep.numerator;
				// The double cast keeps the division in floating point: numerator 3, denominator 4
				// and scale 4 give 3.0.
				double requiredValue=numerator*resizeStep.scale/(double)resizeStep.denominator;

				item.panel.resizeClip(button,requiredValue);
			}}
	}	

	/** Link clips: a drag moves every linked clip; Unlink clips: the dragged one alone. */
	private static boolean moveTogether=true;

	public static void enableLinkedMode() {
		moveTogether=true;
	}

	public static void disableLinkedMode() {
		moveTogether=false;
	}

	// The length options resize every linked clip: by one grid unit, or by a factor of two. A clip
	// never gets shorter than one step unit.

	public static void increaseLength() {
		resizeAll(1.0,gridUnit);
	}

	public static void decreaseLength() {
		resizeAll(1.0,-gridUnit);
	}

	public static void doubleLength() {
		resizeAll(2.0,0.0);
	}

	public static void halveLength() {
		resizeAll(0.5,0.0);
	}

	private static void resizeAll(double factor,double add) {
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				EventButton button=item.button;
				// Examples: a clip 1.0 long with gridUnit 0.25 becomes 1.25 on increase and 0.75
				// on decrease. A clip 0.2 long halved is 0.1, which with stepUnit 0.125 becomes
				// 0.125.
				double length=(button.yRange.beatTime-button.xRange.beatTime)*factor+add;
				item.panel.resizeClip(button,Math.max(length,stepUnit));
			}}
	}

	public static void setAllToStep() {
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				EventButton button=item.button;
				// Every linked clip becomes one step unit long.
				item.panel.resizeClip(button,stepUnit);
			}}
	}
	
/*--------------------------------
extents of the linked channels and of the selection
--------------------------------*/	
	public static double maxLaneRange() {
		// Longest length among linked clips; it is 0 for an empty set and never below 0.
		double maxR=0.0;
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton b=item.button;
				double rangeR=b.yRange.beatTime-b.xRange.beatTime;
				if(rangeR>maxR) {
					maxR=rangeR;
				}
			}}
		return maxR;
	}

	public static double maxLaneVolume() {
		// Latest end among linked clips; ends at or below 0, and an empty set, give 0.
		double maxR=0.0;
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton b=item.button;
				double rangeR=b.yRange.beatTime;
				if(rangeR>maxR) {
					maxR=rangeR;
				}
			}}
		return maxR;
	}

	public static double minLanePan() {
		// Earliest start among linked clips; Double.MAX_VALUE for an empty set.
		double minR=Double.MAX_VALUE;
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				EventButton b=item.button;
				double rangeR=b.xRange.beatTime;
				if(rangeR<minR) {
					minR=rangeR;
				}
			}}
		return minR;
	}

	public static double selectionSpan() {
		// Span from the earliest start to the latest end of the selection, clamped at 0. Clips 4
		// to 6 and 5 to 9 give 9 - 4 = 5. An empty selection gives -1 minus Double.MAX_VALUE,
		// which the clamp turns into 0.
		double rangePan=minSelectedVolume()-minSelectedPan();
		if(rangePan<0) {
			rangePan=0;
		}
		return rangePan;
	}

/*--------------------------------
copies the linked channels into the selection and hands them back to their views
--------------------------------*/	

	public static double copyLanesToSelection() {
		// The selection is replaced, not extended. The return value is the latest end among the
		// linked clips, or -1 when none are linked.
		selectedChannels.clear();
		double maxEnd=-1.0;
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				selectedChannels.add(item.duplicate());
				double end=item.button.yRange.beatTime;
				if(end>maxEnd) {
					maxEnd=end;
				}
			}}
		return maxEnd;
	}

	/**
	 * Links, in place of the linked set, every clip that lies between start and end on the lanes
	 * of the selection: applyLanesToViews then clears the place that the copies take.
	 */
	public static void linkSelectionLanesIn(double start, double end) {
		clearLinkedState();
		// State 1 keeps the clips selected by selectClipsInRange from clearing one another while
		// the lanes are scanned, if those selections reach addOrRemoveLane.
		setState(1);
		{
			ObjectList<ButtonInstance> list=selectedChannels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				item.panel.selectClipsInRange(start,end);
			}}
		setState(0);
	}

	public static void applyLanesToViews() {
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				// Each range is removed from its row's timeline before the view is removed. The
				// list is cleared only after the loop.
				EventTimeline.TimelineOps.removeBoth(item.sequencer.timeline,item.button.xRange,item.button.yRange);
				item.panel.clipLayer.removeView(item.button);
			}}
		// Afterwards the linked set is empty; the selection is left as it was.
		channels.clear();
	}
	

/*--------------------------------
simple accessors
--------------------------------*/	

	static double minSelectedVolume() {
		// Returns the latest end among selected clips, or -1 when none are selected; selectionSpan
		// uses it as the end of the selection.
		double minValue=-1.0;
		{
			ObjectList<ButtonInstance> list=selectedChannels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				double value=item.button.yRange.beatTime;
				if(value>minValue) {
					minValue=value;
				}
			}}
		return minValue;
	}

	static double minSelectedPan() {
		// Earliest start among selected clips; Double.MAX_VALUE when none are selected.
		double minValue=Double.MAX_VALUE;
		{
			ObjectList<ButtonInstance> list=selectedChannels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];				double value=item.button.xRange.beatTime;
				if(value<minValue) {
					minValue=value;
				}
			}}
		return minValue;
	}

	public static void deselectAll() {
		// Unlike setMode(0), this also drops the selection.
		state=0;
		clearLinkedState();
		clearSelection();
	}

	public static void clearSelection() {
		selectedChannels.clear();
	}

	public static void clearLinkedState() {
		{
			ObjectList<ButtonInstance> list=channels;
			int count=list.size;
			ButtonInstance[] items=list.items;			for(int index=0;index<count;index++) {			ButtonInstance item=items[index];
				// Each linked button is deselected before the list is emptied.
				item.button.setEventSelectedInternal(false);
			}}
		channels.clear(); 
	}

	public static void reset() {
		// Restores the mode, scale, fader value, zone index and handler to their starting values
		// and empties both lists. The snap mode, the grid and step units, linked and zoomLevel
		// keep their values.
		clearLinkedState();
		clearSelection();
		state=0;
		scale=-1.0;
		faderValue=-1.0f;
		zoneIndex=0;
		handler=null;
	}
	
	public static boolean hasChannels() {
		return channels.size>0;
	}
	
	public static boolean hasSelection() {
		return selectedChannels.size>0;
	}

	public static int getMode() {
		return state;
	}

	public static void setMode(int state) {
		LinkedModeState.state = state;
		// Switching to mode 0 also empties the linked set; setState stores the value alone and is
		// what the copy loops use.
		if(state==0) {
			clearLinkedState();
		}
	}

	public static void setState(int state) {
		LinkedModeState.state = state;
	}

	public static void setZoneIndex(int zoneIndex) {
		if(zoneIndex!=LinkedModeState.zoneIndex) {
			LinkedModeState.zoneIndex = 
			zoneIndex;
		}
	}

	public static int getZoneIndex() {
		return zoneIndex;
	}		
	
	public static float getFaderValue() {
		return faderValue;
	}
	
	public static void setFaderValue(float fv) {
		faderValue=fv;
	}

	public static double getScale() {
		return scale;
	}

	public static float getScaleFloat() {
		return (float) scale;
	}

	public static void setScale(double scale) {
		LinkedModeState.scale = scale;
	}
	
	public static double getStepUnit() {
		return stepUnit;
	}

	public static void setStepUnit(double stepUnit) {
		LinkedModeState.stepUnit = stepUnit;
	}

	public static double getGridUnit() {
		return gridUnit;
	}

	public static void setGridUnit(double gridUnit) {
		LinkedModeState.gridUnit = gridUnit;
	}

	/** The linked clips as they are labelled, "A3, B1", for the copy confirm. */
	public static String getLaneLabels() {
		StringBuilder labels=new StringBuilder();
		// Labels are joined with a comma and a space, with no separator before the first.
		for(int index=0;index<channels.size;index++) {
			labels.append(index>0 ? ", " : "").append(channels.items[index].button.getText());
		}
		return labels.toString();
	}

	public static ButtonInstance getFirstLane() {
		// The size is not checked, so call this only while hasChannels() is true.
		return channels.items[0];
	}

	public static void setHandler(Handler handler) {
		LinkedModeState.handler = handler;
	}
	
	public static void postCreateMessage(ArrangerTrackRow row, EventButton eventButton, Sequencer2 container) {
		Handler handlerInternal=handler;
		// Nothing is sent when no handler is set. The handler receives a ButtonInstance in obj,
		// with what set to 1 for create, 2 for update and 0 for remove, and handles it on its own
		// thread.
		if(handlerInternal!=null) {
			Message msg=new Message();
			msg.obj=new ButtonInstance(row, eventButton,container);
			msg.what=1;
			handlerInternal.sendMessage(msg);
		}
	}

	public static void postUpdateMessage(ArrangerTrackRow row, EventButton eventButton, Sequencer2 container) {
		Handler handlerInternal=handler;
		// Same as postCreateMessage, with what set to 2.
		if(handlerInternal!=null) {
			Message msg=new Message();
			msg.obj=new ButtonInstance(row, eventButton,container);
			msg.what=2;
			handlerInternal.sendMessage(msg);
		}
	}

	public static void postRemoveMessage(EventButton b) {
		Handler handlerInternal=handler;
		// what is set to 0, and only the button is filled in; the row and container are null.
		if(handlerInternal!=null) {
			Message msg=new Message();
			msg.obj=new ButtonInstance(null, b,null);
			msg.what=0;
			handlerInternal.sendMessage(msg);
		}
	}	
	
}
