/*
 * Checks the plotter chart, whose series are lists of "x|y" plots, by clicking at fractions of the
 * graph area and reading the item events. open puts chart=plotter in front of the given pairs,
 * listens for item events by storing the last one in event and paints so that graphBounds and the
 * hit shapes exist. click turns fractions into pixels with y counted up from the bottom, clears
 * event, then sends a press and a release; an event's item is an int array of series and plot
 * index.
 */
package com.bridalix.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class PlotterChartTest {
	private ItemEvent event;

	@After
	public void tearDown() {
		Pages.close();
	}

	/** Opens a plotter page, paints it and returns the chart, listening to its item events. */
	private Chart open(final String... params) throws Exception {
		// Two more entries for the chart type, then the caller's pairs copied behind them.
		final String[] all = new String[params.length + 2];
		all[0] = "chart";
		all[1] = "plotter";
		System.arraycopy(params, 0, all, 2, params.length);
		final Chart chart = (Chart)Pages.open(all).plotterChart;
		chart.addItemListener(e -> event = e);
		Pages.paint(chart);
		return chart;
	}

	/** Clicks at a fraction of the graph area, 0,0 being its bottom left corner. */
	private void click(final Component c, final double fx, final double fy) {
		final Rectangle gb = ((Chart)c).graphBounds;
		// For example fx 0.5 on a 400-pixel-wide area gives gb.x + 200, and fy 0 gives the bottom
		// edge gb.y + gb.height.
		final int x = gb.x + (int)Math.round(fx * gb.width), y = gb.y + gb.height - (int)Math.round(fy * gb.height);
		// Cleared so that a click hitting no plot leaves null.
		event = null;
		// The ids run from MOUSE_PRESSED to MOUSE_RELEASED, which are consecutive, so a press and
		// a release are sent.
		for (int id=MouseEvent.MOUSE_PRESSED; id<=MouseEvent.MOUSE_RELEASED; id++) {
			Pages.mouse(c, id, x, y, InputEvent.BUTTON1_MASK);
		}
	}

	@Test
	public void pageDrawsBothSeriesAndDoubleClickOpensPlotLink() throws Exception {
		final Chart chart = open("seriesCount", "2", "plots_0", "1|2,2|4,3|8,4|16", "plots_1", "1|10,2|7,3|5,4|1",
			"connectedLinesOn", "true", "XValueLabelsOn", "true", "legendOn", "true", "seriesLabels", "Up,Down",
			"url_1_2", "http://example.com/x");
		final BufferedImage img = Pages.paint(chart);
		for (int s=0; s<2; s++) {
			boolean found = false;
			for (int x=0; x<img.getWidth() && !found; x++) {
				for (int y=0; y<img.getHeight() && !found; y++) {
					// Each series must show its palette color exactly somewhere.
					found = img.getRGB(x, y) == Chart.PALETTE[s].getRGB();
				}
			}
			assertTrue("series " + s + " drawn", found);
		}
		// The ranges run from the data: X 1..4, Y 1..16; plot 2 of series 1 is 3|5.
		click(chart, 2 / 3.0, 4 / 15.0);
		// The pause sets the first click apart from the two that follow right after each other.
		Thread.sleep(400);
		click(chart, 2 / 3.0, 4 / 15.0);
		click(chart, 2 / 3.0, 4 / 15.0);
		assertTrue(Pages.printed(), Pages.printed().contains("showDocument http://example.com/x"));
	}

	@Test
	public void badPlotIsSkippedWithMessage() throws Exception {
		// The plot "x|3" cannot be read and is reported.
		final Chart chart = open("plots_0", "1|2,x|3,3|4");
		assertTrue(Pages.printed(), Pages.printed().contains("x|3"));
		// The bad plot neither widens the ranges nor moves the indexes of the plots after it.
		click(chart, 1, 1);
		// The top right corner is plot 3|4, still index 2.
		assertArrayEquals(new int[] {0, 2}, (int[])event.getItem());
	}

	@Test
	public void rangesRunFromTheDataWhereUnset() throws Exception {
		// With only the X lower range set, X runs 0 to 6 and Y runs -5 to 15, so 2|-5 lies at 2/6
		// across on the bottom edge and 6|15 at the top right corner.
		final Chart chart = open("plots_0", "2|-5,6|15", "XLowerRange", "0");
		click(chart, 2 / 6.0, 0);
		assertArrayEquals(new int[] {0, 0}, (int[])event.getItem());
		click(chart, 1, 1);
		assertArrayEquals(new int[] {0, 1}, (int[])event.getItem());
	}

	@Test
	public void clickOnPlotSendsSeriesAndPlotIndex() throws Exception {
		// Fixed ranges 0 to 10 on both axes, so fractions map to tenths of the values.
		final Chart chart = open("seriesCount", "2", "plots_0", "1|1", "plots_1", "9|9,5|5", "XLowerRange", "0",
			"XUpperRange", "10", "YLowerRange", "0", "YUpperRange", "10");
		// The middle is 5|5, plot 1 of series 1.
		click(chart, 0.5, 0.5);
		assertArrayEquals(new int[] {1, 1}, (int[])event.getItem());
		assertEquals(ItemEvent.SELECTED, event.getStateChange());
		assertEquals(chart, event.getSource());
		// 3|7 has no plot, so no item event arrives.
		click(chart, 0.3, 0.7);
		assertNull(event);
	}
}
