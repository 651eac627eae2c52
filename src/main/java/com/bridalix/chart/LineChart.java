package com.bridalix.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Hashtable;

/**
 * A line chart: each series a line through its samples, over the same axes, legend and labels
 * as the bar chart. Per-series settings are kept under the series index; index -1 holds the
 * value for all series.
 */
public class LineChart extends Chart {
	protected Hashtable linesOn, connected, lineWidths, lineStrokes, highlightOn, highlightStyles, highlightSizes, highlightImages;
	protected boolean stackedOn;

	protected void initSettings() {
		super.initSettings();
		linesOn = perSeries(Boolean.TRUE);
		connected = perSeries(Boolean.FALSE);
		lineWidths = perSeries(Integer.valueOf(2));
		lineStrokes = new Hashtable();
		highlightOn = perSeries(Boolean.FALSE);
		highlightStyles = perSeries(Integer.valueOf(0));
		highlightSizes = perSeries(Integer.valueOf(6));
		highlightImages = new Hashtable();
		stackedOn = false;
	}

	private static Hashtable perSeries(final Object all) {
		final Hashtable t = new Hashtable();
		t.put(Integer.valueOf(-1), all);
		return t;
	}

	/**
	 * Sets a series' value; series -1 sets all series and drops the single ones.
	 */
	private void put(final Hashtable t, final int series, final Object value) {
		if (series < 0) {
			t.clear();
		}
		t.put(Integer.valueOf(Math.max(-1, series)), value);
		changed();
	}

	private static Object get(final Hashtable t, final int series) {
		final Object v = t.get(Integer.valueOf(series));
		return v != null ? v : t.get(Integer.valueOf(-1));
	}

	private static boolean on(final Hashtable t, final int series) {
		return Boolean.TRUE.equals(get(t, series));
	}

	private static int num(final Hashtable t, final int series) {
		return ((Integer)get(t, series)).intValue();
	}

	public void setSeriesLinesOn(final boolean on) {
		put(linesOn, -1, Boolean.valueOf(on));
	}

	public void setSeriesLineOn(final int series, final boolean on) {
		put(linesOn, series, Boolean.valueOf(on));
	}

	/**
	 * A connected series draws its line over missing values; otherwise a missing value breaks it.
	 */
	public void setConnectedLinesOn(final int series, final boolean on) {
		put(connected, series, Boolean.valueOf(on));
	}

	/**
	 * The line width in pixels; 0 draws no line.
	 */
	public void setLineWidth(final int series, final int width) {
		put(lineWidths, series, Integer.valueOf(width));
	}

	/**
	 * The dash lengths of a series' line, on and off in turn; null or no positive length is solid.
	 */
	public void setLineStroke(final int series, final int[] dashes) {
		if (dashes == null) {
			lineStrokes.remove(Integer.valueOf(series));
			changed();
		}
		else {
			put(lineStrokes, series, dashes);
		}
	}

	public void setStackedOn(final boolean on) {
		stackedOn = on;
		changed();
	}

	public void setSampleHighlightOn(final int series, final boolean on) {
		put(highlightOn, series, Boolean.valueOf(on));
	}

	/**
	 * Styles 0..8: circle, circle_opaque, circle_filled, square, square_opaque, square_filled,
	 * diamond, diamond_opaque, diamond_filled; any other style is a circle.
	 */
	public void setSampleHighlightStyle(final int series, final int style, final int size) {
		if (series < 0) {
			highlightSizes.clear();
		}
		highlightSizes.put(Integer.valueOf(Math.max(-1, series)), Integer.valueOf(size));
		put(highlightStyles, series, Integer.valueOf(style >= 0 && style <= 8 ? style : 0));
	}

	public int getSampleHighlightStyle(final int series) {
		return num(highlightStyles, series);
	}

	public int getSampleHighlightSize(final int series) {
		return num(highlightSizes, series);
	}

	/**
	 * An image (registered by setImage under name) drawn centered on the points instead of the
	 * marker: for all samples (-1, -1), a series (series, -1) or one sample. A set image is drawn
	 * whether the series' highlight is on or not, since naming it asks for it.
	 */
	public void setSampleHighlightImage(final int series, final int sample, final String name) {
		final String key = series < 0 ? "" : sample < 0 ? "" + series : series + "_" + sample;
		if (name == null) {
			highlightImages.remove(key);
		}
		else {
			highlightImages.put(key, name);
		}
		changed();
	}

	public void setAutoLabelSpacingOn(final boolean on) {
		autoLabelSpacingOn = on;
		changed();
	}

	protected boolean isStacked() {
		return stackedOn;
	}

	/**
	 * The legend lists the series, also where there is only one.
	 */
	protected boolean legendBySample() {
		return false;
	}

	protected Image highlightImage(final int series, final int index) {
		Image img = image((String)highlightImages.get(series + "_" + index));
		if (img == null) {
			img = image((String)highlightImages.get("" + series));
		}
		return img != null ? img : image((String)highlightImages.get(""));
	}

	/**
	 * The dashed or solid stroke of a series.
	 */
	protected BasicStroke stroke(final int series, final int width) {
		final int[] dashes = (int[])get(lineStrokes, series);
		float[] dash = null;
		float sum = 0;
		for (int i=0; dashes != null && i<dashes.length; i++) {
			sum += Math.max(0, dashes[i]);
		}
		if (sum > 0) {
			dash = new float[dashes.length];
			for (int i=0; i<dash.length; i++) {
				dash[i] = Math.max(0, dashes[i]);
			}
		}
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, 0);
	}

	/**
	 * Draws one connected run of n points (the arrays may be longer); the caller has set the
	 * stroke and color.
	 */
	protected void paintSeriesPath(final Graphics2D g, final int[] xs, final int[] ys, final int n) {
		g.drawPolyline(xs, ys, n);
	}

	/**
	 * The lines, then the markers and the labels over them; each point drawn is a hit.
	 */
	protected void paintData(final Graphics graphics) {
		final Graphics2D g = (Graphics2D)graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final int first = firstVisible(), count = visibleCount();
		// The lines end at the graph frame, like the bars clamped to the shown range.
		g.clipRect(plot.x, plot.y, plot.width, plot.height);
		final int[][] xs = new int[data.seriesCount][count], ys = new int[data.seriesCount][count];
		for (int s=0; s<data.seriesCount; s++) {
			for (int n=0; n<count; n++) {
				final ChartSample sample = data.samples[s][first + n];
				xs[s][n] = samplePos(first + n);
				ys[s][n] = sample.hasValue() ? valuePos(rangeOf(s), stackedValue(sample)) : Integer.MIN_VALUE;
			}
			final int width = num(lineWidths, s);
			if (!on(linesOn, s) || width <= 0) {
				continue;
			}
			g.setColor(colorAt(s));
			g.setStroke(stroke(s, width));
			final int[] runX = new int[count], runY = new int[count];
			int run = 0;
			for (int n=0; n<=count; n++) {
				final boolean missing = n == count || ys[s][n] == Integer.MIN_VALUE;
				if (!missing) {
					runX[run] = xs[s][n];
					runY[run++] = ys[s][n];
				}
				if ((n == count || missing && !on(connected, s)) && run > 0) {
					if (run > 1) {
						paintSeriesPath(g, runX, runY, run);
					}
					run = 0;
				}
			}
		}
		// Markers and labels of the points inside the plot are not cut at its edges (an overlay
		// chart has no size of its own, so the room is taken from the graph area).
		g.setStroke(new BasicStroke(1));
		final Rectangle room = new Rectangle(graphBounds.x - 40, graphBounds.y - 40, graphBounds.width + 80, graphBounds.height + 80);
		g.setClip(getWidth() > 0 ? room.intersection(new Rectangle(getSize())) : room);
		for (int s=0; s<data.seriesCount; s++) {
			final int size = Math.max(1, num(highlightSizes, s)), half = size / 2;
			for (int n=0; n<count; n++) {
				if (ys[s][n] < plot.y - 1 || ys[s][n] > plot.y + plot.height + 1) {
					ys[s][n] = Integer.MIN_VALUE;
				}
				else {
					final int x = xs[s][n], y = ys[s][n];
					final Image img = highlightImage(s, first + n);
					if (img != null) {
						g.drawImage(img, x - img.getWidth(this) / 2, y - img.getHeight(this) / 2, this);
					}
					else if (on(highlightOn, s)) {
						paintMarker(g, num(highlightStyles, s), x, y, size, colorAt(s));
					}
					final int h = Math.max(4, half + 2);
					addHit(new Rectangle(x - h, y - h, 2 * h, 2 * h), data.samples[s][first + n]);
				}
			}
		}
		final int step = labelStep(g.getFontMetrics(font("samplelabelfont")));
		for (int s=0; s<data.seriesCount; s++) {
			int last = -1;
			for (int n=0; n<count; n++) {
				if (ys[s][n] != Integer.MIN_VALUE) {
					last = n;
					paintLabels(g, data.samples[s][first + n], xs[s][n], ys[s][n], n % step == 0, false);
				}
			}
			if (last >= 0) {
				paintLabels(g, data.samples[s][first + last], xs[s][last], ys[s][last], false, true);
			}
		}
		g.dispose();
	}

	/**
	 * A marker of a style: 0..2 circle, 3..5 square, 6..8 diamond; outlined, filled with the
	 * chart background (opaque) or filled with the color.
	 */
	protected void paintMarker(final Graphics g, final int style, final int x, final int y, final int size, final Color color) {
		final int shape = style / 3, fill = style % 3, h = size / 2;
		final int[] dx = {x, x + h, x, x - h}, dy = {y - h, y, y + h, y};
		if (fill > 0) {
			g.setColor(fill == 1 ? chartBackground : color);
			if (shape == 0) {
				g.fillOval(x - h, y - h, size, size);
			}
			else if (shape == 1) {
				g.fillRect(x - h, y - h, size, size);
			}
			else {
				g.fillPolygon(dx, dy, 4);
			}
		}
		g.setColor(color);
		if (shape == 0) {
			g.drawOval(x - h, y - h, size, size);
		}
		else if (shape == 1) {
			g.drawRect(x - h, y - h, size, size);
		}
		else {
			g.drawPolygon(dx, dy, 4);
		}
	}

	/**
	 * The value label and, on series 0, the sample label of a point (withSample: not skipped by
	 * the label spacing), or the series label at the series' last point (series).
	 */
	protected void paintLabels(final Graphics g, final ChartSample sample, final int x, final int y, final boolean withSample, final boolean series) {
		final int s = sample.getSeries(), i = sample.getIndex();
		final int lift = num(highlightSizes, s) / 2;
		int row = 0;
		if (series) {
			if (seriesLabelsOn && seriesLabel(s) != null && seriesLabelStyle != 3) {
				g.setFont(font(namedFonts.get("serieslabelfont_" + s) != null ? "serieslabelfont_" + s : "serieslabelfont"));
				g.setColor(colorIn(seriesLabelColors, s, chartForeground));
				row = (valueLabelsOn(s) && valueLabelStyle != 3 ? 1 : 0) + (s == 0 && showsSampleLabel(i) ? 1 : 0);
				paintLabel(g, seriesLabel(s), x, y, seriesLabelStyle, row, lift);
			}
			return;
		}
		if (valueLabelsOn(s) && valueLabelStyle != 3) {
			g.setFont(font("valuelabelfont"));
			g.setColor(colorIn(valueLabelColors, s, chartForeground));
			paintLabel(g, valueText(sample), x, y, valueLabelStyle, row++, lift);
		}
		if (s == 0 && withSample && showsSampleLabel(i)) {
			g.setFont(font("samplelabelfont"));
			g.setColor(sampleLabelColor(i));
			paintLabel(g, sampleLabel(i), x, y, sampleLabelStyle, row, lift);
		}
	}

	private boolean showsSampleLabel(final int i) {
		return sampleLabelsOn && sampleLabel(i) != null && (sampleLabelStyle == 0 || sampleLabelStyle == 1 || sampleLabelStyle == 5);
	}

	/**
	 * A label above a point: just above (0), above the marker and further (1), or pointing (5);
	 * row stacks the labels of one point.
	 */
	private void paintLabel(final Graphics g, final String text, final int x, final int y, final int style, final int row, final int lift) {
		final int h = g.getFontMetrics().getHeight(), gap = lift + (style == 1 ? 12 : 2);
		// Where there is no room above the graph, the label goes below the point.
		final boolean below = y - gap - (row + 1) * h < graphBounds.y - h;
		if (style == 5) {
			drawPointing(g, text, x, y, 12, below ? 12 + row * h : -12 - row * h);
		}
		else {
			drawText(g, text, x, below ? y + gap + row * h : y - gap - (row + 1) * h, 1);
		}
	}
}
