/*
 * Checks the ChartParameters parsing helpers and how parameter tables change a BarChart attached
 * to them, without opening a page. The instance initializer sets the chart type, attaches the
 * chart and sizes it, and JUnit builds a new instance per test, so each test starts from a fresh
 * chart and loader. apply puts name, value pairs into a Hashtable, applies them in one call and
 * paints so that derived fields such as shownUpper and upper are computed; single applyParameter
 * calls then show how a later key changes state left by earlier ones.
 */
package com.bridalix.chart;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import org.junit.Test;

public class ChartParametersTest {
	final BarChart chart = new BarChart();
	final ChartParameters loader = new ChartParameters();

	{
		loader.setChartType("bar");
		loader.attachChart(chart);
		chart.setSize(400, 300);
	}

	/**
	 * Pairs must come as name, value; an odd count fails on pairs[i + 1]. A Hashtable keeps no
	 * order, so any order between keys is the loader's own.
	 */
	void apply(final String... pairs) {
		final Hashtable params = new Hashtable();
		for (int i=0; i<pairs.length; i+=2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		loader.applyParameters(params);
		Pages.paint(chart);
	}

	@Test
	public void colorsInTheirThreeForms() {
		// A color name, a #RRGGBB hex value or three decimal components with optional spaces; a
		// short hex value or a non-numeric component gives null.
		assertEquals(Color.orange, ChartParameters.parseColor("Orange"));
		assertEquals(new Color(255, 128, 0), ChartParameters.parseColor("#FF8000"));
		assertEquals(new Color(10, 20, 30), ChartParameters.parseColor("10, 20, 30"));
		assertNull(ChartParameters.parseColor("#12"));
		assertNull(ChartParameters.parseColor("10,x,30"));
		// An empty field gives a null entry, so later colors keep their positions.
		final Color[] list = loader.parseColors("red,,#0000FF");
		assertArrayEquals(new Color[] {Color.red, null, Color.blue}, list);
	}

	@Test
	public void splitKeepsEmptyFieldsAndWholeDelimiters() {
		// Empty fields survive, including a trailing one, and a delimiter of several characters is
		// matched only as a whole, so a single "|" stays inside a field.
		assertArrayEquals(new String[] {"a", "", "b", ""}, Chart.split("a,,b,", ","));
		assertArrayEquals(new String[] {"a|b", "c"}, Chart.split("a|b||c", "||"));
		assertArrayEquals(new String[] {"a", "b"}, Chart.split("a\tb", "\t"));
		assertArrayEquals(new String[] {"abc"}, Chart.split("abc", ";"));
		assertNull(Chart.split(null, ","));
	}

	@Test
	public void unescapeAndFonts() {
		assertEquals("a\nbA", ChartParameters.unescape("a\\nb\\u0041"));
		assertEquals("\\uZZZZ", ChartParameters.unescape("\\uZZZZ"));
		final Font f = loader.parseFont("Serif,bolditalic,x", "Arial", Font.PLAIN, 11);
		assertEquals(Font.BOLD | Font.ITALIC, f.getStyle());
		assertEquals(12, f.getSize());
		// With only a font name given, the default size 11 is kept.
		assertEquals(11, loader.parseFont("Serif", "Arial", Font.PLAIN, 11).getSize());
	}

	@Test
	public void localeAndThousandsDelimiterShapeNumbers() {
		// The German locale makes "." the thousands mark and "," the decimal mark.
		apply("locale", "de", "samplevalues", "1234.5");
		assertEquals("1.234,5", chart.valueText(chart.getSample(0, 0)));
		apply("thousandsdelimiter", " ", "valuelabelprefix", "~", "sampledecimalcount", "2");
		assertEquals("~1 234,50", chart.valueText(chart.getSample(0, 0)));
		// Clearing the locale brings back the decimal point, while the delimiter, prefix and
		// decimal count set before remain.
		loader.applyParameter("locale", "");
		assertEquals("~1 234.50", chart.valueText(chart.getSample(0, 0)));
	}

	@Test
	public void sampleValuesGrowTheCountUntilItIsSetAndEmptyClears() {
		// While no samplecount is set, the sample count follows the number of values, here 3 and
		// then 4.
		apply("samplevalues", "1,2,3");
		assertEquals(3, chart.getSampleCount());
		loader.applyParameter("samplevalues", "4,5,6,7");
		assertEquals(4, chart.getSampleCount());
		// An empty list clears the values rather than shrinking the count.
		loader.applyParameter("samplevalues", "");
		assertFalse(chart.getSample(0, 0).hasValue());
		loader.applyParameter("samplecount", "2");
		loader.applyParameter("samplevalues", "1,2,3");
		assertEquals(2, chart.getSampleCount());
	}

	@Test
	public void rangeKeysAreAppliedAfterTheRestInTheirOrder() {
		// With step 10 the shown top rises from the largest value 27 to 30.
		apply("samplevalues", "5,27", "rangestep", "10");
		assertEquals(30, chart.shownUpper[0], 0);
		// currentrange and range are both given; range sets upper to 50 while currentrange keeps
		// the shown top at 20.
		apply("samplevalues", "5,7", "currentrange", "20", "range", "50", "rangestep", "10");
		assertEquals(50, chart.upper[0], 0);
		assertEquals(20, chart.shownUpper[0], 0);
	}

	@Test
	public void hasRangeMinusOneIsRangeZeroAndSeriesRangesAddRanges() {
		// -1 counts as the first range, which always exists, while a second range does not until
		// one is used.
		assertTrue(chart.hasRange(-1));
		assertFalse(chart.hasRange(1));
		// seriesrange_1 moves series 1 onto range 2, and range_2 sets that range's top; it shows
		// up at index 1 of shownUpper, while series 0 keeps the first range with its top at its
		// largest value 2.
		apply("seriescount", "2", "samplevalues_0", "1,2", "samplevalues_1", "100,300", "seriesrange_1", "2", "range_2", "400");
		assertTrue(chart.hasRange(1));
		assertEquals(400, chart.shownUpper[1], 0);
		assertEquals(2, chart.shownUpper[0], 0);
	}
}
