package com.bridalix.chart.ext;

import com.bridalix.chart.Chart;
import com.bridalix.chart.ChartParameters;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * X/Y plotter: each series is a list of x|y plots (plots / plots_N) drawn on its own X and Y
 * ranges. Title, legend and insets come from Chart.paint; the graph (grid, axes, plots, labels,
 * range adjusters) is drawn here. A click on a plot sends ItemEvent.SELECTED whose item is
 * int[] {series, plotIndex}; the plot index is the position in the page's list, so a skipped bad
 * plot keeps the indexes of the plots after it.
 */
public class PlotterChart extends Chart {
	private static final String[] BOOLEANS = {"plotlabelson", "plotsortingon", "autolabelspacingon", "rangeadjusteron_right",
		"rangeadjusteron_bottom", "xaxison", "yaxison", "xvaluelineson", "yvaluelineson", "xvaluelabelson", "yvaluelabelson"};
	private static final String[] INTEGERS = {"plotsize", "linewidth", "xrangedecimalcount", "yrangedecimalcount",
		"xmaxvaluelinecount", "ymaxvaluelinecount", "xvaluedecimalcount", "yvaluedecimalcount"};
	private static final String[] DOUBLES = {"xlowerrange", "xupperrange", "ylowerrange", "yupperrange"};
	private static final String[] COLORS = {"xaxiscolor", "yaxiscolor", "xvaluelinescolor", "yvaluelinescolor"};
	private static final String[] TEXTS = {"xvaluelabelprefix", "xvaluelabelpostfix", "yvaluelabelprefix", "yvaluelabelpostfix"};
	/** Label angles are accepted but have no effect, as for the other charts: no rotated text is drawn. */
	private static final String[] ANGLES = {"plotlabelangle", "xrangelabelangle"};
	private static final String[] OTHERS = {"plots", "plotlabels", "xrangelabels", "serieson", "seriescolors", "plotstyle",
		"connectedlineson", "plotlabelstyle", "sereislabelstyle"};
	/** plotStyle names, by style number: filled circle, filled square, filled diamond, no mark (lines only). */
	private static final String[] STYLES = {"circle", "square", "diamond", "none"};

	/**
	 * Parsed parameters by lower-cased key. A key with a series suffix ("plotsize_1") wins over the
	 * unsuffixed key, which holds for every series; plots are kept under "plots_N" as
	 * double[][] {xs, ys}, with NaN for a skipped plot.
	 */
	private final Hashtable settings = new Hashtable();
	private String delimiter = ",";
	/** Whole and shown ranges: lo..hi is the whole range, lo..top the part shown. */
	private double xLo, xHi, xTop, yLo, yHi, yTop;
	/** Upper ends shown, set by dragging the range adjusters; NaN shows the whole range. */
	private double curX = Double.NaN, curY = Double.NaN;
	/** 1 while the Y adjuster is dragged, 2 for the X adjuster. */
	private int adjusting;
	private Rectangle xHandle, yHandle;
	private int[] hover;
	private final Vector labelRects = new Vector();

	public PlotterChart() {
	}

	/**
	 * Applies a plotter parameter; returns false for the keys ChartParameters applies to the base
	 * (title, legend, series labels, fonts, insets, rangeOn, rangeColor, rangeAxisLabel_*, ...).
	 */
	public boolean applyPlotterParameter(final String lKey, final String value) {
		final String v = value != null && value.trim().length() > 0 ? value.trim() : null;
		final String base = lKey.replaceFirst("_\\d{1,6}$", "");
		final int series = base.length() < lKey.length() ? Integer.parseInt(lKey.substring(base.length() + 1)) : -1;
		if (lKey.equals("labeldelimiter")) {
			// Also kept by ChartParameters for the label lists it splits.
			delimiter = value != null && (v != null || value.equals("\t")) ? value : ",";
			return false;
		}
		if (!in(BOOLEANS, base) && !in(INTEGERS, base) && !in(DOUBLES, base) && !in(COLORS, base) && !in(TEXTS, base)
			&& !in(ANGLES, base) && !in(OTHERS, base)) {
			return false;
		}
		if (v == null && !base.equals("plots")) {
			settings.remove(lKey);
		}
		else if (base.equals("plots")) {
			parsePlots(lKey, Math.max(0, series), value);
		}
		else if (in(BOOLEANS, base)) {
			settings.put(lKey, Boolean.valueOf(v.equalsIgnoreCase("true")));
		}
		else if (in(INTEGERS, base) || in(DOUBLES, base)) {
			try {
				settings.put(lKey, in(DOUBLES, base) ? (Object)Double.valueOf(v) : Integer.valueOf(v));
			}
			catch (NumberFormatException e) {
				System.out.println("Invalid " + lKey + ": " + value);
				settings.remove(lKey);
			}
		}
		else if (in(COLORS, base)) {
			putOrRemove(lKey, ChartParameters.parseColor(v));
		}
		else if (in(TEXTS, base)) {
			settings.put(lKey, value);
		}
		else if (base.equals("plotlabels") || base.equals("xrangelabels")) {
			settings.put(lKey, split(value, delimiter));
		}
		else if (lKey.equals("serieson") || lKey.equals("seriescolors") || lKey.equals("plotstyle")) {
			final String[] items = split(v, ",");
			final Object[] parsed = lKey.equals("serieson") ? new Boolean[items.length] : lKey.equals("seriescolors") ? (Object[])new Color[items.length] : new Integer[items.length];
			for (int i=0; i<items.length; i++) {
				final String item = items[i].trim();
				if (lKey.equals("serieson")) {
					parsed[i] = Boolean.valueOf(item.equalsIgnoreCase("true"));
				}
				else if (lKey.equals("seriescolors")) {
					parsed[i] = ChartParameters.parseColor(item);
				}
				else {
					if (indexOf(STYLES, item) < 0) {
						System.out.println("Invalid plotStyle: " + item);
					}
					parsed[i] = Integer.valueOf(Math.max(0, indexOf(STYLES, item)));
				}
			}
			settings.put(lKey, parsed);
		}
		else if (lKey.equals("connectedlineson")) {
			// "true" or "false" for all series, else a list of the series indexes to connect.
			if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
				settings.put(lKey, Boolean.valueOf(v.equalsIgnoreCase("true")));
			}
			else {
				final String[] items = split(v, ",");
				final boolean[] on = new boolean[100];
				for (int i=0; i<items.length; i++) {
					try {
						on[Integer.parseInt(items[i].trim())] = true;
					}
					catch (RuntimeException e) {
						System.out.println("Invalid connectedLinesOn series: " + items[i]);
					}
				}
				settings.put(lKey, on);
			}
		}
		else if (lKey.equals("plotlabelstyle") || lKey.equals("sereislabelstyle")) {
			// inside: centered on the plot, outside (default): right of it, floating: by the mouse,
			// pointing: moved off by a short line. The misspelled series key is the applet's name.
			final int named = indexOf(new String[] {"inside", "outside", "-", "floating", "-", "pointing"}, v);
			final int style = named >= 0 ? named : 1;
			if (lKey.equals("plotlabelstyle")) {
				settings.put(lKey, Integer.valueOf(style));
			}
			else {
				setSeriesLabelStyle(style);
			}
		}
		changed();
		return true;
	}

	/** Links the image of that name (see setImage) to a series' plots; -1 for all series. */
	public void setPlotImage(final int series, final String name) {
		putOrRemove(series < 0 ? "plotimage" : "plotimage_" + series, name);
		changed();
	}

	public void resetChart() {
		settings.clear();
		delimiter = ",";
		curX = curY = Double.NaN;
		super.resetChart();
	}

	private void parsePlots(final String key, final int series, final String value) {
		final String[] items = value != null && value.trim().length() > 0 ? split(value, delimiter) : new String[0];
		final double[][] p = new double[2][items.length];
		for (int i=0; i<items.length; i++) {
			final String[] xy = split(items[i].trim(), "|");
			p[0][i] = p[1][i] = Double.NaN;
			try {
				if (xy.length == 2) {
					p[0][i] = Double.parseDouble(xy[0].trim());
					p[1][i] = Double.parseDouble(xy[1].trim());
				}
			}
			catch (NumberFormatException e) {
				p[0][i] = Double.NaN;
			}
			if (!Double.isFinite(p[0][i]) || !Double.isFinite(p[1][i])) {
				p[0][i] = p[1][i] = Double.NaN;
				if (items[i].trim().length() > 0) {
					System.out.println("Invalid plot in " + key + ", skipped: " + items[i]);
				}
			}
		}
		settings.put("plots_" + series, p);
	}

	private static int indexOf(final String[] names, final String key) {
		for (int i=0; i<names.length; i++) {
			if (names[i].equalsIgnoreCase(key)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean in(final String[] names, final String key) {
		return indexOf(names, key) >= 0;
	}

	private void putOrRemove(final String key, final Object value) {
		if (value == null) {
			settings.remove(key);
		}
		else {
			settings.put(key, value);
		}
	}

//*
//* Settings by series
//*
	private Object setting(final String key, final int s) {
		final Object o = settings.get(key + "_" + s);
		return o != null ? o : settings.get(key);
	}

	private boolean flag(final String key, final int s, final boolean otherwise) {
		final Object o = setting(key, s);
		return o instanceof Boolean ? ((Boolean)o).booleanValue() : otherwise;
	}

	private int integer(final String key, final int s, final int otherwise) {
		final Object o = setting(key, s);
		return o instanceof Integer ? ((Integer)o).intValue() : otherwise;
	}

	private String str(final String key, final int s) {
		final Object o = setting(key, s);
		return o instanceof String ? (String)o : "";
	}

	/** Entry s of a list setting; a list of one entry holds for all series. */
	private Object listAt(final String key, final int s) {
		final Object[] list = (Object[])settings.get(key);
		return list == null || list.length == 0 ? null : list.length == 1 ? list[0] : s < list.length ? list[s] : null;
	}

	private double[][] plots(final int s) {
		final double[][] p = (double[][])settings.get("plots_" + s);
		return p != null ? p : new double[2][0];
	}

	private boolean seriesOn(final int s) {
		final Object on = listAt("serieson", s);
		return on == null || ((Boolean)on).booleanValue();
	}

	private Color seriesColor(final int s) {
		final Object c = listAt("seriescolors", s);
		return c != null ? (Color)c : colorAt(s);
	}

	private boolean connected(final int s) {
		final Object o = settings.get("connectedlineson");
		return o instanceof Boolean ? ((Boolean)o).booleanValue() : o instanceof boolean[] && s < 100 && ((boolean[])o)[s];
	}

	/** The valid plots of a series in drawing order: list order, or by x with plotSortingOn. */
	private int[] order(final int s) {
		final double[] xs = plots(s)[0];
		final Vector v = new Vector();
		for (int i=0; i<xs.length; i++) {
			if (!Double.isNaN(xs[i])) {
				int at = v.size();
				while (flag("plotsortingon", -1, false) && at > 0 && xs[((Integer)v.elementAt(at - 1)).intValue()] > xs[i]) {
					at--;
				}
				v.insertElementAt(Integer.valueOf(i), at);
			}
		}
		final int[] result = new int[v.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = ((Integer)v.elementAt(i)).intValue();
		}
		return result;
	}

//*
//* Ranges
//*
	/**
	 * A range from the visible plots where its ends are not set; grid adjustment on a side rounds
	 * that automatic end outward to a value line.
	 */
	private double[] autoRange(final int axis, final String key, final boolean adjustLow, final boolean adjustHigh) {
		double lo = Double.NaN, hi = Double.NaN;
		for (int s=0; s<getSeriesCount(); s++) {
			final double[] vs = plots(s)[axis];
			for (int i=0; i<vs.length && seriesOn(s); i++) {
				if (!Double.isNaN(vs[i])) {
					lo = Double.isNaN(lo) ? vs[i] : Math.min(lo, vs[i]);
					hi = Double.isNaN(hi) ? vs[i] : Math.max(hi, vs[i]);
				}
			}
		}
		if (Double.isNaN(lo)) {
			lo = 0;
			hi = 10;
		}
		else if (hi == lo) {
			lo -= 1;
			hi += 1;
		}
		final double step = niceStep(hi - lo, 5);
		lo = adjustLow ? Math.floor(lo / step) * step : lo;
		hi = adjustHigh ? Math.ceil(hi / step) * step : hi;
		final Object setLo = settings.get(key + "lowerrange"), setHi = settings.get(key + "upperrange");
		lo = setLo != null ? ((Double)setLo).doubleValue() : lo;
		hi = setHi != null ? ((Double)setHi).doubleValue() : hi;
		return new double[] {lo, hi > lo ? hi : lo + 1};
	}

	private void computeRanges() {
		final double[] x = autoRange(0, "x", gridAdjustment[0], gridAdjustment[1]);
		final double[] y = autoRange(1, "y", gridAdjustment[3], gridAdjustment[2]);
		xLo = x[0];
		xHi = x[1];
		yLo = y[0];
		yHi = y[1];
		xTop = flag("rangeadjusteron_bottom", -1, false) && curX > xLo ? Math.min(curX, xHi) : xHi;
		yTop = flag("rangeadjusteron_right", -1, false) && curY > yLo ? Math.min(curY, yHi) : yHi;
	}

	private int px(final double x) {
		return plot.x + (int)Math.round((x - xLo) / (xTop - xLo) * plot.width);
	}

	private int py(final double y) {
		return plot.y + plot.height - (int)Math.round((y - yLo) / (yTop - yLo) * plot.height);
	}

	/**
	 * Value line positions of an axis and their labels: round steps (at most XMaxValueLineCount /
	 * YMaxValueLineCount lines), or on X the XRangeLabels spread evenly over the whole range.
	 */
	private Object[] ticks(final boolean x, final int pixels) {
		final String[] labels = x ? (String[])settings.get("xrangelabels") : null;
		final double lo = x ? xLo : yLo, top = x ? xTop : yTop;
		final Vector at = new Vector(), text = new Vector();
		if (labels != null) {
			for (int i=0; i<labels.length; i++) {
				final double t = labels.length == 1 ? xLo : xLo + i * (xHi - xLo) / (labels.length - 1);
				if (t <= top + 1e-9 * (top - lo)) {
					at.addElement(Double.valueOf(t));
					text.addElement(labels[i]);
				}
			}
		}
		else {
			final int max = integer(x ? "xmaxvaluelinecount" : "ymaxvaluelinecount", -1, -1);
			double step = niceStep(top - lo, max > 0 ? max : Math.max(2, pixels / 50));
			if (max > 0 && (top - lo) / step > max) {
				step *= Math.ceil((top - lo) / step / max);
			}
			final int decimals = integer(x ? "xrangedecimalcount" : "yrangedecimalcount", -1, -1);
			for (double t=Math.ceil(lo / step - 1e-9) * step; t<=top + step * 1e-9; t+=step) {
				at.addElement(Double.valueOf(Math.abs(t) < step * 1e-9 ? 0 : t));
				text.addElement(formatNumber(Math.abs(t) < step * 1e-9 ? 0 : t, decimals));
			}
		}
		return new Object[] {at, text};
	}

//*
//* Painting
//*
	protected boolean hasAxes() {
		return false;
	}

	protected boolean legendBySample() {
		return false;
	}

	protected Color legendColor(final int i) {
		return legendColors != null && i < legendColors.length && legendColors[i] != null ? legendColors[i] : seriesColor(i);
	}

	private String axisLabel(final String side) {
		return (String)namedTexts.get("rangeaxislabel_" + side);
	}

	/**
	 * Room for the Y numbers on the left, the X numbers and the X adjuster below, the Y adjuster on
	 * the right and the axis labels; a set graph inset replaces that side's room.
	 */
	protected Rectangle graphArea(final Graphics g, final Rectangle area) {
		computeRanges();
		final FontMetrics rm = g.getFontMetrics(font("rangelabelfont"));
		final int am = g.getFontMetrics(font("rangeaxislabelfont")).getHeight() + 4;
		int yWidth = 0;
		final Vector yTexts = (Vector)ticks(false, area.height)[1];
		for (int i=0; i<yTexts.size(); i++) {
			yWidth = Math.max(yWidth, rm.stringWidth((String)yTexts.elementAt(i)));
		}
		final boolean numbers = rangeOn[0];
		final boolean topLabels = axisLabel("left") != null || axisLabel("right") != null || axisLabel("top") != null;
		boolean valueLabels = false;
		for (int s=0; s<getSeriesCount(); s++) {
			valueLabels |= flag("xvaluelabelson", s, false) || flag("yvaluelabelson", s, false);
		}
		// Value labels above the top plots need their height.
		final int labels = valueLabels ? g.getFontMetrics(font("valuelabelfont")).getHeight() : rm.getHeight() / 2;
		final int[] room = {labels + 4 + (topLabels ? am : 0),
			10 + (flag("rangeadjusteron_right", -1, false) ? 14 : 0) + (numbers ? rm.stringWidth(formatNumber(xTop, 2)) / 2 : 0),
			(numbers ? rm.getHeight() + 8 : 4) + (flag("rangeadjusteron_bottom", -1, false) ? 12 : 0) + (axisLabel("bottom") != null ? am : 0),
			numbers ? yWidth + 10 : 6};
		for (int i=0; i<4; i++) {
			room[i] = graphInsets[i] >= 0 ? graphInsets[i] : room[i];
		}
		return new Rectangle(area.x + room[3], area.y + room[0], Math.max(10, area.width - room[1] - room[3]), Math.max(10, area.height - room[0] - room[2]));
	}

	protected void paintGraph(final Graphics g) {
		plot = new Rectangle(graphBounds);
		labelRects.removeAllElements();
		final Object[] xt = ticks(true, plot.width), yt = ticks(false, plot.height);
		final Vector xAt = (Vector)xt[0], yAt = (Vector)yt[0];
		g.setColor(chartBackground);
		g.fillRect(plot.x, plot.y, plot.width, plot.height);
		final Image grid = image(gridImage);
		if (grid != null) {
			g.drawImage(grid, plot.x, plot.y, plot.width, plot.height, this);
		}
		for (int i=0; i<xAt.size() && flag("xvaluelineson", -1, false); i++) {
			g.setColor(color("xvaluelinescolor", Color.lightGray));
			final int x = px(((Double)xAt.elementAt(i)).doubleValue());
			g.drawLine(x, plot.y, x, plot.y + plot.height);
		}
		for (int i=0; i<yAt.size() && flag("yvaluelineson", -1, false); i++) {
			g.setColor(color("yvaluelinescolor", Color.lightGray));
			final int y = py(((Double)yAt.elementAt(i)).doubleValue());
			g.drawLine(plot.x, y, plot.x + plot.width, y);
		}
		// The X axis is the line y = 0, the Y axis the line x = 0, each drawn where it is in range.
		if (flag("xaxison", -1, true) && yLo <= 0 && yTop >= 0) {
			g.setColor(color("xaxiscolor", chartForeground));
			g.drawLine(plot.x, py(0), plot.x + plot.width, py(0));
		}
		if (flag("yaxison", -1, true) && xLo <= 0 && xTop >= 0) {
			g.setColor(color("yaxiscolor", chartForeground));
			g.drawLine(px(0), plot.y, px(0), plot.y + plot.height);
		}
		g.setColor(chartForeground);
		g.drawRect(plot.x, plot.y, plot.width, plot.height);
		paintPlots(g);
		paintRanges(g, xt, yt);
	}

	private Color color(final String key, final Color otherwise) {
		final Object c = settings.get(key);
		return c != null ? (Color)c : otherwise;
	}

	private boolean shown(final double x, final double y) {
		final double ex = (xTop - xLo) * 1e-9, ey = (yTop - yLo) * 1e-9;
		return x >= xLo - ex && x <= xTop + ex && y >= yLo - ey && y <= yTop + ey;
	}

	private void paintPlots(final Graphics g) {
		final Shape clip = g.getClip();
		g.clipRect(plot.x, plot.y, plot.width + 1, plot.height + 1);
		for (int s=0; s<getSeriesCount(); s++) {
			final int[] order = order(s);
			final double[][] p = plots(s);
			if (seriesOn(s) && connected(s) && g instanceof Graphics2D) {
				g.setColor(seriesColor(s));
				((Graphics2D)g).setStroke(new BasicStroke(Math.max(1, integer("linewidth", -1, 2))));
				for (int n=1; n<order.length; n++) {
					g.drawLine(px(p[0][order[n - 1]]), py(p[1][order[n - 1]]), px(p[0][order[n]]), py(p[1][order[n]]));
				}
				((Graphics2D)g).setStroke(new BasicStroke(1));
			}
		}
		g.setClip(clip);
		for (int s=0; s<getSeriesCount(); s++) {
			final int[] order = order(s);
			final double[][] p = plots(s);
			final int size = integer("plotsize", s, 6);
			final Object style = listAt("plotstyle", s);
			final Image img = image((String)setting("plotimage", s));
			for (int n=0; n<order.length && seriesOn(s); n++) {
				final int i = order[n], x = px(p[0][i]), y = py(p[1][i]);
				if (!shown(p[0][i], p[1][i])) {
					continue;
				}
				g.setColor(seriesColor(s));
				final int kind = style != null ? ((Integer)style).intValue() : 0;
				if (img != null && img.getWidth(this) > 0) {
					g.drawImage(img, x - img.getWidth(this) / 2, y - img.getHeight(this) / 2, this);
				}
				else if (kind == 0) {
					g.fillOval(x - size / 2, y - size / 2, size, size);
				}
				else if (kind == 1) {
					g.fillRect(x - size / 2, y - size / 2, size, size);
				}
				else if (kind == 2) {
					g.fillPolygon(new int[] {x, x + size / 2, x, x - size / 2}, new int[] {y - size / 2, y, y + size / 2, y}, 4);
				}
				final String[] labels = (String[])setting("plotlabels", s);
				if (labels != null && i < labels.length && flag("plotlabelson", -1, true)) {
					g.setFont(baseFont());
					g.setColor(chartForeground);
					paintLabel(g, labels[i], x, y, size, integer("plotlabelstyle", -1, 1));
				}
				final String value = valueText(s, i);
				if (value != null) {
					g.setFont(font("valuelabelfont"));
					g.setColor(colorIn(valueLabelColors, s, chartForeground));
					// Styles default and outside: centered above the plot; floating; pointing.
					final boolean above = valueLabelStyle != 3 && valueLabelStyle != 5;
					paintLabel(g, value, x, above ? y - size / 2 - g.getFontMetrics().getHeight() / 2 - 1 : y, size, above ? 0 : valueLabelStyle);
				}
				if (n == order.length - 1 && seriesLabelsOn && seriesLabel(s) != null) {
					g.setFont(font("serieslabelfont"));
					g.setColor(colorIn(seriesLabelColors, s, seriesColor(s)));
					paintLabel(g, seriesLabel(s), x, y, size + 4, seriesLabelStyle);
				}
			}
		}
	}

	/**
	 * A label at a plot: style 0 centered on it, 1 to the right of it (beside a mark of that size),
	 * 5 pointing, 3 only in the floating box (not drawn here). With autoLabelSpacingOn a label that
	 * would overlap one already drawn is left out.
	 */
	private void paintLabel(final Graphics g, final String text, final int x, final int y, final int size, final int style) {
		final FontMetrics fm = g.getFontMetrics();
		if (style == 3 || text == null) {
			return;
		}
		if (style == 5) {
			drawPointing(g, text, x, y, 12, -12);
			return;
		}
		final int w = fm.stringWidth(text), lx = style == 1 ? x + size / 2 + 3 : x - w / 2, ly = y - fm.getHeight() / 2;
		final Rectangle r = new Rectangle(lx, ly, w, fm.getHeight());
		for (int i=0; i<labelRects.size() && flag("autolabelspacingon", -1, false); i++) {
			if (r.intersects((Rectangle)labelRects.elementAt(i))) {
				return;
			}
		}
		labelRects.addElement(r);
		drawText(g, text, lx, ly, 0);
	}

	/** The value label of a plot: x and/or y, each with its prefix, decimals and postfix. */
	private String valueText(final int s, final int i) {
		final double[][] p = plots(s);
		String text = null;
		for (int a=0; a<2; a++) {
			final String axis = a == 0 ? "x" : "y";
			if (flag(axis + "valuelabelson", s, false)) {
				final String part = str(axis + "valuelabelprefix", s) + formatNumber(p[a][i], integer(axis + "valuedecimalcount", s, -1)) + str(axis + "valuelabelpostfix", s);
				text = text == null ? part : text + ", " + part;
			}
		}
		return text;
	}

	/** The numbers and ticks of both axes (rangeOn, rangeColor), the axis labels and the adjusters. */
	private void paintRanges(final Graphics g, final Object[] xt, final Object[] yt) {
		final Color color = rangeColors[0] != null ? rangeColors[0] : chartForeground;
		g.setFont(font("rangelabelfont"));
		final FontMetrics rm = g.getFontMetrics();
		final boolean xAdjuster = flag("rangeadjusteron_bottom", -1, false), yAdjuster = flag("rangeadjusteron_right", -1, false);
		final int bottom = plot.y + plot.height;
		int below = bottom + 4 + (xAdjuster ? 12 : 0);
		g.setColor(color);
		for (int a=0; a<2 && rangeOn[0]; a++) {
			final Vector at = (Vector)(a == 0 ? xt : yt)[0], text = (Vector)(a == 0 ? xt : yt)[1];
			for (int i=0; i<at.size(); i++) {
				final double t = ((Double)at.elementAt(i)).doubleValue();
				if (a == 0) {
					g.drawLine(px(t), bottom, px(t), bottom + 3);
					drawText(g, (String)text.elementAt(i), px(t), below, 1);
				}
				else {
					g.drawLine(plot.x - 3, py(t), plot.x, py(t));
					drawText(g, (String)text.elementAt(i), plot.x - 5, py(t) - rm.getHeight() / 2, 2);
				}
			}
		}
		below += rangeOn[0] ? rm.getHeight() + 2 : 0;
		g.setFont(font("rangeaxislabelfont"));
		final int above = plot.y - rm.getHeight() / 2 - g.getFontMetrics().getHeight() - 2;
		// left and right: above the graph at its left and right edge; top: centered above it;
		// bottom: centered below the X numbers.
		final String[] sides = {"left", "top", "right", "bottom"};
		final int[][] places = {{plot.x, above, 0}, {plot.x + plot.width / 2, above, 1}, {plot.x + plot.width, above, 2}, {plot.x + plot.width / 2, below, 1}};
		for (int i=0; i<4; i++) {
			if (axisLabel(sides[i]) != null) {
				drawText(g, axisLabel(sides[i]), places[i][0], places[i][1], places[i][2]);
			}
		}
		xHandle = yHandle = null;
		if (xAdjuster) {
			final int x = plot.x + (int)Math.round((xTop - xLo) / (xHi - xLo) * plot.width);
			xHandle = handle(g, new int[] {x, x - 6, x + 6}, new int[] {bottom + 2, bottom + 12, bottom + 12});
		}
		if (yAdjuster) {
			final int y = bottom - (int)Math.round((yTop - yLo) / (yHi - yLo) * plot.height), x = plot.x + plot.width + 2;
			yHandle = handle(g, new int[] {x, x + 10, x + 10}, new int[] {y, y - 6, y + 6});
		}
	}

	private Rectangle handle(final Graphics g, final int[] xs, final int[] ys) {
		g.setColor(Color.gray);
		g.fillPolygon(xs, ys, 3);
		g.setColor(chartForeground);
		g.drawPolygon(xs, ys, 3);
		final Rectangle r = new Polygon(xs, ys, 3).getBounds();
		r.grow(3, 3);
		return r;
	}

	/**
	 * The floating box for the plot under the mouse: the plot label, series label and value label
	 * whose style is floating; elsewhere the legend's floating label.
	 */
	protected void paintFloating(final Graphics g) {
		String text = "";
		if (mouse != null && hover != null) {
			final int s = hover[0], i = hover[1];
			final String[] labels = (String[])setting("plotlabels", s);
			if (labels != null && i < labels.length && flag("plotlabelson", -1, true) && integer("plotlabelstyle", -1, 1) == 3) {
				text = labels[i];
			}
			if (seriesLabelsOn && seriesLabelStyle == 3 && seriesLabel(s) != null) {
				text += (text.length() > 0 ? " " : "") + seriesLabel(s);
			}
			if (valueLabelStyle == 3 && valueText(s, i) != null) {
				text += (text.length() > 0 ? ": " : "") + valueText(s, i);
			}
		}
		if (text.length() == 0) {
			super.paintFloating(g);
			return;
		}
		drawFloatingBox(g, text);
	}

//*
//* Mouse
//*
	/** The nearest shown plot within reach of the point, as {series, plotIndex}; null if none. */
	private int[] plotAt(final Point p) {
		if (plot == null || p == null) {
			return null;
		}
		int[] best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int s=0; s<getSeriesCount(); s++) {
			final double[][] plots = plots(s);
			final int reach = Math.max(4, integer("plotsize", s, 6) / 2 + 2);
			for (int i=0; i<plots[0].length && seriesOn(s); i++) {
				if (!Double.isNaN(plots[0][i]) && shown(plots[0][i], plots[1][i])) {
					final int dx = Math.abs(px(plots[0][i]) - p.x), dy = Math.abs(py(plots[1][i]) - p.y);
					if (dx <= reach && dy <= reach && dx * dx + dy * dy <= bestDistance) {
						bestDistance = dx * dx + dy * dy;
						best = new int[] {s, i};
					}
				}
			}
		}
		return best;
	}

	protected void clickAt(final Point p) {
		final int[] hit = adjusting == 0 ? plotAt(p) : null;
		if (hit != null) {
			fireItem(this, hit, ItemEvent.SELECTED);
		}
	}

	protected void processMouseEvent(final MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			adjusting = yHandle != null && yHandle.contains(e.getPoint()) ? 1 : xHandle != null && xHandle.contains(e.getPoint()) ? 2 : 0;
		}
		super.processMouseEvent(e);
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			adjusting = 0;
		}
	}

	/**
	 * Drags an adjuster: the upper end shown follows the mouse on the scale of the whole range.
	 */
	protected void processMouseMotionEvent(final MouseEvent e) {
		final Point p = e.getPoint();
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && adjusting != 0 && plot != null) {
			if (adjusting == 1) {
				final int y = Math.max(plot.y, Math.min(plot.y + plot.height - 4, p.y));
				curY = yLo + (plot.y + plot.height - y) / (double)plot.height * (yHi - yLo);
			}
			else {
				final int x = Math.max(plot.x + 4, Math.min(plot.x + plot.width, p.x));
				curX = xLo + (x - plot.x) / (double)plot.width * (xHi - xLo);
			}
			repaint();
		}
		super.processMouseMotionEvent(e);
		final int[] over = plotAt(p);
		if (e.getID() != MouseEvent.MOUSE_DRAGGED && (over == null ? hover != null : hover == null || over[0] != hover[0] || over[1] != hover[1])) {
			hover = over;
			repaint();
		}
		if (adjusting != 0 || (yHandle != null && yHandle.contains(p)) || (xHandle != null && xHandle.contains(p))) {
			newCursor = Cursor.getPredefinedCursor(adjusting == 2 || (xHandle != null && xHandle.contains(p)) ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR);
			setCursor(newCursor);
		}
	}
}
