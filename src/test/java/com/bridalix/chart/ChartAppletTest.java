/*
 * Checks what the applet adds around a chart: sample, label and default links, a data file that
 * reloads, overlays, a chart class named by the page, images and printing, the version stamp, and
 * switching chart types. Each test opens a page through Pages, drives it with synthetic mouse
 * events from click and doubleClick, and reads the text Pages captured, where each opened link
 * appears as a showDocument line with its URL and target. Link tests paint before clicking, so the
 * hit shapes that BarChartTest.hitOf reads are current.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class ChartAppletTest {
	/**
	 * Empty subclass that chartClass names by its class name; being public and static lets it be
	 * created from that name alone.
	 */
	public static class CustomBar extends BarChart {
	}

	@After
	public void close() {
		Pages.close();
	}

	/**
	 * Sends the full press, release and click sequence with button 1 at one point, as a real click
	 * would.
	 */
	static void click(final Chart chart, final int x, final int y) {
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
			Pages.mouse(chart, id, x, y, InputEvent.BUTTON1_MASK);
		}
	}

	/**
	 * A double click; a first click well before it loads what a click runs, so that the two
	 * clicks stay within the 350 ms a double click allows.
	 */
	static void doubleClick(final Chart chart, final int x, final int y) throws InterruptedException {
		click(chart, x, y);
		// 400 ms exceeds the 350 ms window, so the warm-up click does not pair with the next one;
		// the last two clicks follow at once and form the double click.
		Thread.sleep(400);
		click(chart, x, y);
		click(chart, x, y);
	}

	/**
	 * Paints first so the hit shapes are current, then clicks the bar's horizontal centre 2 pixels
	 * above its bottom edge, which stays inside even a short bar; times 2 means a double click,
	 * and any other value means one click.
	 */
	static void clickSample(final Chart chart, final ChartSample sample, final int times) throws InterruptedException {
		Pages.paint(chart);
		final Rectangle r = BarChartTest.hitOf(chart, sample);
		if (times == 2) {
			doubleClick(chart, r.x + r.width / 2, r.y + r.height - 2);
		}
		else {
			click(chart, r.x + r.width / 2, r.y + r.height - 2);
		}
	}

	@Test
	public void sampleLinksOpenOnDoubleClickInTheirTargetWithTheUrlCursor() throws Exception {
		final ChartApplet applet = Pages.open("seriesCount", "2", "sampleValues_0", "5,8", "sampleValues_1", "3,4",
			"url_1", "http://x/s1", "url_0_1", "http://x/s0n1", "urltarget_0_1", "_blank");
		final Chart chart = applet.theChart;
		clickSample(chart, chart.getSample(0, 0), 1);
		clickSample(chart, chart.getSample(0, 1), 1);
		// Single clicks open nothing, since singleClickURLOn is not set.
		assertEquals("", Pages.printed().trim());
		// Keeps the last single click from pairing with the first click of the double click that
		// follows.
		Thread.sleep(400);
		clickSample(chart, chart.getSample(0, 1), 2);
		clickSample(chart, chart.getSample(1, 0), 2);
		// The link for series 0, sample 1 uses its own target _blank; the other link falls back to
		// _self.
		assertEquals("showDocument http://x/s0n1 _blank\nshowDocument http://x/s1 _self", Pages.printed().trim());
		final Rectangle r = BarChartTest.hitOf(chart, chart.getSample(1, 0));
		// Moving over a linked bar with no button down switches the cursor to urlCursor.
		Pages.mouse(chart, MouseEvent.MOUSE_MOVED, r.x + 2, r.y + 2, 0);
		assertSame(Chart.urlCursor, chart.getCursor());
	}

	@Test
	public void singleClickOpensAndDefaultUrlNeedsADoubleClickWithoutZoom() throws Exception {
		final ChartApplet applet = Pages.open("sampleValues", "5,8", "url_0", "http://x/a", "singleClickURLOn", "true",
			"url_default", "http://x/def", "urltarget_default", "side", "zoomOn", "true");
		final Chart chart = applet.theChart;
		clickSample(chart, chart.getSample(0, 0), 1);
		assertTrue(Pages.printed().startsWith("showDocument http://x/a _self"));
		Pages.out.reset();
		// A click near the graph's upper right corner hits no sample, so it opens url_default in
		// its target side.
		final Rectangle g = chart.graphBounds;
		click(chart, g.x + g.width - 5, g.y + 5);
		assertEquals("showDocument http://x/def side", Pages.printed().trim());
		Pages.out.reset();
		// With zoomOn a drag zooms, and the click that ends it opens no link, not even
		// url_default.
		ChartInteractionTest.drag(chart, g.x + 5, g.y + 5, g.x + 90, g.y + 90, InputEvent.BUTTON1_MASK);
		Pages.mouse(chart, MouseEvent.MOUSE_CLICKED, g.x + 90, g.y + 90, InputEvent.BUTTON1_MASK);
		assertTrue(chart.zoomedOnMousePress);
		assertEquals("", Pages.printed().trim());
	}

	@Test
	public void labelLinksOpenOnOneClickAndJavascriptReachesTheWindow() throws Exception {
		final ChartApplet applet = Pages.open("sampleValues", "5,8", "label_0", "Here,0,0", "labelURL_0", "http://x/l",
			"labelURLTarget_0", "frame2", "label_1", "Js,1,0", "labelURL_1", "javascript:show('a',2)");
		final Chart chart = applet.theChart;
		Pages.paint(chart);
		final Rectangle l0 = (Rectangle)chart.labelBounds.get("label_0"), l1 = (Rectangle)chart.labelBounds.get("label_1");
		// One click on each label opens both links; the javascript: link becomes a JSObject.call
		// of show with its two arguments, quotes removed.
		click(chart, l0.x + 2, l0.y + 2);
		click(chart, l1.x + 2, l1.y + 2);
		assertEquals("showDocument http://x/l frame2\nJSObject.call show(a,2)", Pages.printed().trim());
		// An empty target removes the stored target for label_0 rather than keeping an empty one.
		applet.dataLoader.applyParameter("labelURLTarget_0", "");
		assertNull(applet.dataLoader.labelUrlTargets.get("label_0"));
	}

	@Test
	public void dataFileFillsInAndReloadsWithReset() throws Exception {
		// The file: entry supplies the content of settings.txt; its chartTitle loses to the page's
		// own, while its sample count, values and label link fill in.
		final ChartApplet applet = Pages.open("data", "settings.txt", "dataInterval", "1,reset", "chartTitle", "Page",
			"file:settings.txt", "sampleCount=3\nchartTitle=File\nsampleValues=1,2,3\nlabel_0=L,0,0\nlabelURL_0=http://x/f\n");
		final Chart chart = applet.theChart;
		assertEquals("Page", chart.title);
		assertEquals(3, chart.getSampleCount());
		assertEquals("http://x/f", chart.labelURLs.get("label_0"));
		// Rewriting the file and waiting 2.5 s lets the reload that dataInterval asks for pick up
		// the new values, while the page's title still wins.
		Pages.write(new java.io.File(applet.getDocumentBase().toURI().resolve("settings.txt")), "sampleValues=7,8,9\n");
		Thread.sleep(2500);
		assertEquals(7, chart.getSample(0, 0).getValue(), 0);
		assertEquals("Page", chart.title);
	}

	@Test
	public void overlayIsDrawnAndItsLinksOpen() throws Exception {
		final ChartApplet applet = Pages.open("sampleValues", "5,8,3", "overlay1", "bar", "overlay1_sampleValues", "1,2,3",
			"overlay1_url_0", "http://x/o", "overlay1_barWidth", "0.1");
		// overlay1 builds a second chart from the settings prefixed overlay1_ and adds it to the
		// main chart's overlays.
		final Chart overlay = applet.dataLoader.getOverlay("overlay1").chart;
		assertTrue(applet.theChart.overlays.contains(overlay));
		Pages.paint(applet.theChart);
		final Rectangle r = BarChartTest.hitOf(overlay, overlay.getSample(0, 0));
		assertTrue(applet.theChart.graphBounds.contains(r));
		// barWidth 0.1 makes the overlay bar narrow, so the click lands 1 pixel inside its left
		// edge; a double click on the main chart reaches the overlay's link.
		doubleClick(applet.theChart, r.x + 1, r.y + r.height - 2);
		assertEquals("showDocument http://x/o _self", Pages.printed().trim());
	}

	@Test
	public void chartClassReplacesTheChartWithThePageSettings() throws Exception {
		ChartApplet applet = Pages.open("chartClass", CustomBar.class.getName(), "chartTitle", "Mine", "sampleValues", "5,8", "url_1", "http://x/c");
		assertTrue(applet.theChart instanceof CustomBar);
		assertEquals("Mine", applet.theChart.title);
		clickSample(applet.theChart, applet.theChart.getSample(0, 1), 2);
		assertEquals("showDocument http://x/c _self", Pages.printed().trim());
		// A class that does not extend BarChart is refused with a message, and the plain BarChart
		// stays.
		applet = Pages.open("chartClass_bar", "java.awt.Button", "sampleValues", "5,8");
		assertTrue(Pages.printed().contains("does not extend from com.bridalix.chart.BarChart"));
		assertSame(BarChart.class, applet.theChart.getClass());
	}

	@Test
	public void imagesAreDrawnAndPrintingWorksWithoutDoubleBuffering() throws Exception {
		final String black = "#define g_width 8\n#define g_height 8\nstatic char g_bits[] = {0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff};\n";
		final ChartApplet applet = Pages.open("sampleValues", "5,8", "sampleColors", "red,red", "legendOn", "true",
			"legendimage_0", "g.xbm", "gridimage", "g.xbm", "doubleBufferingOff", "true", "printAsBitmap", "true", "file:g.xbm", black);
		final Chart chart = applet.theChart;
		assertSame(applet, chart.getParent());
		// Waits for the grid image to load, so the print draws it.
		final MediaTracker tracker = new MediaTracker(chart);
		tracker.addImage(chart.image("gridimage"), 0);
		tracker.waitForAll();
		final BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		final Graphics g = img.getGraphics();
		// Prints into a 600x400 image; the legend icon and a point just inside the plot's upper
		// right corner must come out black, from the legend image and the grid image.
		applet.print(g);
		final Rectangle legend = (Rectangle)chart.legendBounds.elementAt(0);
		assertEquals(0xff000000, img.getRGB(legend.x + 3, legend.y + 4));
		assertEquals(0xff000000, img.getRGB(chart.plot.x + chart.plot.width - 3, chart.plot.y + 3));
	}

	@Test
	public void displayVersionDrawsTheVersionStamp() throws Exception {
		for (final String on : new String[] {"false", "true"}) {
			final Chart chart = Pages.open("sampleValues", "5,8", "displayVersion", on).theChart;
			final BufferedImage img = Pages.paint(chart);
			int stamp = 0;
			// Counts gray pixels in the 40 by 16 corner at the lower right; more than 10 counts as
			// the stamp, which must show only when displayVersion is true.
			for (int x=chart.getWidth() - 40; x<chart.getWidth(); x++) {
				for (int y=chart.getHeight() - 16; y<chart.getHeight(); y++) {
					stamp += img.getRGB(x, y) == java.awt.Color.gray.getRGB() ? 1 : 0;
				}
			}
			assertEquals(on, on.equals("true"), stamp > 10);
		}
	}

	@Test
	public void anUnknownTypeKeepsTheBarChartAndABarSwitchShowsItAgain() throws Exception {
		// An unknown chart type prints a message and keeps the bar chart, which still applies
		// barType.
		ChartApplet applet = Pages.open("chart", "foo", "sampleValues", "5,8", "barType", "stacked");
		assertTrue(Pages.printed().contains("invalid chart foo"));
		assertTrue(applet.barChart.isStacked());
		// from a time line without double buffering, as a page's script switches
		final ChartApplet timeLine = Pages.open("chart", "time_line", "doubleBufferingOff", "true", "sampleValues", "5,8");
		// Runs on the event thread as a page script would; afterwards the bar chart is the shown
		// chart, added to the applet and visible.
		Pages.onEventThread(() -> timeLine.setParameter("chart", "bar"));
		assertSame(timeLine.barChart, timeLine.theChart);
		assertSame(timeLine, timeLine.barChart.getParent());
		assertTrue(timeLine.barChart.isVisible());
	}
}
