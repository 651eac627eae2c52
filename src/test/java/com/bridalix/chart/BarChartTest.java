/*
 * Checks the bar chart through applet pages built from name/value parameter pairs: each test opens
 * a page, paints it into an image and compares pixels, hit shapes and label bounds that the paint
 * leaves behind. hitOf reads the chart's hits list, which painting fills, so every lookup follows
 * a Pages.paint call. The hook after each test lets Pages close the page it opened.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

public class BarChartTest {
	/**
	 * Alternating parameter names and values: two series over four quarters, a goal line at 20,
	 * and label_0 placed at sample 1 of series 0, which barPageDrawsItsSettings looks for above
	 * that bar.
	 */
	static final String[] PAGE = {"seriesCount", "2", "sampleValues_0", "12,30,18,25", "sampleValues_1", "8,14,22,9",
		"sampleLabels", "Q1,Q2,Q3,Q4", "seriesLabels", "North,South", "chartTitle", "Sales", "legendOn", "true",
		"valueLabelsOn", "true", "sampleColors", "#4060C0,orange", "3DModeOn", "true", "rangeStep", "10",
		"valueLinesOn", "true", "targetValueLine_0", "Goal,20,red", "label_0", "Peak,1,0"};

	@After
	public void close() {
		Pages.close();
	}

	/**
	 * Copies PAGE and appends more, so a test adds settings without repeating the base ones; with
	 * no arguments the result is just a copy of PAGE.
	 */
	static String[] page(final String... more) {
		final String[] all = new String[PAGE.length + more.length];
		System.arraycopy(PAGE, 0, all, 0, PAGE.length);
		System.arraycopy(more, 0, all, PAGE.length, more.length);
		return all;
	}

	@Test
	public void barPageDrawsItsSettings() throws Exception {
		final ChartApplet applet = Pages.open(page());
		final Chart chart = applet.theChart;
		assertTrue(chart instanceof BarChart);
		final BufferedImage img = Pages.paint(chart);
		assertEquals(2, chart.getSeriesCount());
		assertEquals(4, chart.getSampleCount());
		// The highest value is 30 and rangeStep is 10, so the shown range ends exactly at 30.
		assertEquals(30.0, chart.shownUpper[0], 0);
		// the North bar of Q2 in its color, the goal line in red, the free label at that bar
		final ChartSample q2 = chart.getSample(0, 1);
		final Rectangle bar = hitOf(chart, q2);
		// Probes 3 pixels inside the bar's lower left corner, where the fill of the first
		// sampleColors entry shows.
		assertEquals(new Color(0x40, 0x60, 0xC0).getRGB(), img.getRGB(bar.x + 3, bar.y + bar.height - 3));
		// valuePos gives the pixel row of value 20 on axis 0; 2 pixels right of the plot's left
		// edge, that row belongs to the red goal line.
		assertEquals(Color.red.getRGB(), img.getRGB(chart.plot.x + 2, chart.valuePos(0, 20)));
		// 8 pixels above the bar's top centre is where label_0 is expected.
		assertEquals("label_0", chart.getLabelAt(bar.x + bar.width / 2, bar.y - 8));
		assertEquals(q2, chart.getSampleAt(new Point(bar.x + 2, bar.y + 2)));
	}

	/** The bounds of a sample's hit shape, read on the event thread that paints them. */
	static Rectangle hitOf(final Chart chart, final ChartSample sample) {
		final Rectangle[] found = new Rectangle[1];
		Pages.onEventThread(() -> {
			final Vector hits = chart.hits;
			// hits holds pairs, a Shape followed by the sample it belongs to, hence the step of 2;
			// the loop stops at the first match, and found stays null when the sample has no
			// shape.
			for (int i=0; i<hits.size() && found[0] == null; i+=2) {
				if (hits.elementAt(i + 1) == sample) {
					found[0] = ((java.awt.Shape)hits.elementAt(i)).getBounds();
				}
			}
		});
		return found[0];
	}

	@Test
	public void stackedHorizontalAndOutlineChangeTheDrawing() throws Exception {
		final Chart chart = Pages.open(page("barType", "stacked", "barAlignment", "horizontal", "barOutlineOff", "true")).theChart;
		final BufferedImage img = Pages.paint(chart);
		// stacked: the range covers 30+14; horizontal: bars run along x
		assertEquals(50.0, chart.shownUpper[0], 0);
		final Rectangle north = hitOf(chart, chart.getSample(0, 1)), south = hitOf(chart, chart.getSample(1, 1));
		assertTrue(north.width > north.height);
		// Series 1's bar starts where series 0's bar ends, within one pixel of rounding.
		assertEquals(north.x + north.width, south.x, 1);
		// no outline: the bar's edge has the bar's own color
		assertEquals(new Color(0x40, 0x60, 0xC0).getRGB(), img.getRGB(north.x + 5, north.y));
	}

	@Test
	public void freeLabelBySampleAndSeriesStandsOverItsSeriesBar() throws Exception {
		for (final String alignment : new String[] {"vertical", "horizontal"}) {
			final Chart chart = Pages.open("seriesCount", "2", "sampleValues_0", "12,30,18", "sampleValues_1", "8,14,22",
				"label_0", "Peak,1,0", "label_1", "Low,1,1", "barAlignment", alignment).theChart;
			Pages.paint(chart);
			for (int s=0; s<2; s++) {
				// labelBounds maps each label key to the rectangle painted for it.
				final Rectangle bar = hitOf(chart, chart.getSample(s, 1)), label = (Rectangle)chart.labelBounds.get("label_" + s);
				// Vertical bars: the label's centre falls within its bar's width; horizontal bars:
				// the label's bottom, 2 pixels down, falls within the bar's height.
				if (alignment.equals("vertical")) {
					assertTrue(label.getCenterX() > bar.x && label.getCenterX() < bar.x + bar.width);
				}
				else {
					assertTrue(label.y + label.height + 2 > bar.y && label.y + label.height + 2 < bar.y + bar.height);
				}
			}
		}
	}

	@Test
	public void badValueLeavesItsBarOutAndBadColorIsReported() throws Exception {
		final Chart chart = Pages.open("sampleValues_0", "5,abc,7", "sampleColors", "notacolor").theChart;
		Pages.paint(chart);
		assertFalse(chart.getSample(0, 1).hasValue());
		// A sample without a value gets no hit shape, while the next valid value still gets one.
		assertNull(hitOf(chart, chart.getSample(0, 1)));
		assertNotNull(hitOf(chart, chart.getSample(0, 2)));
		assertTrue(Pages.printed().contains("Invalid color name: notacolor"));
	}

	@Test
	public void clickOnBarSelectsItAndSendsItsSample() throws Exception {
		// A chart made directly, without an applet page, so its size and data are set by hand
		// before painting.
		final Chart chart = new BarChart();
		chart.setSize(400, 300);
		chart.setSampleCount(2);
		chart.setSampleValues(0, new double[] {3, 4});
		final ItemEvent[] got = new ItemEvent[1];
		chart.addItemListener(e -> got[0] = e);
		Pages.paint(chart);
		final Rectangle r = hitOf(chart, chart.getSample(0, 1));
		// Press and release inside the bar are enough to select it; no click event is sent.
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
			Pages.mouse(chart, id, r.x + 2, r.y + 2, InputEvent.BUTTON1_MASK);
		}
		assertEquals(ItemEvent.SELECTED, got[0].getStateChange());
		assertSame(chart.getSample(0, 1), got[0].getItem());
		assertTrue(chart.getSample(0, 1).isSelected());
	}
}
