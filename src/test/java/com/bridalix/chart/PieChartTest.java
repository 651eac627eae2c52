/*
 * Checks pie charts built from pages or directly: one pie per series, a hit polygon per slice,
 * item events from clicks, inside label colors, reporting of an invalid depth and the moved hit
 * shape of a detached slice. Hit shapes live in the chart's hits as alternating shape and sample
 * entries; top picks the last polygon of a sample and in averages its corners to get a point
 * inside the slice. Every check paints first, because the hits are rebuilt only by painting.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class PieChartTest {
	@After
	public void tearDown() {
		Pages.close();
	}

	/** Paints on the event thread, where the applet paints too. */
	static BufferedImage paint(final Chart c) throws Exception {
		// The array carries the image out of the lambda; Pages.paint runs it directly since it is
		// already on the event thread.
		final BufferedImage[] img = new BufferedImage[1];
		EventQueue.invokeAndWait(() -> img[0] = Pages.paint(c));
		return img[0];
	}

	/** The top face of a slice: the last hit shape of the sample; its first point is the slice's center. */
	static Polygon top(final Chart c, final ChartSample sample) {
		// Walks the pairs from the end, so the last shape of the sample wins; null when the sample
		// has no shape, in which case in throws.
		for (int i=c.hits.size()-2; i>=0; i-=2) {
			if (c.hits.elementAt(i + 1) == sample) {
				return (Polygon)c.hits.elementAt(i);
			}
		}
		return null;
	}

	/** A point inside a slice (< 180 degrees): the mean of its top face's points. */
	static Point in(final Chart c, final ChartSample sample) {
		final Polygon p = top(c, sample);
		long x = 0, y = 0;
		// Sums in long; the mean lies inside only because a slice under 180 degrees is convex.
		for (int k=0; k<p.npoints; k++) {
			x += p.xpoints[k];
			y += p.ypoints[k];
		}
		return new Point((int)(x / p.npoints), (int)(y / p.npoints));
	}

	/**
	 * Detached slices 1 and 3, and a depth that is not a number and gets reported.
	 */
	static final String[] PAGE = {"chart", "pie", "sampleValues", "30,20,25,15,10", "sampleLabels", "A,B,C,D,E",
		"percentLabelsOn", "true", "percentLabelStyle", "outside", "3DModeOn", "true", "angle", "40",
		"detachedSlices", "1,3", "sliceSeperatorOn", "true", "depth", "abc"};

	@Test
	public void pagePaintsOnePieWithEverySlice() throws Exception {
		final PieChart pc = Pages.open(PAGE).pieChart;
		paint(pc);
		assertEquals(1, pc.pies.size());
		for (int i=0; i<5; i++) {
			// The point inside every slice must map back to that slice, detached or not.
			assertSame(pc.getSample(0, i), pc.getSampleAt(in(pc, pc.getSample(0, i))));
		}
		assertTrue(Pages.printed().contains("Invalid depth: abc"));
	}

	@Test
	public void clickOnSliceSendsItsSample() throws Exception {
		final PieChart pc = Pages.open(PAGE).pieChart;
		paint(pc);
		final ItemEvent[] got = new ItemEvent[1];
		pc.addItemListener(e -> got[0] = e);
		final Point p = in(pc, pc.getSample(0, 2));
		// Press and release go out in one run on the event thread, with the first button given
		// both as mask and as button.
		EventQueue.invokeAndWait(() -> {
			pc.dispatchEvent(new MouseEvent(pc, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			pc.dispatchEvent(new MouseEvent(pc, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
		assertSame(pc.getSample(0, 2), got[0].getItem());
		assertEquals(ItemEvent.SELECTED, got[0].getStateChange());
	}

	@Test
	public void twoSeriesGiveTwoPies() throws Exception {
		final PieChart pc = Pages.open("chart", "pie", "seriesCount", "2", "sampleValues_0", "1,2,3", "sampleValues_1", "3,2,1").pieChart;
		paint(pc);
		assertEquals(2, pc.pies.size());
		// With two series, the second pie lies in the right half and the first in the left.
		assertTrue(in(pc, pc.getSample(1, 0)).x > pc.getWidth() / 2);
		assertTrue(in(pc, pc.getSample(0, 0)).x < pc.getWidth() / 2);
	}

	@Test
	public void insideLabelColorIsCollected() throws Exception {
		final PieChart pc = Pages.open("chart", "pie", "sampleValues", "1,1", "sampleLabels", "WWW,MMM", "pieLabelsOn", "true",
			"insideLabelColor", "red").pieChart;
		final BufferedImage img = paint(pc);
		boolean red = false;
		for (int x=0; x<img.getWidth() && !red; x++) {
			for (int y=0; y<img.getHeight() && !red; y++) {
				// TYPE_INT_RGB images report full alpha, so pure red reads as 0xffff0000.
				red = img.getRGB(x, y) == 0xffff0000;
			}
		}
		assertTrue(red);
	}

	@Test
	public void sliceLabelColorOverridesTheColorForAllSlicesInAnyOrder() throws Exception {
		// A slice's own label color, here for slice 1, beats the general one.
		final ChartApplet applet = Pages.open("chart", "pie", "sampleValues", "3,5,2,6", "pieLabelsOn", "true",
			"insideLabelColor", "white", "insideLabelColor_1", "red");
		// Setting the general color again afterwards still leaves slice 1 red.
		Pages.onEventThread(() -> applet.setParameter("insideLabelColor", "white"));
		final PieChart pc = applet.pieChart;
		assertEquals(Color.white, pc.labelColor(pc.getSample(0, 0), 0));
		assertEquals(Color.red, pc.labelColor(pc.getSample(0, 1), 0));
	}

	@Test
	public void detachedSliceMovesItsHitShape() throws Exception {
		final PieChart pc = new PieChart();
		pc.setSize(300, 300);
		pc.setSampleCount(4);
		pc.setSampleValues(0, new double[] {1, 1, 1, 1});
		paint(pc);
		final Polygon before = top(pc, pc.getSample(0, 0));
		// Moves slice 0 of series 0 out by 0.3.
		pc.setSliceDistance(0, 0, 0.3);
		paint(pc);
		final Polygon after = top(pc, pc.getSample(0, 0));
		// slice 0 lies right of twelve o'clock, so it moves up and right
		assertTrue(after.xpoints[0] > before.xpoints[0] + 10 && after.ypoints[0] < before.ypoints[0] - 10);
	}
}
