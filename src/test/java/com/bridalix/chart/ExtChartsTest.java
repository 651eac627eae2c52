/*
 * Checks the extension charts, time line and spline, opened as pages, and that a page asking for
 * them still runs when the ext package cannot be loaded. Time-line series are given as
 * "time|value" plots; the chart merges the times of all series into one sorted list of samples,
 * leaves a sample without value where a series has no plot at that time and reports unreadable
 * times on System.out. The spline test reads pixels between points to see the curve, and the last
 * test runs the build's classes through a class loader that refuses every ext class and expects a
 * BarChart where the time line was asked for.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import com.bridalix.chart.ext.SplineChart;
import com.bridalix.chart.ext.TimeLineChart;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.After;
import org.junit.Test;

public class ExtChartsTest {
	/**
	 * Out of order and with a month 13 entry that is reported and dropped; merged with S1 the
	 * times are Jan 5, Jan 20, Feb 10 and Mar 20.
	 */
	static final String S0 = "2024-02-10|18,2024-01-05|12,2024-13-40|99,2024-03-20|15";
	static final String S1 = "2024-01-20|8,2024-02-10|10";

	@After
	public void close() {
		Pages.close();
	}

	@Test
	public void timeLineMergesTheSeriesTimesInOrderAndPlacesThemByTime() throws Exception {
		final ChartApplet applet = Pages.open("chart", "time_line", "seriesCount", "2", "timeFormatInput", "yyyy-MM-dd",
			"timeFormatOut", "MMM yy", "autoTimeLabelsOn", "true", "timeScale", "month", "timeplots_0", S0, "timeplots_1", S1);
		final TimeLineChart chart = (TimeLineChart)applet.theChart;
		final String[] times = {"2024-01-05", "2024-01-20", "2024-02-10", "2024-03-20"};
		assertEquals(times.length, chart.getSampleCount());
		for (int i=0; i<times.length; i++) {
			assertEquals(times[i], chart.createTimeLabelBySample(i));
		}
		// Series 0 has no plot on Jan 20 and series 1 none on Mar 20, so those samples stay empty.
		assertEquals(12, chart.getSample(0, 0).getValue(), 0);
		assertFalse(chart.getSample(0, 1).hasValue());
		assertEquals(10, chart.getSample(1, 2).getValue(), 0);
		assertFalse(chart.getSample(1, 3).hasValue());
		assertTrue(Pages.printed().contains("Invalid time: 2024-13-40"));
		final Chart c = chart;
		Pages.paint(c);
		// 15, 21 and 39 days apart
		final int x0 = c.samplePos(0), x1 = c.samplePos(1), x2 = c.samplePos(2), x3 = c.samplePos(3);
		// Gaps are compared with the widest one so that the check does not depend on the plot's
		// width.
		assertEquals(15.0 / 39, (x1 - x0) / (double)(x3 - x2), 0.03);
		assertEquals(21.0 / 39, (x2 - x1) / (double)(x3 - x2), 0.03);
	}

	@Test
	public void aDoubleClickOnATimeOpensTheUrlOfThatTime() throws Exception {
		// The url parameter is keyed by the time text as given in the plots.
		final ChartApplet applet = Pages.open("chart", "time_line", "timeplots_0", S0, "url_2024-02-10", "http://x/feb10");
		final Chart chart = applet.theChart;
		final Rectangle r = new Rectangle();
		// painted and read on the event thread, so that a window repaint cannot empty the hits between
		Pages.onEventThread(() -> {
			Pages.paint(chart);
			r.setBounds(BarChartTest.hitOf(chart, chart.getSample(0, 1)));
		});
		// Two clicks in a row form the double click that opens the link.
		ChartAppletTest.click(chart, r.x + r.width / 2, r.y + r.height / 2);
		ChartAppletTest.click(chart, r.x + r.width / 2, r.y + r.height / 2);
		// The printed text is the failure message, to show what was opened instead.
		assertTrue(Pages.printed(), Pages.printed().contains("showDocument http://x/feb10"));
	}

	@Test
	public void splineCurvesThroughItsPointsAndServesAsOverlay() throws Exception {
		// The main chart and the overlay named overlay1 are both splines, the overlay with its own
		// four values.
		final ChartApplet applet = Pages.open("chart", "spline", "sampleValues", "0,8,8,0,20", "overlay1", "spline",
			"overlay1_sampleValues", "4,5,6,7");
		final Chart chart = applet.theChart;
		assertTrue(chart instanceof SplineChart);
		final Chart overlay = applet.dataLoader.getOverlay("overlay1").chart;
		assertTrue(overlay instanceof SplineChart);
		assertEquals(7, overlay.getSample(0, 3).getValue(), 0);
		final BufferedImage img = Pages.paint(chart);
		// Between two equal points after a rise and before a fall, the curve bulges above them.
		final int x = (chart.samplePos(1) + chart.samplePos(2)) / 2, top = chart.valuePos(0, 8);
		boolean above = false;
		// Scans from 3 to 19 pixels above value 8, midway between samples 1 and 2, for the series
		// color.
		for (int y=top-3; y>top-20; y--) {
			above |= new Color(img.getRGB(x, y)).equals(chart.colorAt(0));
		}
		assertTrue(above);
	}

	@Test
	public void withoutTheExtensionATimeLinePageRunsOnWithItsSplineOverlay() throws Exception {
		// the build's classes with the ext package missing
		final URL classes = ChartApplet.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, application classes come only from the build's
		// location and pass through the name filter below.
		final ClassLoader noExt = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
			protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("com.bridalix.chart.ext.")) {
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		};
		// A page asking for a time line with a spline overlay.
		final File page = File.createTempFile("page", ".html");
		Pages.write(page, "<applet code=\"com.bridalix.chart.ChartApplet\" width=\"600\" height=\"400\">"
			+ "<param name=\"chart\" value=\"time_line\"><param name=\"sampleValues\" value=\"5,8\">"
			+ "<param name=\"overlay\" value=\"spline\"><param name=\"overlay_sampleValues\" value=\"3,4\"></applet>");
		// The host is loaded through the filtering loader so that it and everything it loads miss
		// the ext classes; it is a different class from the test's own, hence the reflection.
		final Class<?> hostClass = noExt.loadClass("applethost.AppletHost");
		final Object host = hostClass.getConstructor(URL.class).newInstance(page.toURI().toURL());
		try {
			final Object applet = hostClass.getMethod("start").invoke(host);
			// Compared by name because a BarChart loaded by the other loader is a different Class
			// object.
			assertEquals("com.bridalix.chart.BarChart", applet.getClass().getField("theChart").get(applet).getClass().getName());
		}
		finally {
			// The host is closed even if the assertion fails.
			hostClass.getMethod("close").invoke(host);
		}
	}
}
