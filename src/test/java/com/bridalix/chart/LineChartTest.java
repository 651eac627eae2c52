/*
 * Checks line charts built from PAGE or directly: lines and markers, gaps in a series, stacking,
 * clipping at the graph frame, item events from clicks and switching a bar page to a line chart
 * with its data. Pixel checks go through near, which accepts any of the 3x3 pixels around a point
 * whose summed red, green and blue differences stay under 40. Positions come from at and mid,
 * which map a sample to the pixel of its stacked value on the first range.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class LineChartTest {
	/**
	 * Series 1 has an empty third value, so its sample 2 has no value; lineWidth and
	 * sampleHighlightStyle are given per series in order.
	 */
	static final String[] PAGE = {"chart", "line", "seriesCount", "3", "sampleValues_0", "10,14,12,18,22,19,25,28",
		"sampleValues_1", "5,8,,12,9,11,7,10", "sampleValues_2", "2,4,6,5,8,7,9,12", "sampleLabels", "a,b,c,d,e,f,g,h",
		"legendOn", "true", "lineWidth", "3,1,2", "lineStroke", "6|3", "sampleHighlightOn", "true",
		"sampleHighlightStyle", "square_filled,diamond,circle", "sampleHighlightSize", "8", "seriesLineOff", "1"};

	@After
	public void close() {
		Pages.close();
	}

	/** A pixel near (x, y) of about the color. */
	static boolean near(final BufferedImage img, final int x, final int y, final Color c) {
		// The point must lie at least one pixel inside the image, or getRGB throws for the
		// neighbors.
		for (int dx=-1; dx<=1; dx++) {
			for (int dy=-1; dy<=1; dy++) {
				final Color p = new Color(img.getRGB(x + dx, y + dy));
				if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) + Math.abs(p.getBlue() - c.getBlue()) < 40) {
					return true;
				}
			}
		}
		return false;
	}

	/** The pixel of a sample's point, and the middle of the segment to the next sample. */
	static Point at(final Chart c, final int s, final int i) {
		// stackedValue puts the point on top of the lower series when stacking is on; the first
		// range is used for every series.
		return new Point(c.samplePos(i), c.valuePos(0, c.stackedValue(c.getSample(s, i))));
	}

	static Point mid(final Chart c, final int s, final int i) {
		final Point a = at(c, s, i), b = at(c, s, i + 1);
		// Integer halving, so the middle can be up to one pixel off, which near absorbs.
		return new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	@Test
	public void linePageDrawsLinesMarkersAndHits() throws Exception {
		final Chart c = Pages.open(PAGE).theChart;
		assertTrue(c instanceof LineChart);
		final BufferedImage img = Pages.paint(c);
		final Point p = at(c, 0, 3);
		// With size 8, two pixels right of and below the center still lie inside the filled
		// square, so the exact color is expected.
		assertEquals(c.colorAt(0).getRGB(), img.getRGB(p.x + 2, p.y + 2));	// square_filled
		assertTrue(near(img, mid(c, 2, 4).x, mid(c, 2, 4).y, c.colorAt(2)));
		// Four pixels above the point is the tip of a diamond of size 8.
		assertTrue(near(img, at(c, 1, 4).x, at(c, 1, 4).y - 4, c.colorAt(1)));	// its diamond's top
		// A point 3 pixels off the center on both axes still hits the marker.
		assertSame(c.getSample(1, 4), c.getSampleAt(new Point(at(c, 1, 4).x + 3, at(c, 1, 4).y - 3)));
		// A sample without value gets no hit shape.
		assertFalse(c.hits.contains(c.getSample(1, 2)));	// the gap
	}

	@Test
	public void gapBreaksTheLineUnlessConnected() throws Exception {
		final LineChart c = new LineChart();
		c.setSize(400, 300);
		c.setSampleCount(3);
		c.setSampleValues(0, new double[] {5, 6, 7});
		// The middle value is cleared, leaving a gap between values 5 and 7.
		c.getSample(0, 1).clearValue();
		BufferedImage img = Pages.paint(c);
		// Where a line from 5 to 7 would pass through sample 1.
		final Point p = new Point(c.samplePos(1), c.valuePos(0, 6));
		assertFalse(near(img, p.x, p.y, c.colorAt(0)));
		// With connected lines the two neighbors are joined across the gap.
		c.setConnectedLinesOn(-1, true);
		img = Pages.paint(c);
		assertTrue(near(img, p.x, p.y, c.colorAt(0)));
	}

	@Test
	public void stackedLinesListOffAndBadStyle() throws Exception {
		// Stacked, lines off for series 0 and 2, and an unknown marker style that is reported.
		final Chart c = Pages.open("chart", "line", "seriesCount", "3", "sampleValues_0", "10,20", "sampleValues_1", "5,5",
			"sampleValues_2", "1,1", "stackedOn", "true", "seriesLineOff", "0,2", "sampleHighlightStyle", "star").theChart;
		final BufferedImage img = Pages.paint(c);
		// The stacked top of sample 1 is 20 + 5 + 1 = 26.
		assertEquals(26.0, c.dataExtent(0)[1], 0);
		assertTrue(c.shownUpper[0] >= 26);
		// series 1 runs from 10+5 to 20+5
		assertTrue(near(img, (c.samplePos(0) + c.samplePos(1)) / 2, c.valuePos(0, 20), c.colorAt(1)));
		// The midpoints of series 0 and 2 show no line because seriesLineOff lists them.
		assertFalse(near(img, mid(c, 0, 0).x, mid(c, 0, 0).y, c.colorAt(0)));
		assertFalse(near(img, mid(c, 2, 0).x, mid(c, 2, 0).y, c.colorAt(2)));
		assertTrue(Pages.printed().contains("Invalid sampleHighlightStyle: star"));
	}

	@Test
	public void linesEndAtTheGraphFrameAboveTheShownRange() throws Exception {
		// Values 25 and 24 lie above the shown top 15.
		final Chart c = Pages.open("chart", "line", "sampleValues", "5,25,8,24", "currentRange", "15").theChart;
		final BufferedImage img = Pages.paint(c);
		for (int x=c.plot.x; x<c.plot.x + c.plot.width; x++) {
			// The band from 20 to 3 pixels above the graph frame must hold no line color.
			for (int y=c.plot.y - 20; y<c.plot.y - 2; y++) {
				assertFalse(near(img, x, y, c.colorAt(0)));
			}
		}
	}

	@Test
	public void clickOnPointSendsItsSample() throws Exception {
		final Chart c = Pages.open(PAGE).theChart;
		final ItemEvent[] got = new ItemEvent[1];
		// The listener keeps only the last event.
		c.addItemListener(e -> got[0] = e);
		Pages.paint(c);
		final Point p = at(c, 2, 5);
		// Press then release, 3 pixels off the circle's center, inside a marker of size 8.
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
			Pages.mouse(c, id, p.x + 3, p.y + 3, InputEvent.BUTTON1_MASK);
		}
		assertEquals(ItemEvent.SELECTED, got[0].getStateChange());
		assertSame(c.getSample(2, 5), got[0].getItem());
	}

	@Test
	public void switchFromBarToLineKeepsData() throws Exception {
		final ChartApplet applet = Pages.open("chart", "bar", "seriesCount", "2", "sampleValues_0", "3,9,4",
			"sampleValues_1", "1,2,8", "sampleColors", "#102080,#20A020");
		// The parameter change runs on the event thread, where the applet rebuilds its chart.
		Pages.onEventThread(() -> applet.setParameter("chart", "line"));
		final Chart c = applet.theChart;
		assertTrue(c instanceof LineChart);
		assertEquals(9.0, c.getSample(0, 1).getValue(), 0);
		final BufferedImage img = Pages.paint(c);
		// Series 1 keeps its color from sampleColors after the switch.
		assertTrue(near(img, mid(c, 1, 1).x, mid(c, 1, 1).y, new Color(0x20, 0xA0, 0x20)));
	}
}
