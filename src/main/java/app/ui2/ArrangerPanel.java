/*
 * Holds the arranger's view references and sizing state, and turns zoom, pixel-ratio and drag-mode
 * inputs into layout changes. Each setter stores its value, recomputes derived sizes such as
 * contentWidth and contentHeight, and posts a Runnable so the views are changed from the posting
 * view's queue rather than on the caller's thread. Width sizing does nothing until
 * LinkedModeState's scale and grid unit and both zoom fields are set. bind must run before
 * drag-mode or scroll-listener calls, and release unhooks the scroll listener and drops the bound
 * views.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnScrollChangedListener;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTextView;
import com.jalvilix.audio.view.GprdArrangerContent;
import com.jalvilix.audio.view.GprdArrangerMarkers;
import com.jalvilix.audio.view.GprdArrangerScale;
import com.jalvilix.audio.view.WidthIsMaxHorizontalSeekBar;

import app.display.ScreenMetrics;
import app.sequencer.EmulatorCore;
import app.sequencer2.LinkedModeState;

/**
 * Arranger view state and helpers: zoom, scrolling, drag modes and content sizing.
 */

public class ArrangerPanel extends BasePanel {
	public View contentView;
	public GprdArrangerContent arrangerContent;
	public GprdArrangerMarkers markers;
	public GprdArrangerScale scaleView;
	public WidthIsMaxHorizontalSeekBar scrollSeekBar;
	public WidthIsMaxHorizontalSeekBar volumeSeekBar;
	public WidthIsMaxHorizontalSeekBar tempoSeekBar;
        public CustomTextView infoText;
        public CustomButton zoomOutButton;
        public CustomButton zoomInButton;
        View touchOverlay;
        public ViewGroup overlayGroup;
	public ArrangerTrackRow[] lanes;
	public ArrangerTrackRow trackStrip;
	public ArrangerTrackRow[] upperLanes;
	public ArrangerTrackRow[] lowerLanes;
	public ArrangerTrackRow cursorLeft;
	public ArrangerTrackRow cursorRight;
	ArrangerTouchHandler dragListener;
	BaseTouchHandler activeDrag;

        ViewTreeObserver treeObserver;
        int contentHeight;
        int contentWidth;
        /**
         * -1 marks "not set yet"; the sizing helpers return early while a value they need is still
         * -1.
         */
        float pixelRatio=-1;
        float horizontalZoom=-1;
        float verticalZoom=-1;
        /**
         * -1 means no mode has been applied yet; 0 shows the marker thumbs and overlay group,
         * while 1 and 2 route touches on the overlay to dragListener.
         */
        int dragMode=-1;
        String infoString;
        private OnScrollChangedListener scrollListener;

        /**
         * Applies contentHeight to the content's layout params; it is posted by setPixelRatio and
         * reads the field when it runs, so only the latest height lands.
         */
        Runnable heightUpdater = new Runnable() {
 		public void run() {
			final View refContent = arrangerContent;
			if (refContent==null)
				return;
			final ViewGroup.LayoutParams params = refContent.getLayoutParams();
			params.height = contentHeight;
			arrangerContent.setLayoutParams(params);
		}
	};

        /**
         * Resizes the content, then lays out the scale cells and hands the width to the markers so
         * the ruler and markers line up with the content.
         */
        Runnable widthUpdater = new Runnable() {
		public void run() {
			if (arrangerContent==null)
				return;
			final ViewGroup.LayoutParams params = arrangerContent.getLayoutParams();
			params.width = contentWidth;
			arrangerContent.setLayoutParams(params);
			scaleView.layoutCells(contentWidth, scaleView.getMeasuredHeight());
			markers.setContentWidth(contentWidth);
		}
	};

        /**
         * The scale is laid out at its current measured size even when the content is already
         * released; only the invalidate depends on it.
         */
        Runnable redrawTask = new Runnable() {
		public void run() {
			scaleView.layoutCells(scaleView.getMeasuredWidth(), scaleView.getMeasuredHeight());
			if (arrangerContent==null)
				return;
			arrangerContent.invalidate();
		}
	};

        final Runnable dragModeUpdater = new Runnable() {
		public void run() {
			if (touchOverlay==null)
				return;
			// Any mode other than 0, 1 or 2 leaves the views as they are.
			switch(dragMode) {
				case 1:
				case 2:
					markers.setMarkerThumbsVisible(false);
					touchOverlay.setVisibility(View.VISIBLE);
					overlayGroup.setVisibility(View.INVISIBLE);
					activeDrag = dragListener;
					touchOverlay.setOnTouchListener(dragListener);
					break;
				case 0:
					markers.setMarkerThumbsVisible(true);
					touchOverlay.setVisibility(View.INVISIBLE);
					overlayGroup.setVisibility(View.VISIBLE);
					activeDrag = null;
					touchOverlay.setOnTouchListener(null);
					break;
			}
		}
	};

        private Runnable infoTextUpdater = new Runnable() {
		public void run() {
			infoText.setText(infoString);
		}
	};

	/**
	 * Whole values round to the nearest integer (2.6 gives 3); fractions fall into buckets: up to
	 * 0.26 (including zero and negatives) gives 1/4, up to 0.34 gives 1/3, below 0.51 gives 1/2,
	 * and 0.51 up to below 1 gives ERR.
	 */
	private void appendQuantized(double qnt, StringBuffer sb) {

		if (qnt>=1.0)
			sb.append((int)(qnt+0.5));

		else if (qnt<=0.26f)
			sb.append("1/4");

		else if (qnt<=0.34f)
			sb.append("1/3");

		else if (qnt<0.51)
			sb.append("1/2");

		else
			sb.append("ERR");
	}

	public void release() {
		// Runs first because getTreeObserver may need contentView, which is cleared further down.
		removeScrollListener();
		treeObserver = null;
		if (arrangerContent!=null)
			arrangerContent.clearScrollBars();
		touchOverlay.setOnTouchListener(null);
		touchOverlay = null;
		activeDrag = null;
		arrangerContent = null;
		contentView = null;
	}

	/**
	 * A ViewTreeObserver that is no longer alive throws on use, so a dead cached one is replaced
	 * with a fresh one from contentView.
	 */
	ViewTreeObserver getTreeObserver() {
		if (treeObserver!=null) {
			if (!treeObserver.isAlive())
				treeObserver = contentView.getViewTreeObserver();
		}
		else
			treeObserver = contentView.getViewTreeObserver();
		return treeObserver;
	}

	/**
	 * Creates a new ArrangerTouchHandler tied to this panel and clears activeDrag; the overlay
	 * gets no touch listener until a drag mode is posted.
	 */
	public void bind(View contentView, GprdArrangerContent arrangerContent, View touchOverlay) {
		this.contentView = contentView;
		this.arrangerContent = arrangerContent;
		dragListener = new ArrangerTouchHandler(this);
		activeDrag = null;
		this.touchOverlay = touchOverlay;
	}

	/**
	 * At most one listener stays registered, because any previous one is removed first; a null
	 * listener only clears the old one.
	 */
	public void addScrollListener(OnScrollChangedListener listener) {
		removeScrollListener();
		final ViewTreeObserver observer = getTreeObserver();
		if (observer!=null&&listener!=null) {
			observer.addOnScrollChangedListener(listener);
			scrollListener = listener;
		}
	}

	/**
	 * Repeating the current mode is ignored; otherwise any drag in progress is reset and detached
	 * so no gesture carries over into the new mode.
	 */
	public void setDragMode(int mode) {
		if (mode!=dragMode) {
			dragMode = mode;
			if (activeDrag!=null) {
				activeDrag.reset();
				activeDrag = null;
				touchOverlay.setOnTouchListener(null);
			}
			arrangerContent.post(dragModeUpdater);
		}
	}

	public void setHorizontalZoom(float value) {
		float oldScale = horizontalZoom;
                int previousScroll = markers.getXScrollPixel();
		horizontalZoom = value;
                // For a 1080 px short side this is 1080*143/1920 = 80.4375; with zoom 2 the shared
                // scale becomes 80.4375*2/4, about 40.2.
                final float scale = ScreenMetrics.usableShortSide()*143.0f/1920.0f;
                LinkedModeState.setScale(scale*horizontalZoom/4);
		updateContentWidth();
		resetStrips();
		// Keep the scroll position proportional to the new zoom
		if (oldScale>0&&previousScroll>0) {
			// With a previous scroll of 300 px and zoom going from 2 to 3 this schedules 450 px;
			// it is skipped on the first call (oldScale -1) and at scroll 0.
			int xScrollPixel = (int)(previousScroll*horizontalZoom/oldScale+0.5f);
			markers.scheduleScrollPixel(xScrollPixel);
		}
	}

	public void setPixelRatio(float value) {
		pixelRatio = value;
                LinkedModeState.setFaderValue(0.34017f/pixelRatio);
                // Height grows with the row count (pageSize+lineCount+3) and the ratio; for
                // example a 2020 px long side with pageSize+lineCount of 7 and ratio 1 gives
                // 2020*10/10.1 = 2000 px.
                contentHeight = (int)(ScreenMetrics.usableLongSide()*(EmulatorCore.pageSize+1+EmulatorCore.lineCount+2)/10.1f*pixelRatio+0.5f);
		arrangerContent.post(heightUpdater);
		// Runs after the fader value is stored, so the lanes get the new factor.
		updateStripWidths();
	}

	/**
	 * For (0.25, 2.0) the text is "QNT\n1/4\n2"; the second line appears only for a positive
	 * quantize2.
	 */
	public void setQuantizeText(double quantize, double quantize2) {
		StringBuffer sb = new StringBuffer();
		sb.append("QNT\n");
		appendQuantized(quantize, sb);
		if (quantize2>0) {
			sb.append('\n');
			appendQuantized(quantize2, sb);
		}
		infoString = sb.toString();
		infoText.post(infoTextUpdater);
	}

	public void setVerticalZoom(double value) {
		if (value!=verticalZoom) {
			verticalZoom = (float)value;
			updateContentWidth();
		}
	}

	/**
	 * Only state 2 turns fine dragging on; any other value turns it off.
	 */
	public void setFineDrag(int state) {
		dragListener.active = state==2;
	}

	/**
	 * Posts only once scale, grid unit and both zooms have real values.
	 */
	public void redrawScale() {
		if (LinkedModeState.getScale()!=-1&&verticalZoom!=-1&&horizontalZoom!=-1&&LinkedModeState.getGridUnit()!=-1)
			scaleView.post(redrawTask);
	}

	/**
	 * Skipped until setPixelRatio has stored a fader value.
	 */
	void updateStripWidths() {
		final float factor = LinkedModeState.getFaderValue();
		if (factor==-1)
			return;
		for (ArrangerTrackRow view : lanes) view.setTextBoxFactor(factor);
	}

	void resetStrips() {
		if (LinkedModeState.getScale()==-1||verticalZoom==-1)
			return;
		for (ArrangerTrackRow view : lanes) view.updateClipLayouts();
	}

	/**
	 * Width in units is verticalZoom + 48/horizontalZoom, times the scale in pixels; with scale
	 * 40, vertical 10 and horizontal 4 that is 22 units, 880 px, and a 1080 px short side pushes
	 * it to 27 units, exactly 1080 px.
	 */
	void updateContentWidth() {
		final float scale = LinkedModeState.getScaleFloat();
		if (scale==-1||verticalZoom==-1||horizontalZoom==-1||LinkedModeState.getGridUnit()==-1)
			return;
		float maxWidth = verticalZoom+48.0f/horizontalZoom;
                float maxPixel=scale*maxWidth;
		// widen in whole steps until the content reaches the screen size
		while((int)(maxPixel+0.5f)<ScreenMetrics.usableShortSide()) maxPixel=scale*++maxWidth;
		contentWidth = (int)(maxPixel+0.5f);
		arrangerContent.post(widthUpdater);
	}

	/**
	 * Does nothing when no listener is registered or no observer is available.
	 */
	public void removeScrollListener() {
		final ViewTreeObserver observer = getTreeObserver();
		final OnScrollChangedListener listener = scrollListener;
		if (observer!=null&&listener!=null) {
			observer.removeOnScrollChangedListener(listener);
			scrollListener = null;
		}
	}
}
