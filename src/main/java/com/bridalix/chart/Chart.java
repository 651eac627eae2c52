package com.bridalix.chart;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The base chart: data, value ranges, grid, title, legend, labels and the mouse handling that
 * BarChart, LineChart, PieChart and the ext charts share. It is a lightweight component, so that
 * NonFlickerPanel draws it into its buffer.
 */
public class Chart extends Component implements ItemSelectable {
	public static Cursor normalCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public static Cursor urlCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final int RANGES = 25;
	static final Color[] PALETTE = {new Color(64, 96, 192), new Color(230, 140, 30), new Color(60, 160, 80),
		new Color(200, 50, 50), new Color(140, 90, 180), new Color(90, 180, 200), new Color(200, 180, 40),
		new Color(150, 100, 60), Color.gray, new Color(220, 110, 170)};
	/**
	 * No rotated text is drawn (label angles have no effect), so no cache of it is kept; the size
	 * is only held.
	 */
	static int labelAngleCacheSize = 100;

	/** The plotting area, null until the chart has been laid out. */
	public Rectangle graphBounds;
	/** The cursor the chart's own mouse handling chose. */
	public Cursor newCursor = normalCursor;
	/** Free-label id to url. */
	public Hashtable labelURLs = new Hashtable();
	/** The last press started a zoom drag. */
	public boolean zoomedOnMousePress;
	/** Draws the version stamp. */
	public boolean displayVersionOn;
	protected final Chart2 stamp = new Chart2();

	protected ChartData data = new ChartData();
	private transient ItemListener itemListener;
	protected boolean autoRepaint = true;
	protected Hashtable images = new Hashtable();
	protected Vector overlays = new Vector();
	/** Shapes of the samples drawn in the last paint, each followed by its ChartSample. */
	protected Vector hits = new Vector();
	/** Free-label id to the rectangle it was drawn in. */
	protected Hashtable labelBounds = new Hashtable();
	/** The front plane of the plotting area (graphBounds less the 3D depth). */
	protected Rectangle plot;
	protected Locale numberLocale;
	protected boolean printAsBitmap;

	// labels
	protected String[] sampleLabels, seriesLabels, legendLabels;
	protected Color[] legendColors;
	protected boolean sampleLabelsOn, seriesLabelsOn;
	protected int sampleLabelStyle, seriesLabelStyle, valueLabelStyle;
	protected Hashtable sampleLabelColors, seriesLabelColors, valueLabelColors;
	protected Color sampleLabelSelectionColor;
	protected Hashtable valueLabelsOn;
	protected boolean allValueLabelsOn;
	protected Hashtable sampleDecimals;
	protected int allSampleDecimals;
	protected String thousandsDelimiter;
	protected Hashtable namedTexts, namedFonts;

	// legend and title
	protected boolean legendOn, legendReverseOn, floatingOnLegendOn, titleOn;
	protected int legendPosition, legendColumns;
	protected Hashtable legendImages;
	protected String title;
	protected Vector legendBounds = new Vector();

	// look
	protected boolean threeD;
	protected int depth3D;
	protected Color chartForeground, chartBackground;

	// ranges
	protected double[] upper, lower, upperStep, lowerStep, upperFactor, lowerFactor, currentUpper, currentLower;
	protected boolean[] upperFixed, lowerFixed, rangeOn, rangeLabelsOn, rangeAdjusterOn;
	protected Color[] rangeColors;
	protected int[] rangePositions, rangeDecimals, seriesRanges;
	protected int rangeAdjusterPosition;
	/** Lower and upper bound of each range as last drawn. */
	protected double[] shownLower = new double[RANGES], shownUpper = new double[RANGES];

	// grid
	protected boolean valueLinesOn, defaultGridLinesOn, sampleScrollerOn, zoomOn, autoLabelSpacingOn;
	protected Color valueLinesColor, defaultGridLinesColor, gridLinesColor;
	protected Color[] gridLineColors;
	protected int maxValueLineCount;
	protected double defaultGridStart, defaultGridIncrement;
	protected double[] gridLines;
	protected String gridImage;
	protected int[] graphInsets;
	protected boolean[] gridAdjustment;
	protected double sampleAxisLow, sampleAxisHigh;
	protected int visibleFrom, visibleCount;

	// target lines and free labels
	protected Vector targetLines;
	protected int targetLabelsPosition;
	protected Hashtable freeLabels;

	// mouse state
	protected ChartSample floating;
	protected Point mouse;
	private Point pressPoint, dragPoint;
	private int dragMode;
	private static final int DRAG_NONE = 0, DRAG_ZOOM = 1, DRAG_SCROLL = 2, DRAG_ADJUST = 3;
	protected Rectangle scrollerBounds;
	protected Rectangle[] adjusterHandles = new Rectangle[RANGES];
	/** The visible samples and current ranges before the zoom shown; null where no zoom is shown. */
	private int[] samplesBeforeZoom;
	private double[] lowerBeforeZoom, upperBeforeZoom;

	public Chart() {
		stamp.version = "1.0";
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK);
		initSettings();
	}

	/**
	 * Puts every setting back to its default.
	 */
	protected void initSettings() {
		sampleLabels = seriesLabels = legendLabels = null;
		legendColors = null;
		sampleLabelsOn = true;
		seriesLabelsOn = false;
		sampleLabelStyle = 2;
		seriesLabelStyle = 1;
		valueLabelStyle = 0;
		sampleLabelColors = new Hashtable();
		seriesLabelColors = new Hashtable();
		valueLabelColors = new Hashtable();
		sampleLabelSelectionColor = null;
		valueLabelsOn = new Hashtable();
		allValueLabelsOn = false;
		sampleDecimals = new Hashtable();
		allSampleDecimals = -1;
		thousandsDelimiter = null;
		namedTexts = new Hashtable();
		namedFonts = new Hashtable();
		namedFonts.put("titleFont", new Font("Dialog", Font.BOLD, 14));
		legendOn = legendReverseOn = false;
		floatingOnLegendOn = true;
		titleOn = false;
		title = null;
		legendPosition = 1;
		legendColumns = -1;
		legendImages = new Hashtable();
		threeD = false;
		depth3D = -1;
		chartForeground = Color.black;
		chartBackground = Color.white;
		upper = new double[RANGES];
		lower = new double[RANGES];
		upperStep = new double[RANGES];
		lowerStep = new double[RANGES];
		upperFactor = new double[RANGES];
		lowerFactor = new double[RANGES];
		currentUpper = new double[RANGES];
		currentLower = new double[RANGES];
		upperFixed = new boolean[RANGES];
		lowerFixed = new boolean[RANGES];
		rangeOn = new boolean[RANGES];
		rangeLabelsOn = new boolean[RANGES];
		rangeAdjusterOn = new boolean[RANGES];
		rangeColors = new Color[RANGES];
		rangePositions = new int[RANGES];
		rangeDecimals = new int[RANGES];
		for (int i=0; i<RANGES; i++) {
			upperStep[i] = lowerStep[i] = -1;
			upperFactor[i] = lowerFactor[i] = 1;
			currentUpper[i] = currentLower[i] = Double.NaN;
			rangeOn[i] = rangeLabelsOn[i] = true;
			rangePositions[i] = i == 0 ? 0 : 1;
			rangeDecimals[i] = -1;
		}
		seriesRanges = new int[0];
		rangeAdjusterPosition = 0;
		valueLinesOn = defaultGridLinesOn = sampleScrollerOn = zoomOn = autoLabelSpacingOn = false;
		valueLinesColor = Color.lightGray;
		defaultGridLinesColor = Color.lightGray;
		gridLinesColor = Color.gray;
		gridLineColors = null;
		maxValueLineCount = -1;
		defaultGridStart = 0;
		defaultGridIncrement = -1;
		gridLines = null;
		gridImage = null;
		graphInsets = new int[] {-1, -1, -1, -1};
		gridAdjustment = new boolean[4];
		sampleAxisLow = 0;
		sampleAxisHigh = 100;
		visibleFrom = 0;
		visibleCount = -1;
		targetLines = new Vector();
		targetLabelsPosition = -1;
		freeLabels = new Hashtable();
		labelURLs = new Hashtable();
		displayVersionOn = false;
		printAsBitmap = false;
		floating = null;
		samplesBeforeZoom = null;
	}

	/**
	 * Every setting and the data back to defaults; the overlays are dropped.
	 */
	public void resetChart() {
		// The data object is cleared in place, since the bar, line and pie charts share it.
		data.clear();
		images.clear();
		overlays.removeAllElements();
		initSettings();
		changed();
	}

	/**
	 * Repaints after a change, unless repaints are suspended.
	 */
	protected void changed() {
		if (autoRepaint) {
			repaint();
		}
	}

	public void setAutoRepaint(final boolean on) {
		autoRepaint = on;
		if (on) {
			repaint();
		}
	}

	public static void setLabelAngleCacheSize(final int size) {
		labelAngleCacheSize = size;
	}

	/**
	 * Splits on the whole delimiter; empty fields stay as "", null gives null.
	 */
	public static String[] split(final String str, final String delim) {
		if (str == null) {
			return null;
		}
		if (delim == null || delim.length() == 0) {
			return new String[] {str};
		}
		final Vector parts = new Vector();
		int start = 0;
		int index;
		while ((index = str.indexOf(delim, start)) >= 0) {
			parts.addElement(str.substring(start, index));
			start = index + delim.length();
		}
		parts.addElement(str.substring(start));
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

//*
//* Data
//*
	public ChartData getChartData() {
		return data;
	}

	public void setChartData(final ChartData chartData) {
		if (chartData != null) {
			data = chartData;
			changed();
		}
	}

	public int getSeriesCount() {
		return data.seriesCount;
	}

	public void setSeriesCount(final int count) {
		data.resize(Math.max(1, count), data.sampleCount);
		changed();
	}

	public int getSampleCount() {
		return data.sampleCount;
	}

	public void setSampleCount(final int count) {
		data.resize(data.seriesCount, count);
		changed();
	}

	public ChartSample getSample(final int series, final int index) {
		return data.getSample(series, index);
	}

	public void setSampleValue(final int series, final int index, final double value) {
		final ChartSample sample = data.getSample(series, index);
		if (sample != null) {
			sample.setValue(value);
			changed();
		}
	}

	/**
	 * Sets a series' values in order; null clears the series.
	 */
	public void setSampleValues(final int series, final double[] values) {
		for (int i=0; i<data.sampleCount; i++) {
			final ChartSample sample = data.getSample(series, i);
			if (sample != null) {
				if (values != null && i < values.length) {
					sample.setValue(values[i]);
				}
				else {
					sample.clearValue();
				}
			}
		}
		changed();
	}

	public void setSampleColors(final Color[] colors) {
		data.sampleColors = colors;
		changed();
	}

	public void setLegendColors(final Color[] colors) {
		legendColors = colors;
		changed();
	}

	public void setSampleLabels(final String[] labels) {
		sampleLabels = labels;
		changed();
	}

	public String[] getSampleLabels() {
		return sampleLabels;
	}

	public void setSeriesLabels(final String[] labels) {
		seriesLabels = labels;
		changed();
	}

	public String[] getSeriesLabels() {
		return seriesLabels;
	}

	public void setSeriesRange(final int series, final int rangeIndex) {
		if (series < 0 || rangeIndex < 0 || rangeIndex >= RANGES) {
			return;
		}
		if (series >= seriesRanges.length) {
			final int[] grown = new int[series + 1];
			System.arraycopy(seriesRanges, 0, grown, 0, seriesRanges.length);
			seriesRanges = grown;
		}
		seriesRanges[series] = rangeIndex;
		changed();
	}

	/**
	 * The range a series is drawn against.
	 */
	protected int rangeOf(final int series) {
		return series >= 0 && series < seriesRanges.length ? seriesRanges[series] : 0;
	}

	/**
	 * The color of entry i: the sample colors where set, else the default palette.
	 */
	protected Color colorAt(final int i) {
		final Color[] colors = data.sampleColors;
		if (colors != null && i >= 0 && i < colors.length && colors[i] != null) {
			return colors[i];
		}
		return PALETTE[Math.abs(i) % PALETTE.length];
	}

	protected String sampleLabel(final int i) {
		return sampleLabels != null && i >= 0 && i < sampleLabels.length ? sampleLabels[i] : null;
	}

	protected String seriesLabel(final int s) {
		return seriesLabels != null && s >= 0 && s < seriesLabels.length ? seriesLabels[s] : null;
	}

//*
//* Ranges
//*
	private static int ri(final int index) {
		return Math.max(0, Math.min(RANGES - 1, index));
	}

	public void setRange(final int index, final double value) {
		upper[ri(index)] = value;
		upperFixed[ri(index)] = true;
		changed();
	}

	public void setLowerRange(final int index, final double value) {
		lower[ri(index)] = value;
		lowerFixed[ri(index)] = true;
		changed();
	}

	public void setRangeStep(final int index, final double factor, final double step) {
		upperFixed[ri(index)] = false;
		upperFactor[ri(index)] = factor;
		upperStep[ri(index)] = step;
		changed();
	}

	public void setLowerRangeStep(final int index, final double factor, final double step) {
		lowerFixed[ri(index)] = false;
		lowerFactor[ri(index)] = factor;
		lowerStep[ri(index)] = step;
		changed();
	}

	public void resetRange(final int index, final double factor) {
		setRangeStep(index, factor, -1);
	}

	public void resetLowerRange(final int index, final double factor) {
		setLowerRangeStep(index, factor, -1);
	}

	public void resetRanges(final double factor) {
		for (int i=0; i<RANGES; i++) {
			resetRange(i, factor);
			resetLowerRange(i, factor);
		}
	}

	public void setCurrentRange(final int index, final double value) {
		currentUpper[ri(index)] = value;
		changed();
	}

	public void setCurrentLowerRange(final int index, final double value) {
		currentLower[ri(index)] = value;
		changed();
	}

	/**
	 * Range 0 (also asked for as -1) always exists; another one once a series is bound to it.
	 */
	public boolean hasRange(final int index) {
		if (index <= 0) {
			return true;
		}
		for (int s=0; s<data.seriesCount; s++) {
			if (rangeOf(s) == index) {
				return true;
			}
		}
		return false;
	}

	public void setRangeOn(final int index, final boolean on) {
		rangeOn[ri(index)] = on;
		changed();
	}

	public void setRangeColor(final int index, final Color color) {
		rangeColors[ri(index)] = color;
		changed();
	}

	public void setRangePosition(final int index, final int position) {
		rangePositions[ri(index)] = position;
		changed();
	}

	public void setRangeDecimalCount(final int index, final int count) {
		rangeDecimals[ri(index)] = count;
		changed();
	}

	public void setRangeLabelsOn(final int index, final boolean on) {
		rangeLabelsOn[ri(index)] = on;
		changed();
	}

	public void setRangeAdjusterOn(final int index, final boolean on) {
		rangeAdjusterOn[ri(index)] = on;
		changed();
	}

	public void setRangeAdjusterPosition(final int position) {
		rangeAdjusterPosition = position;
		changed();
	}

	/**
	 * The value the adjuster handle of a range starts at (the upper end shown); -1 shows the whole
	 * range.
	 */
	public void setRangeAdjusted(final int index, final int value) {
		currentUpper[ri(index)] = value < 0 ? Double.NaN : value;
		changed();
	}

	/**
	 * Hook: true where the series are stacked, so the ranges cover the sums.
	 */
	protected boolean isStacked() {
		return false;
	}

	/**
	 * Hook: false for charts without value axes (pie).
	 */
	protected boolean hasAxes() {
		return true;
	}

	/**
	 * Hook: true where the values run along the x axis.
	 */
	protected boolean valuesOnX() {
		return false;
	}

	/**
	 * The lowest and highest value of the series bound to a range; stacked charts count the sums.
	 * {NaN, NaN} without data.
	 */
	protected double[] dataExtent(final int range) {
		double min = Double.NaN, max = Double.NaN;
		for (int i=0; i<data.sampleCount; i++) {
			double pos = 0, neg = 0;
			for (int s=0; s<data.seriesCount; s++) {
				final ChartSample sample = data.samples[s][i];
				if (rangeOf(s) != range || !sample.hasValue()) {
					continue;
				}
				double v = sample.getValue();
				if (isStacked()) {
					if (v >= 0) {
						v = pos += v;
					}
					else {
						v = neg += v;
					}
				}
				min = Double.isNaN(min) ? v : Math.min(min, v);
				max = Double.isNaN(max) ? v : Math.max(max, v);
			}
		}
		return new double[] {min, max};
	}

	/**
	 * A round step near span/count: 1, 2 or 5 times a power of ten.
	 */
	protected static double niceStep(final double span, final int count) {
		final double raw = Math.abs(span) / Math.max(1, count);
		if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) {
			return 1;
		}
		final double power = Math.pow(10, Math.floor(Math.log(raw) / Math.log(10)));
		final double fraction = raw / power;
		return (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power;
	}

	/**
	 * Works out the whole bounds of a range, then the part shown, into shownLower/shownUpper.
	 */
	protected void computeRange(final int r) {
		final double[] extent = dataExtent(r);
		double hi = Double.isNaN(extent[1]) ? 10 : Math.max(0, extent[1]) * upperFactor[r];
		double lo = Double.isNaN(extent[0]) ? 0 : Math.min(0, extent[0]) * lowerFactor[r];
		// Grid adjustment on the side where a range ends rounds that end outward to a value line.
		final boolean adjustHigh = gridAdjustment[valuesOnX() ? 1 : 2];
		final boolean adjustLow = gridAdjustment[valuesOnX() ? 0 : 3];
		final double tick = niceStep(hi - lo, 5);
		if (upperStep[r] > 0) {
			hi = Math.ceil(hi / upperStep[r]) * upperStep[r];
		}
		else if (adjustHigh) {
			hi = Math.ceil(hi / tick) * tick;
		}
		if (lowerStep[r] > 0) {
			lo = Math.floor(lo / lowerStep[r]) * lowerStep[r];
		}
		else if (adjustLow) {
			lo = Math.floor(lo / tick) * tick;
		}
		if (upperFixed[r]) {
			hi = upper[r];
		}
		if (lowerFixed[r]) {
			lo = lower[r];
		}
		if (hi <= lo) {
			hi = lo + (upperStep[r] > 0 ? upperStep[r] : 1);
		}
		double shownHi = Double.isNaN(currentUpper[r]) ? hi : currentUpper[r];
		double shownLo = Double.isNaN(currentLower[r]) ? lo : currentLower[r];
		if (shownHi <= shownLo) {
			shownHi = hi;
			shownLo = lo;
		}
		upper[r] = upperFixed[r] ? upper[r] : hi;
		lower[r] = lowerFixed[r] ? lower[r] : lo;
		shownUpper[r] = shownHi;
		shownLower[r] = shownLo;
	}

	/**
	 * The interval between value lines of a range over a length of so many pixels.
	 */
	protected double tickInterval(final int r, final int pixels) {
		final double span = shownUpper[r] - shownLower[r];
		double interval = upperStep[r] > 0 ? upperStep[r] : niceStep(span, maxValueLineCount > 0 ? maxValueLineCount : Math.max(2, pixels / 40));
		if (maxValueLineCount > 0 && span / interval > maxValueLineCount) {
			interval *= Math.ceil(span / interval / maxValueLineCount);
		}
		return interval;
	}

	/**
	 * The pixel of a value of a range along the value axis.
	 */
	protected int valuePos(final int r, final double v) {
		final double f = (v - shownLower[r]) / (shownUpper[r] - shownLower[r]);
		if (valuesOnX()) {
			return plot.x + (int)Math.round(f * plot.width);
		}
		return plot.y + plot.height - (int)Math.round(f * plot.height);
	}

	/**
	 * The value of a range at a pixel along the value axis.
	 */
	protected double valueAt(final int r, final int pixel) {
		final double f = valuesOnX() ? (pixel - plot.x) / (double)plot.width : (plot.y + plot.height - pixel) / (double)plot.height;
		return shownLower[r] + f * (shownUpper[r] - shownLower[r]);
	}

	/**
	 * Where the value axis crosses zero (or the nearest end shown).
	 */
	protected int basePos(final int r) {
		return valuePos(r, Math.max(shownLower[r], Math.min(shownUpper[r], 0)));
	}

	/**
	 * A point from a position along the sample axis and one along the value axis.
	 */
	protected Point pt(final int samplePx, final int valuePx) {
		return valuesOnX() ? new Point(valuePx, samplePx) : new Point(samplePx, valuePx);
	}

//*
//* Visible samples
//*
	protected int firstVisible() {
		return Math.max(0, Math.min(visibleFrom, data.sampleCount - 1));
	}

	protected int visibleCount() {
		final int first = firstVisible();
		return visibleCount < 0 ? data.sampleCount - first : Math.max(0, Math.min(visibleCount, data.sampleCount - first));
	}

	protected boolean isVisible(final int index) {
		return index >= firstVisible() && index < firstVisible() + visibleCount();
	}

	/**
	 * The width of one sample's slot along the sample axis.
	 */
	protected double slot() {
		return (valuesOnX() ? plot.height : plot.width) / (double)Math.max(1, visibleCount());
	}

	/**
	 * The pixel of the middle of a sample's slot along the sample axis.
	 */
	protected int samplePos(final int index) {
		return (valuesOnX() ? plot.y : plot.x) + (int)Math.round((index - firstVisible() + 0.5) * slot());
	}

	/**
	 * The pixel of a position on the sample axis scale (sampleAxisRange).
	 */
	protected int sampleAxisPos(final double v) {
		final double f = (v - sampleAxisLow) / (sampleAxisHigh - sampleAxisLow);
		return valuesOnX() ? plot.y + (int)Math.round(f * plot.height) : plot.x + (int)Math.round(f * plot.width);
	}

	public void setVisibleSamples(final int from, final int count) {
		visibleFrom = Math.max(0, from);
		visibleCount = count;
		changed();
	}

	public void setSampleScrollerOn(final boolean on) {
		sampleScrollerOn = on;
		changed();
	}

	public void setZoomOn(final boolean on) {
		zoomOn = on;
		changed();
	}

//*
//* Grid
//*
	public void setValueLinesOn(final boolean on) {
		valueLinesOn = on;
		changed();
	}

	public void setValueLinesColor(final Color color) {
		valueLinesColor = color;
		changed();
	}

	public void setMaxValueLineCount(final int count) {
		maxValueLineCount = count;
		changed();
	}

	public void setDefaultGridLinesOn(final boolean on) {
		defaultGridLinesOn = on;
		changed();
	}

	/**
	 * Lines across the sample axis from start, every increment, on the sampleAxisRange scale.
	 */
	public void setDefaultGridLines(final boolean on, final double start, final double increment) {
		defaultGridLinesOn = on;
		defaultGridStart = start;
		defaultGridIncrement = increment;
		changed();
	}

	public void setDefaultGridLinesColor(final Color color) {
		defaultGridLinesColor = color != null ? color : Color.lightGray;
		changed();
	}

	public void setGridLines(final double[] lines) {
		gridLines = lines;
		changed();
	}

	public void setGridLinesColor(final Color color) {
		gridLinesColor = color != null ? color : Color.gray;
		changed();
	}

	public void setGridLineColors(final Color[] colors) {
		gridLineColors = colors;
		changed();
	}

	public void setGridImage(final String name) {
		gridImage = name;
		changed();
	}

	public void setGraphInsets(final int top, final int right, final int bottom, final int left) {
		graphInsets = new int[] {top, right, bottom, left};
		changed();
	}

	public void setGridAdjustmentOn(final int side, final boolean on) {
		if (side >= 0 && side < 4) {
			gridAdjustment[side] = on;
			changed();
		}
	}

	public void setSampleAxisRange(final double low, final double high) {
		sampleAxisLow = low;
		sampleAxisHigh = high != low ? high : low + 1;
		changed();
	}

//*
//* Target lines and free labels
//*
	/**
	 * A line across the graph at a value of range 0; a null color removes the line of that label.
	 * align 1 draws the label, 2 the value, 3 both.
	 */
	public void setTargetValueLine(final String label, final double value, final Color color, final int align) {
		for (int i=targetLines.size()-1; i>=0; i--) {
			if (((Object[])targetLines.elementAt(i))[0].equals(label)) {
				targetLines.removeElementAt(i);
			}
		}
		if (color != null && label != null) {
			targetLines.addElement(new Object[] {label, new Double(value), color, new Integer(align)});
		}
		changed();
	}

	public Color getDefaultTargetValueLineColor() {
		return Color.red;
	}

	public void setTargetLabelsPosition(final int position) {
		targetLabelsPosition = position;
		changed();
	}

	/**
	 * A label at a sample: (sample index, series index). Null text removes it.
	 */
	public void setLabelAtIndex(final String id, final String text, final int index, final int series) {
		setFreeLabel(id, text, true, index, series, 1, 0);
	}

	/**
	 * A label at a point: x on the sample axis scale, y a value of range 0.
	 */
	public void setLabelAtValue(final String id, final String text, final double x, final double y) {
		setFreeLabel(id, text, false, x, y, 1, 0);
	}

	/**
	 * align: 0 text starts at the point, 1 centered on it, 2 ends at it; pos: 0 above the point,
	 * 1 centered on it, 2 below it.
	 */
	public void setAlignedLabelAtIndex(final String id, final String text, final int index, final int series, final int align, final int pos) {
		setFreeLabel(id, text, true, index, series, align, pos);
	}

	public void setAlignedLabelAtValue(final String id, final String text, final double x, final double y, final int align, final int pos) {
		setFreeLabel(id, text, false, x, y, align, pos);
	}

	private void setFreeLabel(final String id, final String text, final boolean byIndex, final double a, final double b, final int align, final int pos) {
		if (id == null) {
			return;
		}
		if (text == null) {
			freeLabels.remove(id);
		}
		else {
			freeLabels.put(id, new Object[] {text, Boolean.valueOf(byIndex), new double[] {a, b}, new int[] {align, pos}});
		}
		changed();
	}

	public void setLabelPositionAtIndex(final String id, final int index, final int series) {
		movePosition(id, true, index, series);
	}

	public void setLabelPositionAtValue(final String id, final double x, final double y) {
		movePosition(id, false, x, y);
	}

	private void movePosition(final String id, final boolean byIndex, final double a, final double b) {
		final Object[] label = (Object[])freeLabels.get(id);
		if (label != null) {
			label[1] = Boolean.valueOf(byIndex);
			label[2] = new double[] {a, b};
			changed();
		}
	}

	public void setLabelUrl(final String id, final String url) {
		if (url == null) {
			labelURLs.remove(id);
		}
		else {
			labelURLs.put(id, url);
		}
		changed();
	}

	/**
	 * The id of the free label drawn under the point, else null.
	 */
	public String getLabelAt(final int x, final int y) {
		for (final Enumeration e=labelBounds.keys(); e.hasMoreElements(); ) {
			final String id = (String)e.nextElement();
			if (((Rectangle)labelBounds.get(id)).contains(x, y)) {
				return id;
			}
		}
		return null;
	}

//*
//* Labels
//*
	public void setSampleLabelsOn(final boolean on) {
		sampleLabelsOn = on;
		changed();
	}

	public void setSampleLabelStyle(final int style) {
		sampleLabelStyle = style;
		changed();
	}

	public void setSampleLabelColor(final int index, final Color color) {
		putOrRemove(sampleLabelColors, index, color);
	}

	public void setSampleLabelSelectionColor(final Color color) {
		sampleLabelSelectionColor = color;
		changed();
	}

	public void setSeriesLabelsOn(final boolean on) {
		seriesLabelsOn = on;
		changed();
	}

	public void setSeriesLabelStyle(final int style) {
		seriesLabelStyle = style;
		changed();
	}

	public void setSeriesLabelColor(final int series, final Color color) {
		putOrRemove(seriesLabelColors, series, color);
	}

	public void setValueLabelsOn(final int series, final boolean on) {
		if (series < 0) {
			allValueLabelsOn = on;
			valueLabelsOn.clear();
		}
		else {
			valueLabelsOn.put(new Integer(series), Boolean.valueOf(on));
		}
		changed();
	}

	public void setValueLabelStyle(final int style) {
		valueLabelStyle = style;
		changed();
	}

	public void setValueLabelColor(final int series, final Color color) {
		putOrRemove(valueLabelColors, series, color);
	}

	public void setSampleDecimalCount(final int series, final int count) {
		if (series < 0) {
			allSampleDecimals = count;
			sampleDecimals.clear();
		}
		else {
			sampleDecimals.put(new Integer(series), new Integer(count));
		}
		changed();
	}

	public void setThousandsDelimiter(final String delimiter) {
		thousandsDelimiter = delimiter;
		changed();
	}

	public void setNamedText(final String key, final String text) {
		if (text == null) {
			namedTexts.remove(key.toLowerCase());
		}
		else {
			namedTexts.put(key.toLowerCase(), text);
		}
		changed();
	}

	public void setNamedFont(final String key, final Font font) {
		if (font == null) {
			namedFonts.remove(key);
		}
		else {
			namedFonts.put(key, font);
		}
		changed();
	}

	protected void putOrRemove(final Hashtable table, final int index, final Color color) {
		if (color == null) {
			table.remove(new Integer(index));
		}
		else {
			table.put(new Integer(index), color);
		}
		changed();
	}

	protected Color colorIn(final Hashtable table, final int index, final Color otherwise) {
		final Color c = (Color)table.get(new Integer(index));
		return c != null ? c : otherwise;
	}

	protected boolean valueLabelsOn(final int series) {
		final Boolean on = (Boolean)valueLabelsOn.get(new Integer(series));
		return on != null ? on.booleanValue() : allValueLabelsOn;
	}

	/**
	 * A text set by setNamedText, trying "key_i" first where i is given.
	 */
	protected String text(final String key, final int index) {
		String t = index >= 0 ? (String)namedTexts.get(key + "_" + index) : null;
		if (t == null) {
			t = (String)namedTexts.get(key);
		}
		return t;
	}

	/**
	 * A named font, else the chart's font.
	 */
	protected Font font(final String key) {
		final Font f = key != null ? (Font)namedFonts.get(key) : null;
		return f != null ? f : baseFont();
	}

	protected Font baseFont() {
		final Font f = getFont();
		return f != null ? f : new Font("SansSerif", Font.PLAIN, 11);
	}

	public Locale getLocale() {
		return numberLocale != null ? numberLocale : Locale.getDefault();
	}

	public void setLocale(final Locale locale) {
		numberLocale = locale;
		if (locale != null) {
			super.setLocale(locale);
		}
		changed();
	}

	/**
	 * A number in the chart's locale and thousands delimiter; decimals -1 shows up to two.
	 */
	protected String formatNumber(final double v, final int decimals) {
		final NumberFormat nf = NumberFormat.getNumberInstance(getLocale());
		nf.setMinimumFractionDigits(Math.max(0, decimals));
		nf.setMaximumFractionDigits(decimals < 0 ? 2 : decimals);
		if (thousandsDelimiter != null && nf instanceof DecimalFormat) {
			if (thousandsDelimiter.length() == 0) {
				nf.setGroupingUsed(false);
			}
			else {
				final DecimalFormat df = (DecimalFormat)nf;
				final DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
				symbols.setGroupingSeparator(thousandsDelimiter.charAt(0));
				df.setDecimalFormatSymbols(symbols);
				df.setGroupingUsed(true);
			}
		}
		return nf.format(v);
	}

	/**
	 * The value label of a sample: prefix, the number with the series' decimals, postfix.
	 */
	protected String valueText(final ChartSample sample) {
		final Integer d = (Integer)sampleDecimals.get(new Integer(sample.getSeries()));
		final String prefix = text("valuelabelprefix", sample.getSeries());
		final String postfix = text("valuelabelpostfix", sample.getSeries());
		return (prefix != null ? prefix : "") + formatNumber(sample.getValue(), d != null ? d.intValue() : allSampleDecimals) + (postfix != null ? postfix : "");
	}

//*
//* Legend and title
//*
	public void setLegendOn(final boolean on) {
		legendOn = on;
		changed();
	}

	public void setLegendPosition(final int position) {
		legendPosition = position;
		changed();
	}

	public void setLegendColumns(final int columns) {
		legendColumns = columns;
		changed();
	}

	public void setLegendReverseOn(final boolean on) {
		legendReverseOn = on;
		changed();
	}

	public void setLegendLabels(final String[] labels) {
		legendLabels = labels;
		changed();
	}

	public void setLegendImage(final int index, final String name) {
		if (name == null) {
			legendImages.remove(new Integer(index));
		}
		else {
			legendImages.put(new Integer(index), name);
		}
		changed();
	}

	public void setFloatingOnLegendOn(final boolean on) {
		floatingOnLegendOn = on;
		changed();
	}

	public void setTitle(final String title) {
		this.title = title;
		changed();
	}

	public void setTitleOn(final boolean on) {
		titleOn = on;
		changed();
	}

	/**
	 * Hook: the legend lists the samples (true) or the series.
	 */
	protected boolean legendBySample() {
		return data.seriesCount == 1;
	}

	protected int legendCount() {
		return legendBySample() ? data.sampleCount : data.seriesCount;
	}

	protected String legendLabel(final int i) {
		if (legendLabels != null && i < legendLabels.length && legendLabels[i] != null) {
			return legendLabels[i];
		}
		final String label = legendBySample() ? sampleLabel(i) : seriesLabel(i);
		return label != null ? label : "";
	}

	protected Color legendColor(final int i) {
		if (legendColors != null && i < legendColors.length && legendColors[i] != null) {
			return legendColors[i];
		}
		return colorAt(i);
	}

//*
//* Look
//*
	public void set3DModeOn(final boolean on) {
		threeD = on;
		changed();
	}

	public void set3DDepth(final int depth) {
		depth3D = depth;
		changed();
	}

	/**
	 * The 3D depth in pixels: 0 without 3D mode, automatic for -1.
	 */
	protected int depth() {
		if (!threeD) {
			return 0;
		}
		if (depth3D >= 0) {
			return depth3D;
		}
		return graphBounds != null ? Math.max(4, Math.min(20, graphBounds.width / Math.max(4, 4 * Math.max(1, visibleCount())))) : 10;
	}

	public void setChartForeground(final Color color) {
		chartForeground = color;
		changed();
	}

	public void setChartBackground(final Color color) {
		chartBackground = color;
		changed();
	}

	public void setImage(final String name, final Image image) {
		if (image == null) {
			images.remove(name);
		}
		else {
			images.put(name, image);
		}
		changed();
	}

	protected Image image(final String name) {
		return name != null ? (Image)images.get(name) : null;
	}

	public void setPrintAsBitmap(final boolean on) {
		printAsBitmap = on;
	}

	public void addOverlayChart(final Chart overlay) {
		if (overlay != null && overlay != this) {
			overlays.addElement(overlay);
			changed();
		}
	}

//*
//* Selection and events
//*
	public synchronized void addItemListener(final ItemListener l) {
		itemListener = AWTEventMulticaster.add(itemListener, l);
	}

	public synchronized void removeItemListener(final ItemListener l) {
		itemListener = AWTEventMulticaster.remove(itemListener, l);
	}

	public Object[] getSelectedObjects() {
		final Vector selected = new Vector();
		for (int s=0; s<data.seriesCount; s++) {
			for (int i=0; i<data.sampleCount; i++) {
				if (data.samples[s][i].isSelected()) {
					selected.addElement(data.samples[s][i]);
				}
			}
		}
		return selected.size() > 0 ? selected.toArray() : null;
	}

	/**
	 * Sends an item event to this chart's listeners, from source.
	 */
	protected void fireItem(final Object source, final Object item, final int state) {
		final ItemListener l = itemListener;
		if (l != null) {
			l.itemStateChanged(new ItemEvent((ItemSelectable)source, ItemEvent.ITEM_STATE_CHANGED, item, state));
		}
	}

	/**
	 * Selects a sample alone and tells the listeners.
	 */
	protected void select(final Chart source, final ChartSample sample) {
		for (int s=0; s<source.data.seriesCount; s++) {
			for (int i=0; i<source.data.sampleCount; i++) {
				source.data.samples[s][i].setSelected(false);
			}
		}
		sample.setSelected(true);
		fireItem(source, sample, ItemEvent.SELECTED);
		repaint();
	}

	protected void addHit(final Shape shape, final ChartSample sample) {
		hits.addElement(shape);
		hits.addElement(sample);
	}

	/**
	 * The sample drawn under the point, null where none is. The last drawn wins.
	 */
	public ChartSample getSampleAt(final Point p) {
		if (p == null) {
			return null;
		}
		for (int i=hits.size()-2; i>=0; i-=2) {
			if (((Shape)hits.elementAt(i)).contains(p)) {
				return (ChartSample)hits.elementAt(i + 1);
			}
		}
		return null;
	}

	protected void processMouseEvent(final MouseEvent e) {
		final Point p = e.getPoint();
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			zoomedOnMousePress = false;
			pressPoint = p;
			dragPoint = null;
			dragMode = DRAG_NONE;
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
				// The right button shows the chart as it was before the zoom.
				if (zoomOn) {
					unzoom();
				}
			}
			else if (scrollerBounds != null && scrollerBounds.contains(p)) {
				dragMode = DRAG_SCROLL;
				scrollTo(p);
			}
			else if (adjusterAt(p) >= 0) {
				dragMode = DRAG_ADJUST;
			}
			else if (zoomOn && graphBounds != null && graphBounds.contains(p)) {
				dragMode = DRAG_ZOOM;
			}
		}
		else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			if (dragMode == DRAG_ZOOM && dragPoint != null && Math.abs(dragPoint.x - pressPoint.x) > 4 && Math.abs(dragPoint.y - pressPoint.y) > 4) {
				zoomTo(new Rectangle(Math.min(pressPoint.x, dragPoint.x), Math.min(pressPoint.y, dragPoint.y),
					Math.abs(dragPoint.x - pressPoint.x), Math.abs(dragPoint.y - pressPoint.y)));
				zoomedOnMousePress = true;
			}
			else if (dragMode != DRAG_SCROLL && dragMode != DRAG_ADJUST && (e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
				clickAt(p);
			}
			dragMode = DRAG_NONE;
			dragPoint = null;
			repaint();
		}
		else if (e.getID() == MouseEvent.MOUSE_EXITED) {
			mouse = null;
			floating = null;
			repaint();
		}
		super.processMouseEvent(e);
	}

	/**
	 * A click on a sample selects it; one on an overlay's sample sends the overlay as source.
	 */
	protected void clickAt(final Point p) {
		for (int i=overlays.size()-1; i>=0; i--) {
			final Chart overlay = (Chart)overlays.elementAt(i);
			final ChartSample sample = overlay.getSampleAt(p);
			if (sample != null) {
				select(overlay, sample);
				return;
			}
		}
		final ChartSample sample = getSampleAt(p);
		if (sample != null) {
			select(this, sample);
		}
	}

	protected void processMouseMotionEvent(final MouseEvent e) {
		final Point p = e.getPoint();
		if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			dragPoint = p;
			if (dragMode == DRAG_SCROLL) {
				scrollTo(p);
			}
			else if (dragMode == DRAG_ADJUST) {
				adjustTo(p);
			}
			else if (dragMode == DRAG_ZOOM) {
				repaint();
			}
		}
		else {
			mouse = p;
			ChartSample over = null;
			for (int i=overlays.size()-1; i>=0 && over == null; i--) {
				over = ((Chart)overlays.elementAt(i)).getSampleAt(p);
			}
			if (over == null) {
				over = getSampleAt(p);
			}
			if (over != floating || legendAt(p) >= 0) {
				floating = over;
				repaint();
			}
		}
		newCursor = dragMode == DRAG_ZOOM ? Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
			: dragMode == DRAG_ADJUST || adjusterAt(p) >= 0 ? Cursor.getPredefinedCursor(valuesOnX() ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR)
			: normalCursor;
		setCursor(newCursor);
		super.processMouseMotionEvent(e);
	}

	/**
	 * Shows the part of the graph inside the rectangle: the samples and the values in it.
	 */
	protected void zoomTo(final Rectangle r) {
		if (plot == null || !hasAxes()) {
			return;
		}
		final int a = valuesOnX() ? r.y : r.x;
		final int b = valuesOnX() ? r.y + r.height : r.x + r.width;
		if (samplesBeforeZoom == null) {
			samplesBeforeZoom = new int[] {visibleFrom, visibleCount};
			lowerBeforeZoom = (double[])currentLower.clone();
			upperBeforeZoom = (double[])currentUpper.clone();
		}
		int from = -1, to = -1;
		for (int i=firstVisible(); i<firstVisible()+visibleCount(); i++) {
			final int pos = samplePos(i);
			if (pos >= a && pos <= b) {
				from = from < 0 ? i : from;
				to = i;
			}
		}
		for (int range=0; range<RANGES; range++) {
			if (hasRange(range)) {
				final double v1 = valueAt(range, valuesOnX() ? r.x : r.y + r.height);
				final double v2 = valueAt(range, valuesOnX() ? r.x + r.width : r.y);
				currentLower[range] = Math.min(v1, v2);
				currentUpper[range] = Math.max(v1, v2);
			}
		}
		if (from >= 0) {
			visibleFrom = from;
			visibleCount = to - from + 1;
		}
		repaint();
	}

	protected void unzoom() {
		if (samplesBeforeZoom == null) {
			return;
		}
		visibleFrom = samplesBeforeZoom[0];
		visibleCount = samplesBeforeZoom[1];
		currentLower = lowerBeforeZoom;
		currentUpper = upperBeforeZoom;
		samplesBeforeZoom = null;
		repaint();
	}

	/**
	 * Moves the window of visible samples so that it centers on the scroller position.
	 */
	protected void scrollTo(final Point p) {
		final Rectangle s = scrollerBounds;
		final int count = visibleCount();
		final double f = valuesOnX() ? (p.y - s.y) / (double)s.height : (p.x - s.x) / (double)s.width;
		visibleFrom = Math.max(0, Math.min(data.sampleCount - count, (int)Math.round(f * data.sampleCount - count / 2.0)));
		visibleCount = count;
		repaint();
	}

	protected int adjusterAt(final Point p) {
		for (int r=0; r<RANGES; r++) {
			if (adjusterHandles[r] != null && adjusterHandles[r].contains(p)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Drags the upper end shown of the range whose handle was pressed.
	 */
	protected void adjustTo(final Point p) {
		final int r = adjusterAt(pressPoint);
		if (r < 0 || plot == null) {
			return;
		}
		final int pixel = valuesOnX() ? Math.max(plot.x + 4, Math.min(plot.x + plot.width, p.x)) : Math.max(plot.y, Math.min(plot.y + plot.height - 4, p.y));
		// The whole range stays the scale of the handle while it is dragged.
		final double f = valuesOnX() ? (pixel - plot.x) / (double)plot.width : (plot.y + plot.height - pixel) / (double)plot.height;
		currentUpper[r] = lower[r] + f * (upper[r] - lower[r]);
		pressPoint = p;
		repaint();
	}

//*
//* Painting
//*
	public void update(final Graphics g) {
		paint(g);
	}

	public void print(final Graphics g) {
		if (printAsBitmap) {
			final Dimension d = getSize();
			final BufferedImage bitmap = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_RGB);
			final Graphics bg = bitmap.getGraphics();
			paint(bg);
			bg.dispose();
			g.drawImage(bitmap, 0, 0, null);
		}
		else {
			paint(g);
		}
	}

	public void paint(final Graphics g) {
		final Dimension d = getSize();
		if (d.width <= 0 || d.height <= 0) {
			return;
		}
		hits.removeAllElements();
		labelBounds.clear();
		legendBounds.removeAllElements();
		g.setColor(getBackground() != null ? getBackground() : new Color(231, 221, 231));
		g.fillRect(0, 0, d.width, d.height);
		final Rectangle area = new Rectangle(6, 6, d.width - 12, d.height - 12);
		if (titleOn && title != null) {
			g.setFont(font("titleFont"));
			g.setColor(getForeground() != null ? getForeground() : Color.black);
			final int h = drawText(g, title, area.x + area.width / 2, area.y, 1);
			area.y += h + 6;
			area.height -= h + 6;
		}
		if (legendOn) {
			paintLegend(g, area);
		}
		graphBounds = graphArea(g, area);
		paintGraph(g);
		paintFloating(g);
		if (displayVersionOn) {
			stamp.draw(g, d);
		}
	}

	/**
	 * The graph area inside what the title and legend left: automatic insets leave room for the
	 * range and sample labels, and a set inset replaces that side's room.
	 */
	protected Rectangle graphArea(final Graphics g, final Rectangle area) {
		final FontMetrics rm = g.getFontMetrics(font("rangelabelfont"));
		final FontMetrics sm = g.getFontMetrics(font("samplelabelfont"));
		int top = 8, right = 10, bottom = 8, left = 10;
		if (hasAxes()) {
			final int labelWidth = rm.stringWidth(formatNumber(-888888.88, 2)) / 2 + 10;
			final int[] sides = new int[2];
			for (int r=0; r<RANGES; r++) {
				if (rangeShown(r)) {
					sides[rangePositions[r] == 1 ? 1 : 0] += valuesOnX() ? rm.getHeight() + 6 : labelWidth;
				}
			}
			final int sampleRoom = sampleLabelsOn && (sampleLabelStyle == 2 || sampleLabelStyle == 4) ? sm.getHeight() + 6 : 4;
			final int axisLabel = text("sampleaxislabel", -1) != null ? g.getFontMetrics(font("sampleaxislabelfont")).getHeight() + 2 : 0;
			final int scroller = scrollerWanted() ? 16 : 0;
			final int rangeAxisLabel = text("rangeaxislabel", -1) != null ? g.getFontMetrics(font("rangeaxislabelfont")).getHeight() + 2 : 0;
			if (valuesOnX()) {
				bottom += sides[0] + rangeAxisLabel;
				top += sides[1] + rm.getHeight() / 2;
				left += Math.max(sampleRoom == 4 ? 0 : maxSampleLabelWidth(sm), 0) + axisLabel + scroller;
				right += rm.stringWidth(formatNumber(-888888.88, 2)) / 2;
			}
			else {
				left += sides[0];
				right += sides[1];
				top += rm.getHeight() / 2 + rangeAxisLabel;
				bottom += sampleRoom + axisLabel + scroller;
			}
		}
		top = graphInsets[0] >= 0 ? graphInsets[0] : top;
		right = graphInsets[1] >= 0 ? graphInsets[1] : right;
		bottom = graphInsets[2] >= 0 ? graphInsets[2] : bottom;
		left = graphInsets[3] >= 0 ? graphInsets[3] : left;
		return new Rectangle(area.x + left, area.y + top, Math.max(10, area.width - left - right), Math.max(10, area.height - top - bottom));
	}

	private int maxSampleLabelWidth(final FontMetrics fm) {
		int w = 0;
		for (int i=0; i<data.sampleCount; i++) {
			final String label = sampleLabel(i);
			w = Math.max(w, label != null ? fm.stringWidth(label) : 0);
		}
		return w + 6;
	}

	protected boolean rangeShown(final int r) {
		return rangeOn[r] && hasRange(r);
	}

	protected boolean scrollerWanted() {
		return sampleScrollerOn && hasAxes() && data.sampleCount > 0;
	}

	/**
	 * Draws the graph: the grid and axes, the data through paintData, target lines, free labels
	 * and the overlays. Charts without axes get only the data, labels and overlays.
	 */
	protected void paintGraph(final Graphics g) {
		final Rectangle gb = graphBounds;
		final int depth = hasAxes() ? depth() : 0;
		plot = new Rectangle(gb.x, gb.y + depth, gb.width - depth, gb.height - depth);
		if (hasAxes()) {
			for (int r=0; r<RANGES; r++) {
				if (hasRange(r)) {
					computeRange(r);
				}
			}
			paintGrid(g, depth);
		}
		final Shape clip = g.getClip();
		// The labels at the ends of the data may reach a little past the graph area.
		g.clipRect(gb.x - 20, gb.y - 20, gb.width + 40, gb.height + 40);
		paintData(g);
		g.setClip(clip);
		if (hasAxes()) {
			paintAxes(g);
			paintTargetLines(g);
		}
		paintFreeLabels(g);
		for (int i=0; i<overlays.size(); i++) {
			((Chart)overlays.elementAt(i)).paintOverlay(g, gb);
		}
		if (dragMode == DRAG_ZOOM && dragPoint != null) {
			g.setColor(Color.darkGray);
			g.drawRect(Math.min(pressPoint.x, dragPoint.x), Math.min(pressPoint.y, dragPoint.y), Math.abs(dragPoint.x - pressPoint.x), Math.abs(dragPoint.y - pressPoint.y));
		}
	}

	/**
	 * Draws this chart's data, without axes or legend, over another chart's graph area.
	 */
	protected void paintOverlay(final Graphics g, final Rectangle area) {
		hits.removeAllElements();
		labelBounds.clear();
		graphBounds = area;
		plot = new Rectangle(area);
		for (int r=0; r<RANGES; r++) {
			if (hasRange(r)) {
				computeRange(r);
			}
		}
		final Shape clip = g.getClip();
		g.clipRect(area.x - 1, area.y - 1, area.width + 2, area.height + 2);
		paintData(g);
		g.setClip(clip);
	}

	/**
	 * Hook: draws the data into plot, adding a hit shape for each sample drawn.
	 */
	protected void paintData(final Graphics g) {
	}

	/**
	 * The background of the graph, the grid image, value lines, default grid lines and grid lines,
	 * at the back plane in 3D mode.
	 */
	protected void paintGrid(final Graphics g, final int depth) {
		final Rectangle back = new Rectangle(plot.x + depth, plot.y - depth, plot.width, plot.height);
		g.setColor(chartBackground);
		if (depth > 0) {
			g.fillPolygon(new int[] {plot.x, back.x, back.x + back.width, back.x + back.width, plot.x + plot.width, plot.x},
				new int[] {plot.y + plot.height, back.y + back.height, back.y + back.height, back.y, back.y, plot.y}, 6);
		}
		g.fillRect(back.x, back.y, back.width, back.height);
		final Image img = image(gridImage);
		if (img != null) {
			g.drawImage(img, back.x, back.y, back.width, back.height, this);
		}
		final int length = valuesOnX() ? plot.width : plot.height;
		if (valueLinesOn) {
			g.setColor(valueLinesColor);
			final double interval = tickInterval(0, length);
			for (double v=Math.ceil(shownLower[0] / interval) * interval; v<=shownUpper[0] + interval * 1e-9; v+=interval) {
				gridLine(g, valuePos(0, v), depth);
			}
		}
		if (gridLines != null) {
			for (int i=0; i<gridLines.length; i++) {
				g.setColor(gridLineColors != null && i < gridLineColors.length && gridLineColors[i] != null ? gridLineColors[i] : gridLinesColor);
				if (gridLines[i] >= shownLower[0] && gridLines[i] <= shownUpper[0]) {
					gridLine(g, valuePos(0, gridLines[i]), depth);
				}
			}
		}
		if (defaultGridLinesOn) {
			g.setColor(defaultGridLinesColor);
			if (defaultGridIncrement > 0) {
				for (double v=defaultGridStart; v<=sampleAxisHigh; v+=defaultGridIncrement) {
					crossLine(g, sampleAxisPos(v), depth);
				}
			}
			else {
				for (int i=1; i<visibleCount(); i++) {
					crossLine(g, samplePos(firstVisible() + i) - (int)(slot() / 2), depth);
				}
			}
		}
		g.setColor(chartForeground);
		g.drawRect(back.x, back.y, back.width, back.height);
		if (depth > 0) {
			g.drawLine(plot.x, plot.y + plot.height, back.x, back.y + back.height);
			g.drawLine(plot.x, plot.y, back.x, back.y);
		}
	}

	/**
	 * A line across the graph at a pixel of the value axis.
	 */
	private void gridLine(final Graphics g, final int pos, final int depth) {
		if (valuesOnX()) {
			g.drawLine(pos, plot.y + plot.height, pos + depth, plot.y + plot.height - depth);
			g.drawLine(pos + depth, plot.y + plot.height - depth, pos + depth, plot.y - depth);
		}
		else {
			g.drawLine(plot.x, pos, plot.x + depth, pos - depth);
			g.drawLine(plot.x + depth, pos - depth, plot.x + plot.width + depth, pos - depth);
		}
	}

	/**
	 * A line across the graph at a pixel of the sample axis.
	 */
	private void crossLine(final Graphics g, final int pos, final int depth) {
		if (valuesOnX()) {
			g.drawLine(plot.x + depth, pos - depth, plot.x + plot.width + depth, pos - depth);
		}
		else {
			g.drawLine(pos + depth, plot.y - depth, pos + depth, plot.y + plot.height - depth);
		}
	}

	/**
	 * The range axes with their labels, the sample labels below the axis, the axis labels, the
	 * range adjusters and the sample scroller.
	 */
	protected void paintAxes(final Graphics g) {
		final FontMetrics rm = g.getFontMetrics(font("rangelabelfont"));
		final int[] offset = new int[2];
		for (int r=0; r<RANGES; r++) {
			adjusterHandles[r] = null;
			if (!rangeShown(r)) {
				continue;
			}
			final int side = rangePositions[r] == 1 ? 1 : 0;
			final Color color = rangeColors[r] != null ? rangeColors[r] : chartForeground;
			g.setColor(color);
			g.setFont(font("rangelabelfont"));
			final int axis = valuesOnX() ? (side == 0 ? plot.y + plot.height + offset[0] : plot.y - offset[1]) : (side == 0 ? plot.x - offset[0] : plot.x + plot.width + offset[1]);
			if (valuesOnX()) {
				g.drawLine(plot.x, axis, plot.x + plot.width, axis);
			}
			else {
				g.drawLine(axis, plot.y, axis, plot.y + plot.height);
			}
			int room = 0;
			final double interval = tickInterval(r, valuesOnX() ? plot.width : plot.height);
			final String prefix = text("rangelabelprefix", r + 1), postfix = text("rangelabelpostfix", r + 1);
			for (double v=Math.ceil(shownLower[r] / interval) * interval; v<=shownUpper[r] + interval * 1e-9; v+=interval) {
				final int pos = valuePos(r, v);
				final int dir = side == 0 ? -1 : 1;
				if (valuesOnX()) {
					g.drawLine(pos, axis, pos, axis - dir * 4);
				}
				else {
					g.drawLine(axis, pos, axis + dir * 4, pos);
				}
				if (rangeLabelsOn[r]) {
					final String label = (prefix != null ? prefix : "") + formatNumber(Math.abs(v) < interval * 1e-9 ? 0 : v, rangeDecimals[r]) + (postfix != null ? postfix : "");
					if (valuesOnX()) {
						drawText(g, label, pos, side == 0 ? axis + 5 : axis - 5 - rm.getHeight(), 1);
						room = Math.max(room, rm.getHeight() + 6);
					}
					else {
						drawText(g, label, side == 0 ? axis - 6 : axis + 6, pos - rm.getHeight() / 2, side == 0 ? 2 : 0);
						room = Math.max(room, rm.stringWidth(label) + 10);
					}
				}
			}
			final String axisLabel = text("rangeaxislabel", r == 0 ? -1 : r + 1);
			if (axisLabel != null && (r == 0 || namedTexts.get("rangeaxislabel_" + (r + 1)) != null)) {
				g.setFont(font("rangeaxislabelfont"));
				if (valuesOnX()) {
					drawText(g, axisLabel, plot.x + plot.width / 2, side == 0 ? axis + room : axis - room - g.getFontMetrics().getHeight(), 1);
				}
				else {
					drawText(g, axisLabel, axis, graphBounds.y - g.getFontMetrics().getHeight() - rm.getHeight() / 2, side == 0 ? 0 : 2);
				}
			}
			if (rangeAdjusterOn[r]) {
				paintAdjuster(g, r, axis);
			}
			offset[side] += room;
		}
		paintSampleAxis(g);
	}

	/**
	 * The handle of a range's adjuster: a triangle at the upper end shown, on the adjuster side.
	 */
	private void paintAdjuster(final Graphics g, final int r, final int axis) {
		final double f = (shownUpper[r] - lower[r]) / (upper[r] - lower[r]);
		final Polygon handle = new Polygon();
		if (valuesOnX()) {
			final int x = plot.x + (int)Math.round(Math.max(0, Math.min(1, f)) * plot.width);
			final int y = rangeAdjusterPosition == 1 ? plot.y + 2 : plot.y + plot.height - 2;
			final int dir = rangeAdjusterPosition == 1 ? 1 : -1;
			handle.addPoint(x, y);
			handle.addPoint(x - 6, y + dir * 10);
			handle.addPoint(x + 6, y + dir * 10);
		}
		else {
			final int y = plot.y + plot.height - (int)Math.round(Math.max(0, Math.min(1, f)) * plot.height);
			// The handle points from the graph's edge into it, clear of the range labels.
			final int x = rangeAdjusterPosition == 1 ? plot.x + plot.width - 2 : plot.x + 2;
			final int dir = rangeAdjusterPosition == 1 ? -1 : 1;
			handle.addPoint(x, y);
			handle.addPoint(x + dir * 10, y - 6);
			handle.addPoint(x + dir * 10, y + 6);
		}
		g.setColor(Color.gray);
		g.fillPolygon(handle);
		g.setColor(chartForeground);
		g.drawPolygon(handle);
		adjusterHandles[r] = handle.getBounds();
		adjusterHandles[r].grow(3, 3);
	}

	/**
	 * The sample labels below the axis, the sample axis label and the scroller.
	 */
	protected void paintSampleAxis(final Graphics g) {
		g.setFont(font("samplelabelfont"));
		final FontMetrics fm = g.getFontMetrics();
		int below = valuesOnX() ? plot.x - 6 : plot.y + plot.height + 4;
		if (sampleLabelsOn && (sampleLabelStyle == 2 || sampleLabelStyle == 4)) {
			final int step = labelStep(fm);
			for (int i=firstVisible(); i<firstVisible()+visibleCount(); i+=step) {
				final String label = sampleLabel(i);
				if (label != null) {
					g.setColor(sampleLabelColor(i));
					if (valuesOnX()) {
						drawText(g, label, below, samplePos(i) - fm.getHeight() / 2, 2);
					}
					else {
						drawText(g, label, samplePos(i), below, 1);
					}
				}
			}
			below += valuesOnX() ? -maxSampleLabelWidth(fm) : fm.getHeight() + 2;
		}
		final String axisLabel = text("sampleaxislabel", -1);
		if (axisLabel != null) {
			g.setFont(font("sampleaxislabelfont"));
			g.setColor(chartForeground);
			if (valuesOnX()) {
				drawText(g, axisLabel, graphBounds.x - 4, graphBounds.y - g.getFontMetrics().getHeight() - 2, 2);
			}
			else {
				below += drawText(g, axisLabel, plot.x + plot.width / 2, below, 1) + 2;
			}
		}
		scrollerBounds = null;
		if (scrollerWanted()) {
			scrollerBounds = valuesOnX() ? new Rectangle(graphBounds.x - 16 - (plot.x - 6 - below), plot.y, 12, plot.height)
				: new Rectangle(plot.x, below + 2, plot.width, 12);
			g.setColor(Color.lightGray);
			g.fillRect(scrollerBounds.x, scrollerBounds.y, scrollerBounds.width, scrollerBounds.height);
			final double f0 = firstVisible() / (double)data.sampleCount, f1 = (firstVisible() + visibleCount()) / (double)data.sampleCount;
			g.setColor(Color.gray);
			if (valuesOnX()) {
				g.fillRect(scrollerBounds.x, scrollerBounds.y + (int)(f0 * scrollerBounds.height), 12, Math.max(4, (int)((f1 - f0) * scrollerBounds.height)));
			}
			else {
				g.fillRect(scrollerBounds.x + (int)(f0 * scrollerBounds.width), scrollerBounds.y, Math.max(4, (int)((f1 - f0) * scrollerBounds.width)), 12);
			}
			g.setColor(chartForeground);
			g.drawRect(scrollerBounds.x, scrollerBounds.y, scrollerBounds.width, scrollerBounds.height);
		}
	}

	/**
	 * Every how many samples a sample label is drawn: auto label spacing (set by the bar and line
	 * charts) skips some so that none overlap.
	 */
	protected int labelStep(final FontMetrics fm) {
		if (!autoLabelSpacingOn) {
			return 1;
		}
		int widest = 0;
		for (int i=0; i<data.sampleCount; i++) {
			final String label = sampleLabel(i);
			widest = Math.max(widest, label != null ? (valuesOnX() ? fm.getHeight() : fm.stringWidth(label)) : 0);
		}
		return Math.max(1, (int)Math.ceil((widest + 6) / Math.max(1, slot())));
	}

	/**
	 * The color of a sample's label: the selection color for a selected sample.
	 */
	protected Color sampleLabelColor(final int i) {
		if (sampleLabelSelectionColor != null) {
			for (int s=0; s<data.seriesCount; s++) {
				if (data.samples[s][i].isSelected()) {
					return sampleLabelSelectionColor;
				}
			}
		}
		return colorIn(sampleLabelColors, i, chartForeground);
	}

	protected void paintTargetLines(final Graphics g) {
		g.setFont(baseFont());
		final FontMetrics fm = g.getFontMetrics();
		for (int i=0; i<targetLines.size(); i++) {
			final Object[] line = (Object[])targetLines.elementAt(i);
			final double v = ((Double)line[1]).doubleValue();
			if (v < shownLower[0] || v > shownUpper[0]) {
				continue;
			}
			final int align = ((Integer)line[3]).intValue();
			final int pos = valuePos(0, v);
			g.setColor((Color)line[2]);
			final String text = align == 1 ? (String)line[0] : align == 2 ? formatNumber(v, -1) : line[0] + " " + formatNumber(v, -1);
			final boolean end = targetLabelsPosition != 0;
			if (valuesOnX()) {
				g.drawLine(pos, plot.y, pos, plot.y + plot.height);
				drawText(g, text, pos + 2, end ? plot.y : plot.y + plot.height - fm.getHeight(), 0);
			}
			else {
				g.drawLine(plot.x, pos, plot.x + plot.width, pos);
				drawText(g, text, end ? plot.x + plot.width - 2 : plot.x + 2, pos - fm.getHeight(), end ? 2 : 0);
			}
		}
	}

	/**
	 * The free labels, each at its sample or value; their rectangles are kept for getLabelAt.
	 */
	protected void paintFreeLabels(final Graphics g) {
		for (final Enumeration e=freeLabels.keys(); e.hasMoreElements(); ) {
			final String id = (String)e.nextElement();
			final Object[] label = (Object[])freeLabels.get(id);
			final double[] at = (double[])label[2];
			final int[] align = (int[])label[3];
			final Point p = labelPoint(((Boolean)label[1]).booleanValue(), at[0], at[1]);
			if (p == null) {
				continue;
			}
			g.setFont(font("labelfont"));
			g.setColor(chartForeground);
			final FontMetrics fm = g.getFontMetrics();
			final String[] lines = split((String)label[0], "\n");
			final int height = lines.length * fm.getHeight();
			final int y = align[1] == 0 ? p.y - height - 2 : align[1] == 1 ? p.y - height / 2 : p.y + 2;
			drawText(g, (String)label[0], p.x, y, align[0]);
			int width = 0;
			for (int i=0; i<lines.length; i++) {
				width = Math.max(width, fm.stringWidth(lines[i]));
			}
			labelBounds.put(id, new Rectangle(align[0] == 0 ? p.x : align[0] == 1 ? p.x - width / 2 : p.x - width, y, width, height));
		}
	}

	/**
	 * The point of a free label: at a sample's value (index, series), or at (sample axis scale,
	 * value of range 0). Null where it is not shown.
	 */
	protected Point labelPoint(final boolean byIndex, final double a, final double b) {
		if (plot == null) {
			return null;
		}
		if (!hasAxes()) {
			final ChartSample sample = byIndex ? getSample((int)b, (int)a) : null;
			for (int i=hits.size()-2; sample != null && i>=0; i-=2) {
				if (hits.elementAt(i + 1) == sample) {
					final Rectangle r = ((Shape)hits.elementAt(i)).getBounds();
					return new Point(r.x + r.width / 2, r.y + r.height / 2);
				}
			}
			return byIndex ? null : new Point(plot.x + (int)(plot.width * (a - sampleAxisLow) / (sampleAxisHigh - sampleAxisLow)), plot.y + plot.height - (int)(plot.height * b / 100));
		}
		if (byIndex) {
			final ChartSample sample = getSample((int)b, (int)a);
			if (sample == null || !isVisible((int)a)) {
				return null;
			}
			return pt(samplePos((int)a), sample.hasValue() ? valuePos(rangeOf((int)b), stackedValue(sample)) : basePos(0));
		}
		return pt(sampleAxisPos(a), valuePos(0, b));
	}

	/**
	 * A sample's value, added to those of the series below it where the chart is stacked.
	 */
	protected double stackedValue(final ChartSample sample) {
		double v = sample.getValue();
		if (isStacked()) {
			for (int s=0; s<sample.getSeries(); s++) {
				final ChartSample below = data.samples[s][sample.getIndex()];
				if (below.hasValue() && (below.getValue() >= 0) == (sample.getValue() >= 0)) {
					v += below.getValue();
				}
			}
		}
		return v;
	}

	/**
	 * The legend in its place; the area shrinks by its size.
	 */
	protected void paintLegend(final Graphics g, final Rectangle area) {
		final int count = legendCount();
		if (count <= 0) {
			return;
		}
		g.setFont(font("legendfont"));
		final FontMetrics fm = g.getFontMetrics();
		final int box = fm.getAscent();
		int itemWidth = 0;
		for (int i=0; i<count; i++) {
			itemWidth = Math.max(itemWidth, fm.stringWidth(legendLabel(i)) + box + 12);
		}
		final boolean side = legendPosition == 0 || legendPosition == 1;
		int columns = legendColumns > 0 ? legendColumns : side ? 1 : Math.max(1, Math.min(count, area.width / Math.max(1, itemWidth)));
		columns = Math.min(columns, count);
		final int rows = (count + columns - 1) / columns;
		final int rowHeight = fm.getHeight() + 2;
		final int width = columns * itemWidth + 4, height = rows * rowHeight + 4;
		int x, y;
		if (side) {
			x = legendPosition == 1 ? area.x + area.width - width : area.x;
			y = area.y + Math.max(0, (area.height - height) / 2);
			area.width -= width + 8;
			if (legendPosition == 0) {
				area.x += width + 8;
			}
		}
		else {
			x = area.x + Math.max(0, (area.width - width) / 2);
			y = legendPosition == 2 ? area.y : area.y + area.height - height;
			area.height -= height + 6;
			if (legendPosition == 2) {
				area.y += height + 6;
			}
		}
		for (int n=0; n<count; n++) {
			final int i = legendReverseOn ? count - 1 - n : n;
			final int ix = x + 2 + (n % columns) * itemWidth, iy = y + 2 + (n / columns) * rowHeight;
			final Image img = image((String)legendImages.get(new Integer(i)));
			if (img != null) {
				g.drawImage(img, ix, iy + 1, box, box, this);
			}
			else {
				g.setColor(legendColor(i));
				g.fillRect(ix, iy + 1, box, box);
				g.setColor(chartForeground);
				g.drawRect(ix, iy + 1, box, box);
			}
			g.setColor(getForeground() != null ? getForeground() : Color.black);
			g.drawString(legendLabel(i), ix + box + 6, iy + fm.getAscent());
			legendBounds.addElement(new Rectangle(ix, iy, itemWidth, rowHeight));
		}
	}

	/**
	 * The index of the legend entry under the point, else -1.
	 */
	protected int legendAt(final Point p) {
		for (int n=0; n<legendBounds.size(); n++) {
			if (((Rectangle)legendBounds.elementAt(n)).contains(p)) {
				return legendReverseOn ? legendCount() - 1 - n : n;
			}
		}
		return -1;
	}

	/**
	 * The floating label by the mouse: the sample, series and value labels whose style is
	 * floating, for the sample under the mouse or, unless floatingOnLegendOff, the legend entry.
	 */
	protected void paintFloating(final Graphics g) {
		if (mouse == null) {
			return;
		}
		String text = null;
		if (floating != null) {
			text = floatingText(floating);
		}
		else if (floatingOnLegendOn && legendAt(mouse) >= 0) {
			text = legendLabel(legendAt(mouse));
		}
		if (text != null && text.length() > 0) {
			drawFloatingBox(g, text);
		}
	}

	/**
	 * A floating label: a box with the text beside the mouse, in floatingLabelFont.
	 */
	protected void drawFloatingBox(final Graphics g, final String text) {
		g.setFont(font("floatinglabelfont"));
		final FontMetrics fm = g.getFontMetrics();
		final int w = fm.stringWidth(text) + 8, h = fm.getHeight() + 4;
		final int x = Math.min(mouse.x + 12, getSize().width - w - 1), y = Math.max(0, mouse.y - h - 4);
		g.setColor(new Color(255, 255, 225));
		g.fillRect(x, y, w, h);
		g.setColor(Color.black);
		g.drawRect(x, y, w, h);
		g.drawString(text, x + 4, y + 2 + fm.getAscent());
	}

	/**
	 * The floating label of a sample: its sample, series and value labels whose style is floating.
	 */
	protected String floatingText(final ChartSample sample) {
		final StringBuffer sb = new StringBuffer();
		if (sampleLabelsOn && (sampleLabelStyle == 3 || sampleLabelStyle == 4) && sampleLabel(sample.getIndex()) != null) {
			sb.append(sampleLabel(sample.getIndex()));
		}
		if (seriesLabelsOn && seriesLabelStyle == 3 && seriesLabel(sample.getSeries()) != null) {
			sb.append(sb.length() > 0 ? " " : "").append(seriesLabel(sample.getSeries()));
		}
		if (valueLabelStyle == 3 && sample.hasValue()) {
			sb.append(sb.length() > 0 ? ": " : "").append(valueText(sample));
		}
		return sb.toString();
	}

	/**
	 * Draws text whose lines split at "\n"; hAlign 0 starts at x, 1 centers on it, 2 ends at it;
	 * y is the top. Returns the height drawn.
	 */
	protected int drawText(final Graphics g, final String text, final int x, final int y, final int hAlign) {
		final FontMetrics fm = g.getFontMetrics();
		final String[] lines = split(text, "\n");
		for (int i=0; i<lines.length; i++) {
			final int w = fm.stringWidth(lines[i]);
			final int lx = hAlign == 1 ? x - w / 2 : hAlign == 2 ? x - w : x;
			g.drawString(lines[i], lx, y + i * fm.getHeight() + fm.getAscent());
		}
		return lines.length * fm.getHeight();
	}

	/**
	 * A label drawn pointing: moved away from the point by a short line.
	 */
	protected void drawPointing(final Graphics g, final String text, final int x, final int y, final int dx, final int dy) {
		g.drawLine(x, y, x + dx, y + dy);
		final FontMetrics fm = g.getFontMetrics();
		drawText(g, text, x + dx + (dx >= 0 ? 2 : -2), y + dy - fm.getHeight() / 2, dx >= 0 ? 0 : 2);
	}
}
