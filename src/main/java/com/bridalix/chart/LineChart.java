package com.bridalix.chart;

/**
 * A line chart. (Skeleton: the line-chart helper fills it.)
 */
public class LineChart extends Chart {
	public void setSeriesLinesOn(final boolean on) {}
	public void setSeriesLineOn(final int series, final boolean on) {}
	public void setConnectedLinesOn(final int series, final boolean on) {}
	public void setLineWidth(final int series, final int width) {}
	public void setLineStroke(final int series, final int[] dashes) {}
	public void setStackedOn(final boolean on) {}
	public void setSampleHighlightOn(final int series, final boolean on) {}
	public void setSampleHighlightStyle(final int series, final int style, final int size) {}
	public int getSampleHighlightStyle(final int series) { return 0; }
	public int getSampleHighlightSize(final int series) { return 6; }
	public void setSampleHighlightImage(final int series, final int sample, final String name) {}
	public void setAutoLabelSpacingOn(final boolean on) {}
}
