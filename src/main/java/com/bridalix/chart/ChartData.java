package com.bridalix.chart;

import java.awt.Color;
import java.io.Serializable;

/**
 * The data that the bar, line and pie charts share: the series and sample counts, the grid of
 * samples and the sample colors.
 */
public class ChartData implements Serializable {
	int seriesCount = 1;
	int sampleCount;
	ChartSample[][] samples = new ChartSample[1][0];
	Color[] sampleColors;

	/**
	 * Resizes the grid; samples inside both the old and the new size keep their values.
	 */
	void resize(final int series, final int count) {
		final ChartSample[][] grid = new ChartSample[Math.max(0, series)][Math.max(0, count)];
		for (int s=0; s<grid.length; s++) {
			for (int i=0; i<grid[s].length; i++) {
				grid[s][i] = (s < samples.length && i < samples[s].length) ? samples[s][i] : new ChartSample(i);
				grid[s][i].setSeries(s);
			}
		}
		samples = grid;
		seriesCount = grid.length;
		sampleCount = Math.max(0, count);
	}

	public ChartSample getSample(final int series, final int index) {
		if (series < 0 || series >= seriesCount || index < 0 || index >= sampleCount) {
			return null;
		}
		return samples[series][index];
	}

	/**
	 * Back to one empty series, with no colors.
	 */
	void clear() {
		samples = new ChartSample[1][0];
		seriesCount = 1;
		sampleCount = 0;
		sampleColors = null;
	}
}
