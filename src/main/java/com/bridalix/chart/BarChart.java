/*
 * Draws each visible sample's bars, side by side, stacked or overlapping at one place, into the
 * plot rectangle that the base chart lays out. paintData sizes every bar from the slot width,
 * barWidth and series count, and clamps its ends to the range shown before mapping them to pixels.
 * It then hands each rectangle to paintBar and paintLabels and registers it as a hit, so mouse
 * selection finds the sample. labelPoint applies the same side-by-side offsets, so free labels sit
 * over their series' bar. Every setter stores its setting and then calls changed().
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * A bar chart: vertical or horizontal bars, side by side or stacked.
 */
public class BarChart extends Chart {
	protected String[] barLabels;
	protected boolean barLabelsOn, multiColorOn, multiSeriesOn, barOutlineOn;
	protected Hashtable barLabelColors;
	protected Color barOutlineColor;
	protected int barAlignment, barType;
	protected double barWidth;

	/**
	 * Defaults are vertical bars, side by side, filling 40% of each sample's slot per series, with
	 * outlines on.
	 */
	protected void initSettings() {
		super.initSettings();
		barLabels = null;
		barLabelsOn = multiColorOn = multiSeriesOn = false;
		barOutlineOn = true;
		barLabelColors = new Hashtable();
		barOutlineColor = null;
		barAlignment = 1;
		barType = 0;
		barWidth = 0.4;
	}

	public void setBarLabels(final String[] labels) {
		barLabels = labels;
		changed();
	}

	public void setBarLabelsOn(final boolean on) {
		barLabelsOn = on;
		changed();
	}

	public void setBarLabelColor(final int index, final Color color) {
		putOrRemove(barLabelColors, index, color);
	}

	public void setAutoLabelSpacingOn(final boolean on) {
		autoLabelSpacingOn = on;
		changed();
	}

	/**
	 * Each sample gets its own color, also with several series.
	 */
	public void setMultiColorOn(final boolean on) {
		multiColorOn = on;
		changed();
	}

	/**
	 * The series stand at one place, each later one narrower and in front.
	 */
	public void setMultiSeriesOn(final boolean on) {
		multiSeriesOn = on;
		changed();
	}

	public void setBarOutlineOn(final boolean on) {
		barOutlineOn = on;
		changed();
	}

	public void setBarOutlineColor(final Color color) {
		barOutlineColor = color;
		changed();
	}

	/**
	 * 0 horizontal bars, 1 vertical.
	 */
	public void setBarAlignment(final int alignment) {
		barAlignment = alignment;
		changed();
	}

	/**
	 * 0 side by side, 1 stacked.
	 */
	public void setBarType(final int type) {
		barType = type;
		changed();
	}

	/**
	 * The share of a sample's slot that its bars take.
	 */
	public void setBarWidth(final double width) {
		barWidth = width;
		changed();
	}

	protected boolean isStacked() {
		return barType == 1;
	}

	protected boolean valuesOnX() {
		return barAlignment == 0;
	}

	protected boolean legendBySample() {
		// barColor uses the same test, so legend entries and bar colors follow the same index.
		return data.seriesCount == 1 || multiColorOn;
	}

	/**
	 * A free label placed by sample and series stands over its own series' bar; stacked bars
	 * and bars at one place (multiSeriesOn) stand at the sample's position.
	 */
	protected Point labelPoint(final boolean byIndex, final double a, final double b) {
		final Point p = super.labelPoint(byIndex, a, b);
		if (p == null || !byIndex || isStacked() || multiSeriesOn) {
			return p;
		}
		// Mirrors paintData's side-by-side layout. With slot 100, barWidth 0.4 and 2 series, group
		// is min(95, 80) = 80, so series 0 shifts round(40*0.5-40) = -20 and series 1 shifts +20,
		// the centers of their bars.
		final double group = Math.min(slot() * 0.95, slot() * barWidth * data.seriesCount);
		final int shift = (int)Math.round(group / data.seriesCount * ((int)b + 0.5) - group / 2);
		return valuesOnX() ? new Point(p.x, p.y + shift) : new Point(p.x + shift, p.y);
	}

	protected Color barColor(final int series, final int index) {
		return legendBySample() ? colorAt(index) : colorAt(series);
	}

	protected void paintData(final Graphics g) {
		final int seriesCount = data.seriesCount;
		final double slot = slot();
		// Side-by-side groups are capped at 95% of the slot so neighbouring samples keep a gap.
		// With slot 50, barWidth 0.4 and 3 series, group is min(47.5, 60) = 47.5 and each bar is
		// about 15.8 wide.
		final double group = isStacked() || multiSeriesOn ? slot * barWidth : Math.min(slot * 0.95, slot * barWidth * seriesCount);
		final double bar = isStacked() || multiSeriesOn ? group : group / seriesCount;
		// The 3D depth is limited to half a bar (at least 2), so thin bars don't get faces wider
		// than themselves; without 3D mode it stays 0.
		final int depth = Math.min(depth(), (int)Math.max(2, bar / 2));
		for (int i=firstVisible(); i<firstVisible()+visibleCount(); i++) {
			// Running stack ends for this sample: positive values build up from zero and negative
			// ones down, the way dataExtent sums them for the range.
			double pos = 0, neg = 0;
			for (int s=0; s<seriesCount; s++) {
				final ChartSample sample = data.samples[s][i];
				// A sample without a value draws nothing, adds no hit and leaves the stack
				// unchanged.
				if (!sample.hasValue()) {
					continue;
				}
				final int r = rangeOf(s);
				double from = 0, to = sample.getValue();
				if (isStacked()) {
					// Values 3, -2 and 4 give bars 0..3, 0..-2 and 3..7.
					from = to >= 0 ? pos : neg;
					to = from + to;
					if (sample.getValue() >= 0) {
						pos = to;
					}
					else {
						neg = to;
					}
				}
				double start = samplePos(i) - group / 2 + (isStacked() || multiSeriesOn ? 0 : s * bar);
				double width = bar;
				// Each later series loses bar/(n+1) of width and moves in by half that, so it
				// stays centered. It is drawn later, so it sits in front. With bar 30 and 2
				// series, series 1 is 20 wide, starting 5 in.
				if (multiSeriesOn && !isStacked()) {
					start += s * bar / (2.0 * (seriesCount + 1));
					width -= s * bar / (double)(seriesCount + 1);
				}
				// Clamping keeps bars inside the shown range after a zoom or adjuster drag; a bar
				// beyond it ends at the edge.
				final int v0 = valuePos(r, Math.max(shownLower[r], Math.min(shownUpper[r], from)));
				final int v1 = valuePos(r, Math.max(shownLower[r], Math.min(shownUpper[r], to)));
				// min/max make the rectangle's size positive for negative values too; pt swaps the
				// coordinates for horizontal bars.
				final Point a = pt((int)Math.round(start), Math.min(v0, v1));
				final Point b = pt((int)Math.round(start + width), Math.max(v0, v1));
				// A zero-value bar still gets a 1-pixel rectangle, so it is drawn and can be
				// clicked.
				final Rectangle rect = new Rectangle(a.x, a.y, Math.max(1, b.x - a.x), Math.max(1, b.y - a.y));
				paintBar(g, rect, barColor(s, i), depth);
				addHit(rect, sample);
				// Labels flip to the far side when the bar's end lies below zero.
				paintLabels(g, sample, rect, to < 0);
			}
		}
	}

	/**
	 * One bar, with its top and side faces in 3D mode.
	 */
	protected void paintBar(final Graphics g, final Rectangle r, final Color color, final int depth) {
		final Color outline = barOutlineColor != null ? barOutlineColor : chartForeground;
		// The brighter top and darker side faces are painted first; the front face drawn after
		// them covers their shared edges.
		if (depth > 0) {
			final int[] topX = {r.x, r.x + depth, r.x + r.width + depth, r.x + r.width};
			final int[] topY = {r.y, r.y - depth, r.y - depth, r.y};
			final int[] sideX = {r.x + r.width, r.x + r.width + depth, r.x + r.width + depth, r.x + r.width};
			final int[] sideY = {r.y, r.y - depth, r.y + r.height - depth, r.y + r.height};
			g.setColor(color.brighter());
			g.fillPolygon(topX, topY, 4);
			g.setColor(color.darker());
			g.fillPolygon(sideX, sideY, 4);
			if (barOutlineOn) {
				g.setColor(outline);
				g.drawPolygon(topX, topY, 4);
				g.drawPolygon(sideX, sideY, 4);
			}
		}
		g.setColor(color);
		g.fillRect(r.x, r.y, r.width, r.height);
		if (barOutlineOn) {
			g.setColor(outline);
			g.drawRect(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * The value, sample, series and bar labels of one bar in their styles: inside the bar's end
	 * (0), beyond it (1) or pointing at it (5); floating ones are drawn by the mouse.
	 */
	protected void paintLabels(final Graphics g, final ChartSample sample, final Rectangle r, final boolean negative) {
		final int s = sample.getSeries(), i = sample.getIndex();
		if (valueLabelsOn(s) && valueLabelStyle != 3) {
			g.setFont(font("valuelabelfont"));
			g.setColor(colorIn(valueLabelColors, s, chartForeground));
			paintLabel(g, valueText(sample), r, valueLabelStyle == 1 ? 1 : valueLabelStyle, negative, 0);
		}
		// Only series 0 draws the sample label, so it appears once per sample. Styles 2 and 4 are
		// drawn under the axis by paintSampleAxis instead.
		if (sampleLabelsOn && s == 0 && sampleLabel(i) != null && (sampleLabelStyle == 0 || sampleLabelStyle == 1 || sampleLabelStyle == 5)) {
			g.setFont(font("samplelabelfont"));
			g.setColor(sampleLabelColor(i));
			paintLabel(g, sampleLabel(i), r, sampleLabelStyle, negative, 1);
		}
		if (seriesLabelsOn && seriesLabel(s) != null && seriesLabelStyle != 3) {
			g.setFont(font(namedFonts.get("serieslabelfont_" + s) != null ? "serieslabelfont_" + s : "serieslabelfont"));
			g.setColor(colorIn(seriesLabelColors, s, chartForeground));
			paintLabel(g, seriesLabel(s), r, seriesLabelStyle, negative, 2);
		}
		// Bar labels always sit inside the bar's end, in row 3, below the other labels.
		if (barLabelsOn && barLabels != null && i < barLabels.length && barLabels[i] != null) {
			g.setFont(font("barlabelfont"));
			g.setColor(colorIn(barLabelColors, i, chartForeground));
			paintLabel(g, barLabels[i], r, 0, negative, 3);
		}
	}

	/**
	 * A label at the end of a bar; row moves labels of one bar apart.
	 */
	private void paintLabel(final Graphics g, final String text, final Rectangle r, final int style, final boolean negative, final int row) {
		final FontMetrics fm = g.getFontMetrics();
		final int h = fm.getHeight();
		if (valuesOnX()) {
			final int y = r.y + r.height / 2 - h / 2;
			final int end = negative ? r.x : r.x + r.width;
			final int dir = negative ? -1 : 1;
			if (style == 5) {
				drawPointing(g, text, end, r.y + r.height / 2, dir * 12, -10 - row * h);
			}
			else if (style == 1) {
				// Beyond the end, the text also clears the 3D depth. Rows are spread 40 pixels
				// apart along the bar.
				drawText(g, text, end + dir * (4 + depth()) + dir * row * 40, y, negative ? 2 : 0);
			}
			else {
				drawText(g, text, end - dir * (4 + row * 40), y, negative ? 0 : 2);
			}
		}
		else {
			final int x = r.x + r.width / 2;
			if (style == 5) {
				drawPointing(g, text, x, negative ? r.y + r.height : r.y, 12, (negative ? 10 : -10) - row * h);
			}
			else if (style == 1) {
				// Vertical labels go above the top, past the 3D depth, or below the bottom for
				// negative bars. Each row adds one text height.
				drawText(g, text, x, negative ? r.y + r.height + 2 + row * h : r.y - 2 - depth() - (row + 1) * h, 1);
			}
			else {
				drawText(g, text, x, negative ? r.y + r.height - (row + 1) * h - 2 : r.y + 2 + row * h, 1);
			}
		}
	}
}
