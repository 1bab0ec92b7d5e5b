/*
 * Binds an EventButton to the arranger row that shows it and the sequencer whose timeline holds
 * its two BeatEvents. attach registers both events and adds the view, and only once per instance.
 * The duplicate methods build a new clip from copied events through the panel and return it
 * unattached, so callers must call attach on the result.
 */
package app.channel;

import app.sequencer.BeatEvent;
import app.sequencer.EventTimeline;
import app.sequencer.Sequencer2;
import app.ui2.ArrangerTrackRow;

public class ButtonInstance {

	public ArrangerTrackRow panel;
	public EventButton button;
	public Sequencer2 sequencer;

	boolean attached;

	public ButtonInstance(ArrangerTrackRow panel, EventButton button,
			Sequencer2 engine) {
		this(panel, button, engine, false);
	}

	// Registers the button's events with the sequencer and adds the button to the panel once.
	public void attach() {
		if (!this.attached) {
			EventTimeline timeline = this.sequencer.timeline;
			EventTimeline.TimelineOps.addBoth(timeline, this.button.xRange, this.button.yRange);
			EventTimeline.TimelineOps.normalize(timeline);
			this.panel.clipLayer.addView(this.button);
			this.attached = true;
		}
	}

	public ButtonInstance duplicate() {
		BeatEvent col1 = this.button.xRange.copy();
		// The y event is copied with the x copy's label so the two copies stay paired.
		BeatEvent row1 = this.button.yRange.copyWithLabel(col1.label);

		EventButton nbutton = this.panel.createClip(col1, row1);

		return new ButtonInstance(this.panel, nbutton, this.sequencer);
	}

	public ButtonInstance duplicateAt(double beat, double offset) {
		BeatEvent col1 = this.button.xRange.copy();
		col1.beatTime = beat;
		BeatEvent row1 = this.button.yRange.copyWithLabel(col1.label);
		// Unlike duplicateShifted, both events are placed absolutely: x at beat and y at offset.
		row1.beatTime = offset;

		EventButton nbutton = this.panel.createClip(col1, row1);

		return new ButtonInstance(this.panel, nbutton, this.sequencer);
	}

	public ButtonInstance duplicateShifted(double offset) {
		BeatEvent col1 = this.button.xRange.copy();
		// Both events move by the same amount: x 4.0 and y 2.0 shifted by 1.5 become 5.5 and 3.5.
		col1.beatTime += offset;
		BeatEvent row1 = this.button.yRange.copyWithLabel(col1.label);
		row1.beatTime += offset;

		EventButton nbutton = this.panel.createClip(col1, row1);

		return new ButtonInstance(this.panel, nbutton, this.sequencer);
	}

	public ButtonInstance(ArrangerTrackRow panel, EventButton button,
			Sequencer2 engine, boolean attached) {
		this.panel = panel;
		this.button = button;
		this.sequencer = engine;
		this.attached = attached;
	}
}
