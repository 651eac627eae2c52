package com.bridalix.chart.ext;

import com.bridalix.chart.Chart;
import com.bridalix.chart.ChartSample;
import com.bridalix.chart.LineChart;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * A line chart over time: each series is a list of time|value plots (timeplots_N), the samples
 * are the distinct times of all series in time order, placed along the axis by their time.
 */
public class TimeLineChart extends LineChart {
	private static final long UNSET = Long.MIN_VALUE;
	/** timeFormatInput and its locale (null: the default locale); timeFormatOut (null: the input format). */
	private String inPattern, outPattern;
	private Locale inLocale;
	/**
	 * timeScale, the step of the automatic time labels: "day", "week", "month", "year", or a whole
	 * number of days such as "14". Labels fall on the starts of those periods.
	 */
	private String scale;
	private boolean autoLabels;
	/** timeplots_N as given, and parsed into Vectors of {Long time, Double value, String text}, by series. */
	private Hashtable plotTexts, plots;
	private String lowerText, upperText;
	private String[] labelTexts;
	private long lower, upper;
	private long[] labelTimes;
	/** Each sample's time, and its text as given (in the input format). */
	private long[] times;
	private String[] timeTexts;

	protected void initSettings() {
		super.initSettings();
		// A series has no value at the other series' times, so its line runs on over them.
		connected.put(Integer.valueOf(-1), Boolean.TRUE);
		inPattern = "yyyy-MM-dd";
		outPattern = null;
		inLocale = null;
		scale = "month";
		autoLabels = false;
		plotTexts = new Hashtable();
		plots = new Hashtable();
		lowerText = upperText = null;
		labelTexts = null;
		lower = upper = UNSET;
		labelTimes = null;
		times = new long[0];
		timeTexts = new String[0];
	}

	void setTimeFormatInput(final String pattern) {
		final String p = pattern == null || pattern.trim().length() == 0 ? "yyyy-MM-dd" : pattern;
		if (!p.equals(inPattern) && format(p, null, "timeFormatInput") != null) {
			inPattern = p;
			parseAll();
		}
	}

	void setTimeFormatInputLocale(final Locale locale) {
		if (locale == null ? inLocale != null : !locale.equals(inLocale)) {
			inLocale = locale;
			parseAll();
		}
	}

	void setTimeFormatOut(final String pattern) {
		if (pattern == null || pattern.trim().length() == 0) {
			outPattern = null;
		}
		else if (format(pattern, null, "timeFormatOut") != null) {
			outPattern = pattern;
		}
		changed();
	}

	void setLowerTime(final String text) {
		lowerText = text;
		lower = bound(text);
		changed();
	}

	void setUpperTime(final String text) {
		upperText = text;
		upper = bound(text);
		changed();
	}

	void setTimeScale(final String value) {
		final String s = value == null ? "month" : value.trim().toLowerCase();
		if (s.equals("day") || s.equals("week") || s.equals("month") || s.equals("year") || days(s) > 0) {
			scale = s;
		}
		else {
			System.out.println("Invalid timeScale: " + value);
		}
		changed();
	}

	void setAutoTimeLabelsOn(final boolean on) {
		autoLabels = on;
		changed();
	}

	/** Labels at these times (input format); null: automatic labels or one per sample. */
	void setTimeLabels(final String[] texts) {
		labelTexts = texts;
		labelTimes = labels(texts);
		changed();
	}

	/** A series' plots, "time|value,time|value"; null removes them. */
	void setTimePlots(final int series, final String value) {
		if (value == null) {
			plotTexts.remove(Integer.valueOf(series));
			plots.remove(Integer.valueOf(series));
		}
		else {
			plotTexts.put(Integer.valueOf(series), value);
			plots.put(Integer.valueOf(series), parsePlots(value));
		}
		merge();
	}

	/**
	 * The time of a sample as given in timeplots_N (in the input format), which the applet's
	 * url_&lt;time&gt; and url_&lt;series&gt;_&lt;time&gt; keys name; null outside the samples.
	 */
	public String createTimeLabelBySample(final int index) {
		return index >= 0 && index < timeTexts.length ? timeTexts[index] : null;
	}

	private static int days(final String s) {
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	private SimpleDateFormat format(final String pattern, final Locale locale, final String name) {
		try {
			return new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
		}
		catch (IllegalArgumentException e) {
			System.out.println("Invalid " + name + ": " + pattern);
			return null;
		}
	}

	/** A time in the input format, or null after a message. */
	private Long parse(final String text) {
		final SimpleDateFormat f = format(inPattern, inLocale, "timeFormatInput");
		f.setLenient(false);
		final ParsePosition pos = new ParsePosition(0);
		final Date d = text == null ? null : f.parse(text.trim(), pos);
		if (d == null || pos.getIndex() != text.trim().length()) {
			System.out.println("Invalid time: " + text);
			return null;
		}
		return Long.valueOf(d.getTime());
	}

	private long bound(final String text) {
		final Long t = text == null || text.trim().length() == 0 ? null : parse(text);
		return t != null ? t.longValue() : UNSET;
	}

	private long[] labels(final String[] texts) {
		if (texts == null) {
			return null;
		}
		final Vector v = new Vector();
		for (int i=0; i<texts.length; i++) {
			final Long t = texts[i].trim().length() > 0 ? parse(texts[i]) : null;
			if (t != null) {
				v.addElement(t);
			}
		}
		return sorted(v);
	}

	private static long[] sorted(final Vector v) {
		final long[] a = new long[v.size()];
		for (int i=0; i<a.length; i++) {
			a[i] = ((Long)v.elementAt(i)).longValue();
		}
		Arrays.sort(a);
		return a;
	}

	/** The plots of a series; a bad time or value is skipped with a message. */
	private Vector parsePlots(final String value) {
		final Vector v = new Vector();
		final String[] entries = Chart.split(value, ",");
		for (int i=0; i<entries.length; i++) {
			if (entries[i].trim().length() == 0) {
				continue;
			}
			final String[] p = Chart.split(entries[i], "|");
			final Long t = parse(p[0]);
			if (t == null) {
				continue;
			}
			try {
				v.addElement(new Object[] {t, Double.valueOf(p[1].trim()), p[0].trim()});
			}
			catch (RuntimeException e) {
				System.out.println("Invalid time plot: " + entries[i]);
			}
		}
		return v;
	}

	/** Parses every stored time again after the input format changed. */
	private void parseAll() {
		lower = bound(lowerText);
		upper = bound(upperText);
		labelTimes = labels(labelTexts);
		for (Enumeration e=plotTexts.keys(); e.hasMoreElements(); ) {
			final Object series = e.nextElement();
			plots.put(series, parsePlots((String)plotTexts.get(series)));
		}
		if (!plotTexts.isEmpty()) {
			merge();
		}
	}

	/** The distinct times of all series become the samples, each series' values set at its times. */
	private void merge() {
		int seriesCount = getSeriesCount();
		final Vector all = new Vector();
		final Hashtable texts = new Hashtable();
		for (int s=0; s<=maxSeries(); s++) {
			final Vector v = (Vector)plots.get(Integer.valueOf(s));
			for (int i=0; v != null && i<v.size(); i++) {
				final Object[] p = (Object[])v.elementAt(i);
				if (!texts.containsKey(p[0])) {
					texts.put(p[0], p[2]);
					all.addElement(p[0]);
				}
			}
			seriesCount = Math.max(seriesCount, v != null ? s + 1 : 0);
		}
		times = sorted(all);
		timeTexts = new String[times.length];
		for (int i=0; i<times.length; i++) {
			timeTexts[i] = (String)texts.get(Long.valueOf(times[i]));
		}
		if (seriesCount != getSeriesCount()) {
			setSeriesCount(seriesCount);
		}
		setSampleCount(times.length);
		for (int s=0; s<seriesCount; s++) {
			for (int i=0; i<times.length; i++) {
				getSample(s, i).clearValue();
			}
			final Vector v = (Vector)plots.get(Integer.valueOf(s));
			for (int i=0; v != null && i<v.size(); i++) {
				final Object[] p = (Object[])v.elementAt(i);
				final ChartSample sample = getSample(s, Arrays.binarySearch(times, ((Long)p[0]).longValue()));
				sample.setValue(((Double)p[1]).doubleValue());
			}
		}
		changed();
	}

	private int maxSeries() {
		int max = -1;
		for (Enumeration e=plots.keys(); e.hasMoreElements(); ) {
			max = Math.max(max, ((Integer)e.nextElement()).intValue());
		}
		return max;
	}

	/** The samples are the times (not changed since by a sample count of their own). */
	private boolean timeAxis() {
		return !valuesOnX() && times.length > 0 && times.length == getSampleCount();
	}

	/**
	 * The times at the two ends of the axis: lowerTime and upperTime, or the first and last time
	 * of the data where unset; while zoomed or scrolled, the first and last visible time.
	 */
	private long[] span() {
		final boolean window = visibleCount() < times.length;
		final long lo = !window && lower != UNSET ? lower : times[firstVisible()];
		final long hi = !window && upper != UNSET ? upper : times[firstVisible() + visibleCount() - 1];
		return new long[] {lo, hi};
	}

	/** The pixel of a time; the ends of the span sit 10 pixels in from the graph's edges. */
	private int timePos(final long t) {
		final long[] span = span();
		final double f = span[1] > span[0] ? (t - span[0]) / (double)(span[1] - span[0]) : 0.5;
		final int pad = Math.min(10, plot.width / 10);
		return plot.x + pad + (int)Math.round(f * (plot.width - 2 * pad));
	}

	protected int samplePos(final int index) {
		return timeAxis() && index >= 0 && index < times.length ? timePos(times[index]) : super.samplePos(index);
	}

	/** The time labels take the row below the axis that sample labels use. */
	private boolean labelRow() {
		return sampleLabelsOn && (sampleLabelStyle == 2 || sampleLabelStyle == 4);
	}

	private int rowHeight(final Graphics g) {
		return g.getFontMetrics(font("samplelabelfont")).getHeight() + 6;
	}

	protected Rectangle graphArea(final Graphics g, final Rectangle area) {
		final Rectangle r = super.graphArea(g, area);
		if (timeAxis() && !labelRow() && graphInsets[2] < 0) {
			r.height = Math.max(10, r.height - rowHeight(g));
		}
		return r;
	}

	/**
	 * Time labels in timeFormatOut below the axis: at timeLabels, else with autoTimeLabelsOn at
	 * every timeScale step, else at each sample; a label that would overlap the last is left out.
	 */
	protected void paintSampleAxis(final Graphics g) {
		if (!timeAxis()) {
			super.paintSampleAxis(g);
			return;
		}
		g.setFont(font("samplelabelfont"));
		g.setColor(chartForeground);
		final FontMetrics fm = g.getFontMetrics();
		final SimpleDateFormat out = format(outPattern != null ? outPattern : inPattern, getLocale(), "timeFormatOut");
		final long[] at = labelTimes != null ? labelTimes : autoLabels ? autoTimes() : times;
		final int y = plot.y + plot.height;
		int right = Integer.MIN_VALUE;
		for (int i=0; i<at.length; i++) {
			final int x = timePos(at[i]);
			if (x < plot.x || x > plot.x + plot.width) {
				continue;
			}
			g.drawLine(x, y, x, y + 3);
			final String text = out.format(new Date(at[i]));
			if (x - fm.stringWidth(text) / 2 > right + 4) {
				drawText(g, text, x, y + 4, 1);
				right = x + fm.stringWidth(text) / 2;
			}
		}
		final Rectangle keep = plot;
		if (!labelRow()) {
			// sample labels, the axis label and the scroller go below the time labels' row
			plot = new Rectangle(plot.x, plot.y, plot.width, plot.height + rowHeight(g));
		}
		super.paintSampleAxis(g);
		plot = keep;
	}

	/** The starts of the timeScale periods inside the span. */
	private long[] autoTimes() {
		final long[] span = span();
		final Calendar c = Calendar.getInstance(getLocale());
		c.setTimeInMillis(span[0]);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int field = Calendar.DAY_OF_MONTH, step = Math.max(1, days(scale));
		if (scale.equals("week")) {
			c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
			step = 7;
		}
		else if (scale.equals("month")) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			field = Calendar.MONTH;
		}
		else if (scale.equals("year")) {
			c.set(Calendar.DAY_OF_YEAR, 1);
			field = Calendar.YEAR;
		}
		final Vector v = new Vector();
		for (; c.getTimeInMillis() <= span[1] && v.size() < 1000; c.add(field, step)) {
			if (c.getTimeInMillis() >= span[0]) {
				v.addElement(Long.valueOf(c.getTimeInMillis()));
			}
		}
		return sorted(v);
	}
}
