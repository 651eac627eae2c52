package com.bridalix.chart.ext;

import com.bridalix.chart.Chart;
import com.bridalix.chart.ChartApplet;
import com.bridalix.chart.ChartParameters;
import com.bridalix.chart.LineChart;
import java.awt.Component;
import java.awt.Image;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The data loader of the time_line, spline and plotter charts: the time and plotter parameters,
 * the plot images; everything else goes to ChartParameters.
 */
public class ChartDataLoaderExt extends ChartParameters {

	/**
	 * A new TimeLineChart for "time_line" and SplineChart for "spline", on the data of the chart
	 * handed in (a fresh chart for null); the PlotterChart handed in for "plotter".
	 */
	public Component attachChart(final Component aChart) {
		if ("time_line".equals(chartType) || "spline".equals(chartType)) {
			final LineChart c = "spline".equals(chartType) ? (LineChart)new SplineChart() : new TimeLineChart();
			if (aChart instanceof Chart) {
				c.setChartData(((Chart)aChart).getChartData());
			}
			chart = lineChart = c;
			return c;
		}
		if ("plotter".equals(chartType)) {
			chart = (Chart)aChart;
			return aChart;
		}
		return super.attachChart(aChart);
	}

	/**
	 * The input format and its locale go first, so that the times of the other keys, met in any
	 * order, are read in it.
	 */
	public void applyParameters(final Hashtable params) {
		if (params != null && chart instanceof TimeLineChart) {
			applyParameter("timeformatinputlocale", (String)params.get("timeformatinputlocale"));
			applyParameter("timeformatinput", (String)params.get("timeformatinput"));
		}
		super.applyParameters(params);
	}

	public void applyParameter(final String key, final String value) {
		final String lKey = key == null ? "" : key.toLowerCase();
		if (chart instanceof PlotterChart && ((PlotterChart)chart).applyPlotterParameter(lKey, value)) {
			return;
		}
		if (!(chart instanceof TimeLineChart) || !applyTime((TimeLineChart)chart, lKey, value)) {
			super.applyParameter(key, value);
		}
	}

	/** The time parameters; false for any other key. */
	private boolean applyTime(final TimeLineChart t, final String lKey, final String value) {
		if (lKey.equals("timeformatinputlocale")) {
			t.setTimeFormatInputLocale(locale(value));
		}
		else if (lKey.equals("timeformatinput")) {
			t.setTimeFormatInput(value);
		}
		else if (lKey.equals("timeformatout")) {
			t.setTimeFormatOut(value);
		}
		else if (lKey.equals("lowertime")) {
			t.setLowerTime(value);
		}
		else if (lKey.equals("uppertime")) {
			t.setUpperTime(value);
		}
		else if (lKey.equals("timescale")) {
			t.setTimeScale(value);
		}
		else if (lKey.equals("autotimelabelson")) {
			t.setAutoTimeLabelsOn(value != null && value.trim().equalsIgnoreCase("true"));
		}
		else if (lKey.equals("timelabels")) {
			t.setTimeLabels(value == null || value.trim().length() == 0 ? null : splitList(value, listDelimiter));
		}
		else if (lKey.startsWith("timeplots_")) {
			try {
				t.setTimePlots(Integer.parseInt(lKey.substring(10)), value);
			}
			catch (NumberFormatException e) {
				System.out.println("Invalid series in " + lKey);
			}
		}
		else {
			return false;
		}
		return true;
	}

	/** "en", "en_US", "en,US" or "en US"; empty gives null (the default locale). */
	private static Locale locale(final String value) {
		final StringTokenizer st = new StringTokenizer(value == null ? "" : value, "_, ");
		if (!st.hasMoreTokens()) {
			return null;
		}
		final String language = st.nextToken();
		return new Locale(language, st.hasMoreTokens() ? st.nextToken() : "");
	}

	/** plotimage (all series) and plotimage_N link the image to the plotter's plots. */
	protected void applyImage(final String key, final Image img) {
		if (!key.startsWith("plotimage")) {
			super.applyImage(key, img);
			return;
		}
		chart.setImage(key, img);
		if (chart instanceof PlotterChart) {
			try {
				final int series = key.equals("plotimage") ? -1 : Integer.parseInt(key.substring(10));
				((PlotterChart)chart).setPlotImage(series, img != null ? key : null);
			}
			catch (NumberFormatException e) {
				System.out.println("Invalid plot image index: " + key);
			}
		}
	}

	public void setApplet(final ChartApplet ca) {
		if (chart instanceof PlotterChart) {
			((PlotterChart)chart).addItemListener(ca);
		}
	}
}
