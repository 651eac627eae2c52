package com.bridalix.chart;

import java.awt.Color;

/**
 * A pie chart. (Skeleton: the pie-chart helper fills it.)
 */
public class PieChart extends Chart {
	public void setAngle(final int angle) {}
	public void setDepth(final float depth) {}
	public void setPercentLabelsOn(final boolean on) {}
	public void setPercentLabelStyle(final int style) {}
	public void setPieLabelsOn(final boolean on) {}
	public void setInsideLabelColor(final int index, final Color color) {}
	public void setOutsideLabelColor(final int index, final Color color) {}
	public void setPointingLabelColor(final int index, final Color color) {}
	public void setPercentDecimalCount(final int count) {}
	public void setSliceSeparatorOn(final boolean on) {}
	public void setSliceSeparatorColor(final Color color) {}
	public void setSelectionStyle(final int style) {}
	public void setDetachedDistance(final double distance) {}
	public double getDetachedDistance() { return 0.1; }
	public void setSliceDistance(final int series, final int sample, final double distance) {}
	public void setPieRotationOn(final boolean on) {}
	protected boolean hasAxes() { return false; }
}
