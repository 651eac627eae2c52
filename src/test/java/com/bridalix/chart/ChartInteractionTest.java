/*
 * Exercises mouse handling on charts opened as pages: zooming by dragging with the first button,
 * leaving the zoom with the third button, scrolling the visible window, dragging a range adjuster
 * handle, floating labels under the mouse and the selection color of sample labels. Each test
 * opens a page through Pages, paints it so that hit shapes and layout fields such as
 * scrollerBounds, adjusterHandles and legendBounds are filled, and only then sends events through
 * Pages.mouse or the click helpers. Positions come from samplePos and valuePos, so the assertions
 * follow the chart's layout rather than fixed pixels.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class ChartInteractionTest {
	/**
	 * Twelve values, so samples 2, 3 and 4 hold 3, 6 and 9, and sample 5 holds 12.
	 */
	static final String VALUES = "5,8,3,6,9,12,4,7,10,2,11,6";
	/**
	 * Compared by exact RGB, so only the floating label's fill counts, not blended edge pixels.
	 */
	static final int FLOAT_BACKGROUND = new Color(255, 255, 225).getRGB();

	@After
	public void close() {
		// Runs after every test so that the next open starts with a new host and System.out is
		// restored.
		Pages.close();
	}

	/**
	 * The dragged event jumps straight to the end point, so the chart sees one move between press
	 * and release, all with the same button mask.
	 */
	static void drag(final Chart chart, final int x0, final int y0, final int x1, final int y1, final int button) {
		Pages.mouse(chart, MouseEvent.MOUSE_PRESSED, x0, y0, button);
		Pages.mouse(chart, MouseEvent.MOUSE_DRAGGED, x1, y1, button);
		Pages.mouse(chart, MouseEvent.MOUSE_RELEASED, x1, y1, button);
	}

	@Test
	public void zoomShowsTheDraggedPartAndClicksStillSelect() throws Exception {
		// url_5 ties a link to sample index 5, whose bar the double click below hits.
		final Chart chart = Pages.open("sampleValues", VALUES, "zoomOn", "true", "url_5", "http://x/z").theChart;
		Pages.paint(chart);
		// Hit rectangles exist only after a paint, which is why the chart is painted first.
		final Rectangle six = BarChartTest.hitOf(chart, chart.getSample(0, 5));
		ChartAppletTest.doubleClick(chart, six.x + 2, six.y + 2);
		// A double click on a bar neither zooms nor changes the window; it opens the sample's link
		// in the same frame.
		assertFalse(chart.zoomedOnMousePress);
		assertEquals(12, chart.visibleCount());
		assertEquals("showDocument http://x/z _self", Pages.printed().trim());
		// The box runs from 5 pixels left of sample 2 to 5 pixels right of sample 4 and from value
		// 9 down to value 2, so three samples are kept and the shown range becomes about 2 to 9.
		drag(chart, chart.samplePos(2) - 5, chart.valuePos(0, 9), chart.samplePos(4) + 5, chart.valuePos(0, 2), InputEvent.BUTTON1_MASK);
		assertTrue(chart.zoomedOnMousePress);
		assertEquals(2, chart.firstVisible());
		assertEquals(3, chart.visibleCount());
		Pages.paint(chart);
		assertEquals(9, chart.shownUpper[0], 0.2);
		assertEquals(2, chart.shownLower[0], 0.2);
		// A third button press anywhere in the chart shows all twelve samples again.
		Pages.mouse(chart, MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON3_MASK);
		assertEquals(12, chart.visibleCount());
	}

	@Test
	public void rightButtonReturnsToTheViewBeforeTheZoom() throws Exception {
		// visibleSamples "2,6" starts the window at sample 2 with six samples, and currentRange
		// sets the shown top to 10.
		final Chart chart = Pages.open("sampleValues", VALUES, "zoomOn", "true", "visibleSamples", "2,6", "currentRange", "10").theChart;
		Pages.paint(chart);
		// The first pass presses the third button without a zoom, the second after one, and both
		// must end at the page's own window and range, not at all samples.
		for (int zoom=0; zoom<2; zoom++) {
			if (zoom == 1) {
				drag(chart, chart.samplePos(3) - 5, chart.valuePos(0, 8), chart.samplePos(5) + 5, chart.valuePos(0, 2), InputEvent.BUTTON1_MASK);
				assertEquals(3, chart.visibleCount());
			}
			Pages.mouse(chart, MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON3_MASK);
			Pages.paint(chart);
			assertEquals(2, chart.firstVisible());
			assertEquals(6, chart.visibleCount());
			assertEquals(10, chart.shownUpper[0], 0);
		}
	}

	@Test
	public void visibleSamplesAndTheScrollerMoveTheWindow() throws Exception {
		// "2,5" shows samples 2 to 6, so samples 1 and 7 are the first hidden on each side.
		final Chart chart = Pages.open("sampleValues", VALUES, "visibleSamples", "2,5", "sampleScrollerOn", "true").theChart;
		Pages.paint(chart);
		assertTrue(chart.isVisible(2) && chart.isVisible(6) && !chart.isVisible(1) && !chart.isVisible(7));
		// A sample outside the window gets no hit shape.
		assertNull(BarChartTest.hitOf(chart, chart.getSample(0, 1)));
		final Rectangle s = chart.scrollerBounds;
		// Dragging the scroller from its middle to its right edge moves the window to samples 7 to
		// 11, the last five of the twelve, while the count stays 5.
		drag(chart, s.x + s.width / 2, s.y + 4, s.x + s.width - 1, s.y + 4, InputEvent.BUTTON1_MASK);
		assertEquals(7, chart.firstVisible());
		assertEquals(5, chart.visibleCount());
	}

	@Test
	public void rangeAdjusterHandleChangesTheCurrentRange() throws Exception {
		// Shown range 2 to 10 with the adjuster drawn.
		final Chart chart = Pages.open("sampleValues", VALUES, "rangeAdjusterOn", "true", "currentRange", "10", "currentLowerRange", "2").theChart;
		Pages.paint(chart);
		assertEquals(10, chart.shownUpper[0], 0);
		assertEquals(2, chart.shownLower[0], 0);
		final Rectangle handle = chart.adjusterHandles[0];
		final int x = handle.x + handle.width / 2, y = handle.y + handle.height / 2;
		// Hovering over a handle alone changes the cursor.
		Pages.mouse(chart, MouseEvent.MOUSE_MOVED, x, y, 0);
		assertNotSame(Chart.normalCursor, chart.newCursor);
		// Handle 0 moves the top of the range; dropping it at the plot's vertical middle, which
		// stood for (2 + 10) / 2, sets the shown top to about 6.
		drag(chart, x, y, x, chart.plot.y + chart.plot.height / 2, InputEvent.BUTTON1_MASK);
		Pages.paint(chart);
		assertEquals(6, chart.shownUpper[0], 0.2);
	}

	@Test
	public void floatingLabelsFollowTheMouseOnSamplesAndLegend() throws Exception {
		// Two bars with floating sample labels, a legend and a large bold font, so a shown label
		// covers well over 100 pixels.
		final Chart chart = Pages.open("sampleValues", "5,8", "sampleLabels", "Apples,Pears", "sampleLabelStyle", "floating",
			"legendOn", "true", "floatinglabelfont", "Dialog,bold,16").theChart;
		BufferedImage img = Pages.paint(chart);
		// Without the mouse over anything, no floating label is drawn.
		assertEquals(0, floatingPixels(img));
		final Rectangle bar = BarChartTest.hitOf(chart, chart.getSample(0, 1));
		// 30 pixels below the top of the second bar is still inside it.
		Pages.mouse(chart, MouseEvent.MOUSE_MOVED, bar.x + 2, bar.y + 30, 0);
		img = Pages.paint(chart);
		assertTrue(floatingPixels(img) > 100);
		assertEquals(chart.getSample(0, 1), chart.floating);
		final Rectangle legend = (Rectangle)chart.legendBounds.elementAt(0);
		// Over the first legend entry no sample is marked as floating, yet a floating label is
		// still drawn.
		Pages.mouse(chart, MouseEvent.MOUSE_MOVED, legend.x + 20, legend.y + 6, 0);
		img = Pages.paint(chart);
		assertNull(chart.floating);
		assertTrue(floatingPixels(img) > 100);
	}

	/**
	 * Counts pixels of the floating label's fill over the whole image; 0 means no floating label
	 * is shown.
	 */
	static int floatingPixels(final BufferedImage img) {
		int n = 0;
		for (int x=0; x<img.getWidth(); x++) {
			for (int y=0; y<img.getHeight(); y++) {
				n += img.getRGB(x, y) == FLOAT_BACKGROUND ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void selectedSampleLabelTakesTheSelectionColor() throws Exception {
		// Only the selected sample's label takes the selection color; the others keep black.
		final Chart chart = Pages.open("sampleValues", "5,8", "sampleLabels", "A,B", "sampleLabelSelectionColor", "red").theChart;
		Pages.paint(chart);
		final Rectangle bar = BarChartTest.hitOf(chart, chart.getSample(0, 1));
		ChartAppletTest.click(chart, bar.x + 2, bar.y + 2);
		assertEquals(Color.red, chart.sampleLabelColor(1));
		assertEquals(Color.black, chart.sampleLabelColor(0));
	}
}
