package com.bridalix.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A pie chart: one pie per series, side by side in the graph area; the legend lists the samples.
 * In 3D mode the pie is tilted by the angle and has a thickness.
 */
public class PieChart extends Chart {
	protected int angle, percentLabelStyle, percentDecimals, selectionStyle;
	protected float depth;
	protected boolean percentLabelsOn, pieLabelsOn, separatorOn, rotationOn;
	protected Hashtable insideColors, outsideColors, pointingColors, sliceDistances, rotations;
	protected Color separatorColor;
	protected double detachedDistance;
	/** Per pie of the last paint: {center x, center y, radius, height/width, cell x, cell width}. */
	protected Vector pies = new Vector();
	private Point dragFrom;
	private int dragPie = -1;
	private boolean rotated, cutFaces;

	protected void initSettings() {
		super.initSettings();
		// The pie defaults that ChartParameters also gives: sample labels inside, series labels floating.
		sampleLabelStyle = 0;
		seriesLabelStyle = 3;
		angle = 20;
		depth = 0.4f;
		percentLabelsOn = pieLabelsOn = separatorOn = rotationOn = false;
		percentLabelStyle = 3;
		percentDecimals = 0;
		selectionStyle = 0;
		insideColors = new Hashtable();
		outsideColors = new Hashtable();
		pointingColors = new Hashtable();
		sliceDistances = new Hashtable();
		rotations = new Hashtable();
		separatorColor = null;
		detachedDistance = 0.1;
	}

	/**
	 * The tilt in 3D mode, 10..80 degrees: the pie shows as an ellipse whose height is its width
	 * times cos(angle), and its thickness shows times sin(angle).
	 */
	public void setAngle(final int angle) {
		this.angle = Math.max(10, Math.min(80, angle));
		changed();
	}

	/** The thickness of the pie in 3D mode as a share (0..1) of its radius. */
	public void setDepth(final float depth) {
		this.depth = Math.max(0, Math.min(1, depth));
		changed();
	}

	public void setPercentLabelsOn(final boolean on) {
		percentLabelsOn = on;
		changed();
	}

	/** 0 inside, 1 outside, 3 floating, 5 pointing. */
	public void setPercentLabelStyle(final int style) {
		percentLabelStyle = style;
		changed();
	}

	/** The sample labels drawn on the slices, in the sample label style (0, 1 or 5). */
	public void setPieLabelsOn(final boolean on) {
		pieLabelsOn = on;
		changed();
	}

	/** The color of the labels drawn inside the slices; index is the sample (slice), -1 all. */
	public void setInsideLabelColor(final int index, final Color color) {
		putOrRemove(insideColors, Math.max(-1, index), color);
	}

	public void setOutsideLabelColor(final int index, final Color color) {
		putOrRemove(outsideColors, Math.max(-1, index), color);
	}

	public void setPointingLabelColor(final int index, final Color color) {
		putOrRemove(pointingColors, Math.max(-1, index), color);
	}

	public void setPercentDecimalCount(final int count) {
		percentDecimals = Math.max(0, count);
		changed();
	}

	/** Lines between the slices (and around them), in the separator color or the chart foreground. */
	public void setSliceSeparatorOn(final boolean on) {
		separatorOn = on;
		changed();
	}

	public void setSliceSeparatorColor(final Color color) {
		separatorColor = color;
		changed();
	}

	/** How a selected slice is marked: 0 a thick outline, 1 a circle, 2 detached. */
	public void setSelectionStyle(final int style) {
		selectionStyle = style;
		changed();
	}

	public void setDetachedDistance(final double distance) {
		detachedDistance = distance;
		changed();
	}

	public double getDetachedDistance() {
		return detachedDistance;
	}

	/** Moves a slice out of its pie by distance times the radius. */
	public void setSliceDistance(final int series, final int sample, final double distance) {
		if (distance > 0) {
			sliceDistances.put(new Point(series, sample), new Double(distance));
		}
		else {
			sliceDistances.remove(new Point(series, sample));
		}
		changed();
	}

	public void setPieRotationOn(final boolean on) {
		rotationOn = on;
		changed();
	}

	protected boolean hasAxes() {
		return false;
	}

	protected boolean legendBySample() {
		return true;
	}

	private double distance(final ChartSample sample) {
		final Double d = (Double)sliceDistances.get(new Point(sample.getSeries(), sample.getIndex()));
		final double dist = d != null ? d.doubleValue() : 0;
		return sample.isSelected() && selectionStyle == 2 ? Math.max(dist, detachedDistance) : dist;
	}

	private double rotation(final int series) {
		final Double r = (Double)rotations.get(new Integer(series));
		return r != null ? r.doubleValue() : 0;
	}

	private static boolean slice(final ChartSample sample) {
		return sample.hasValue() && sample.getValue() > 0;
	}

	/**
	 * The text drawn at a slice in a position (0 inside, 1 outside, 5 pointing): the pie label, the
	 * value and the percent whose style is that position, one a line; null if none.
	 */
	protected String labelText(final ChartSample sample, final double total, final int pos) {
		final StringBuffer sb = new StringBuffer();
		if (sampleLabelsOn && pieLabelsOn && sampleLabelStyle == pos && sampleLabel(sample.getIndex()) != null) {
			sb.append(sampleLabel(sample.getIndex()));
		}
		if (valueLabelsOn(sample.getSeries()) && valueLabelStyle == pos) {
			sb.append(sb.length() > 0 ? "\n" : "").append(valueText(sample));
		}
		if (percentLabelsOn && percentLabelStyle == pos) {
			sb.append(sb.length() > 0 ? "\n" : "").append(percentText(sample, total));
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	protected String percentText(final ChartSample sample, final double total) {
		return formatNumber(100 * sample.getValue() / total, percentDecimals) + "%";
	}

	/** The font of a position's labels: its own font (insideLabelFont...), else pieLabelFont. */
	protected Font labelFont(final int pos) {
		final String key = pos == 0 ? "insidelabelfont" : pos == 1 ? "outsidelabelfont" : "pointinglabelfont";
		return namedFonts.get(key) != null ? font(key) : font("pielabelfont");
	}

	protected Color labelColor(final ChartSample sample, final int pos) {
		if (sample.isSelected() && sampleLabelSelectionColor != null) {
			return sampleLabelSelectionColor;
		}
		final Hashtable table = pos == 0 ? insideColors : pos == 1 ? outsideColors : pointingColors;
		return colorIn(table, sample.getIndex(), colorIn(table, -1, chartForeground));
	}

	protected void paintData(final Graphics g) {
		pies.removeAllElements();
		final int n = Math.max(1, data.seriesCount);
		for (int s=0; s<data.seriesCount; s++) {
			final int x0 = plot.x + s * plot.width / n, x1 = plot.x + (s + 1) * plot.width / n;
			paintPie(g, s, new Rectangle(x0, plot.y, x1 - x0, plot.height));
		}
	}

	/** One series as a pie in its cell: slices back to front, then the labels and the series label. */
	protected void paintPie(final Graphics g, final int s, final Rectangle cell) {
		final ChartSample[] samples = data.samples[s];
		double total = 0, dmax = 0;
		for (int i=0; i<samples.length; i++) {
			if (slice(samples[i])) {
				total += samples[i].getValue();
				dmax = Math.max(dmax, Math.max(distance(samples[i]), selectionStyle == 2 ? detachedDistance : 0));
			}
		}
		// Room around the pie for the outside and pointing labels, below it for the series label.
		int roomX = 4, roomY = 4, below = 0;
		for (int pos=1; pos<=5; pos+=4) {
			final FontMetrics fm = g.getFontMetrics(labelFont(pos));
			for (int i=0; i<samples.length && total > 0; i++) {
				final String text = slice(samples[i]) ? labelText(samples[i], total, pos) : null;
				if (text != null) {
					final String[] lines = split(text, "\n");
					for (int k=0; k<lines.length; k++) {
						roomX = Math.max(roomX, fm.stringWidth(lines[k]) + (pos == 5 ? 30 : 10));
					}
					roomY = Math.max(roomY, lines.length * fm.getHeight() + (pos == 5 ? 16 : 6));
				}
			}
		}
		final String seriesLabel = seriesLabelsOn && seriesLabelStyle != 3 ? seriesLabel(s) : null;
		final Font seriesFont = font(namedFonts.get("serieslabelfont_" + s) != null ? "serieslabelfont_" + s : "serieslabelfont");
		if (seriesLabel != null && seriesLabelStyle == 1) {
			below = split(seriesLabel, "\n").length * g.getFontMetrics(seriesFont).getHeight() + 4;
		}
		final double tilt = Math.toRadians(angle);
		final double ratio = threeD ? Math.cos(tilt) : 1;
		final double thickF = threeD ? depth * Math.sin(tilt) : 0;
		final int w = cell.width - 2 * roomX, h = cell.height - 2 * roomY - below;
		final double r = Math.max(4, Math.min(w / (2 * (1 + dmax)), h / (2 * ratio * (1 + dmax) + thickF)));
		final double thick = r * thickF;
		cutFaces = dmax > 0;
		final double cx = cell.x + cell.width / 2.0, cy = cell.y + roomY + h / 2.0 - thick / 2;
		pies.addElement(new double[] {cx, cy, r, ratio, cell.x, cell.width});
		if (total <= 0) {
			return;
		}
		// Slices run clockwise from twelve o'clock, turned by the rotation; angles in degrees.
		final double[] from = new double[samples.length], sweep = new double[samples.length], x = new double[samples.length], y = new double[samples.length];
		final int[] order = new int[samples.length];
		double a = 90 + rotation(s);
		int count = 0;
		for (int i=0; i<samples.length; i++) {
			if (slice(samples[i])) {
				sweep[i] = 360 * samples[i].getValue() / total;
				from[i] = a - sweep[i];
				a = from[i];
				final double mid = Math.toRadians(from[i] + sweep[i] / 2), d = distance(samples[i]) * r;
				x[i] = cx + d * Math.cos(mid);
				y[i] = cy - d * ratio * Math.sin(mid);
				// back (upper) slices first
				int k = count++;
				for (; k>0 && Math.sin(mid) > Math.sin(Math.toRadians(from[order[k - 1]] + sweep[order[k - 1]] / 2)); k--) {
					order[k] = order[k - 1];
				}
				order[k] = i;
			}
		}
		for (int k=0; k<count; k++) {
			paintSlice(g, samples[order[k]], x[order[k]], y[order[k]], r, ratio, thick, from[order[k]], sweep[order[k]]);
		}
		for (int k=0; k<count; k++) {
			paintLabels(g, samples[order[k]], total, x[order[k]], y[order[k]], r, ratio, thick, Math.toRadians(from[order[k]] + sweep[order[k]] / 2));
		}
		if (seriesLabel != null) {
			g.setFont(seriesFont);
			g.setColor(colorIn(seriesLabelColors, s, chartForeground));
			final FontMetrics fm = g.getFontMetrics();
			final int lines = split(seriesLabel, "\n").length;
			if (seriesLabelStyle == 0) {
				drawText(g, seriesLabel, (int)cx, (int)cy - lines * fm.getHeight() / 2, 1);
			}
			else if (seriesLabelStyle == 5) {
				final double at = Math.toRadians(135);
				drawPointing(g, seriesLabel, (int)(cx + r * Math.cos(at)), (int)(cy - r * ratio * Math.sin(at)), -12, -12);
			}
			else {
				drawText(g, seriesLabel, (int)cx, (int)Math.min(cell.y + cell.height - below + 2, cy + r * ratio * (1 + dmax) + thick + roomY), 1);
			}
		}
	}

	/**
	 * One slice: in 3D mode its front wall and, in a pie with a detached slice, its cut faces; then
	 * its top. Each face drawn is a hit shape of the sample.
	 */
	protected void paintSlice(final Graphics g, final ChartSample sample, final double cx, final double cy, final double r, final double ratio, final double thick, final double from, final double sweep) {
		final Color color = colorAt(sample.getIndex());
		final Vector faces = new Vector();
		final int t = (int)Math.round(thick);
		for (int e=0; cutFaces && t>0 && e<2; e++) {
			final Point p = rim(cx, cy, r, ratio, e == 0 ? from : from + sweep);
			final int x = (int)Math.round(cx), y = (int)Math.round(cy);
			faces.addElement(new Polygon(new int[] {x, p.x, p.x, x}, new int[] {y, p.y, p.y + t, y + t}, 4));
		}
		// The front wall: the parts of the arc in the front half (180..360 degrees).
		for (double k=Math.floor((from - 180) / 360) * 360 + 180; t>0 && k<from+sweep; k+=360) {
			final double lo = Math.max(from, k), hi = Math.min(from + sweep, k + 180);
			if (hi > lo) {
				final double[] angles = arc(lo, hi - lo);
				final Polygon wall = new Polygon();
				for (int j=0; j<2*angles.length; j++) {
					final Point p = rim(cx, cy, r, ratio, angles[j < angles.length ? j : 2 * angles.length - 1 - j]);
					wall.addPoint(p.x, j < angles.length ? p.y : p.y + t);
				}
				faces.addElement(wall);
			}
		}
		final Polygon top = new Polygon();
		top.addPoint((int)Math.round(cx), (int)Math.round(cy));
		final double[] angles = arc(from, sweep);
		for (int k=0; k<angles.length; k++) {
			final Point p = rim(cx, cy, r, ratio, angles[k]);
			top.addPoint(p.x, p.y);
		}
		faces.addElement(top);
		for (int k=0; k<faces.size(); k++) {
			final Polygon face = (Polygon)faces.elementAt(k);
			g.setColor(face == top ? color : color.darker());
			g.fillPolygon(face);
			if (separatorOn) {
				g.setColor(separatorColor != null ? separatorColor : chartForeground);
				g.drawPolygon(face);
			}
			addHit(face, sample);
		}
		if (sample.isSelected() && selectionStyle != 2) {
			final Graphics2D g2 = (Graphics2D)g;
			final Stroke stroke = g2.getStroke();
			g2.setStroke(new BasicStroke(3));
			g.setColor(chartForeground);
			if (selectionStyle == 1) {
				final Point p = rim(cx, cy, 0.6 * r, ratio, from + sweep / 2);
				final int m = (int)Math.max(4, r / 6);
				g.drawOval(p.x - m, p.y - m, 2 * m, 2 * m);
			}
			else {
				g.drawPolygon(top);
			}
			g2.setStroke(stroke);
		}
	}

	/** The point at an angle (degrees) on the rim of a pie of radius r. */
	private static Point rim(final double cx, final double cy, final double r, final double ratio, final double angle) {
		return new Point((int)Math.round(cx + r * Math.cos(Math.toRadians(angle))), (int)Math.round(cy - r * ratio * Math.sin(Math.toRadians(angle))));
	}

	/** The angles along an arc, at most two degrees apart. */
	private static double[] arc(final double from, final double sweep) {
		final double[] angles = new double[Math.max(1, (int)Math.ceil(sweep / 2)) + 1];
		for (int k=0; k<angles.length; k++) {
			angles[k] = from + sweep * k / (angles.length - 1);
		}
		return angles;
	}

	/** The labels of one slice in the positions inside, outside and pointing. */
	protected void paintLabels(final Graphics g, final ChartSample sample, final double total, final double cx, final double cy, final double r, final double ratio, final double thick, final double mid) {
		final double cos = Math.cos(mid), sin = Math.sin(mid);
		for (int pos=0; pos<=5; pos++) {
			final String text = pos == 0 || pos == 1 || pos == 5 ? labelText(sample, total, pos) : null;
			if (text == null) {
				continue;
			}
			g.setFont(labelFont(pos));
			g.setColor(labelColor(sample, pos));
			final int height = split(text, "\n").length * g.getFontMetrics().getHeight();
			final int rimX = (int)Math.round(cx + r * cos), rimY = (int)Math.round(cy - r * ratio * sin + (sin < 0 ? thick : 0));
			if (pos == 0) {
				drawText(g, text, (int)Math.round(cx + 0.6 * r * cos), (int)Math.round(cy - 0.6 * r * ratio * sin) - height / 2, 1);
			}
			else if (pos == 1) {
				final int x = rimX + (int)Math.round(6 * cos), y = rimY - (int)Math.round(6 * sin);
				drawText(g, text, x, sin > 0.3 ? y - height : sin < -0.3 ? y : y - height / 2, cos > 0.3 ? 0 : cos < -0.3 ? 2 : 1);
			}
			else {
				drawPointing(g, text, rimX, rimY, (int)Math.round(14 * cos) + (cos >= 0 ? 6 : -6), -(int)Math.round(14 * sin));
			}
		}
	}

	/**
	 * The floating label with the percent added where percent labels float.
	 */
	protected String floatingText(final ChartSample sample) {
		final String text = super.floatingText(sample);
		if (!percentLabelsOn || percentLabelStyle != 3 || !slice(sample)) {
			return text;
		}
		double total = 0;
		final ChartSample[] samples = data.samples[sample.getSeries()];
		for (int i=0; i<samples.length; i++) {
			total += slice(samples[i]) ? samples[i].getValue() : 0;
		}
		return (text.length() > 0 ? text + " " : "") + percentText(sample, total);
	}

	/** The pie whose cell holds the point, else -1. */
	protected int pieAt(final Point p) {
		for (int s=0; s<pies.size(); s++) {
			final double[] pie = (double[])pies.elementAt(s);
			if (p.x >= pie[4] && p.x < pie[4] + pie[5]) {
				return s;
			}
		}
		return -1;
	}

	private double mouseAngle(final double[] pie, final Point p) {
		return Math.toDegrees(Math.atan2(-(p.y - pie[1]) / pie[3], p.x - pie[0]));
	}

	protected void processMouseEvent(final MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			dragFrom = e.getPoint();
			dragPie = pieAt(dragFrom);
			rotated = false;
		}
		super.processMouseEvent(e);
	}

	/** With pie rotation on, dragging turns the pie the drag started on around its center. */
	protected void processMouseMotionEvent(final MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && rotationOn && dragFrom != null && dragPie >= 0 && dragPie < pies.size()) {
			final double[] pie = (double[])pies.elementAt(dragPie);
			final Point p = e.getPoint();
			if (rotated || Math.abs(p.x - dragFrom.x) + Math.abs(p.y - dragFrom.y) > 3) {
				rotations.put(new Integer(dragPie), new Double((rotation(dragPie) + mouseAngle(pie, p) - mouseAngle(pie, dragFrom)) % 360));
				dragFrom = p;
				rotated = true;
				repaint();
			}
		}
		super.processMouseMotionEvent(e);
	}

	/** A release that ended a rotation selects nothing. */
	protected void clickAt(final Point p) {
		if (!rotated) {
			super.clickAt(p);
		}
	}
}
