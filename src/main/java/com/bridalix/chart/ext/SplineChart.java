package com.bridalix.chart.ext;

import com.bridalix.chart.LineChart;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A line chart whose series are drawn as smooth curves through their points.
 */
public class SplineChart extends LineChart {

	/**
	 * Draws the run as a Catmull-Rom spline through its points (each piece a cubic Bezier curve
	 * whose tangents point from the previous to the next point); two points stay a straight line.
	 */
	protected void paintSeriesPath(final Graphics2D g, final int[] xs, final int[] ys, final int n) {
		if (n < 3) {
			super.paintSeriesPath(g, xs, ys, n);
			return;
		}
		final GeneralPath path = new GeneralPath();
		path.moveTo(xs[0], ys[0]);
		for (int i=0; i<n-1; i++) {
			final int a = Math.max(0, i - 1), d = Math.min(n - 1, i + 2);
			path.curveTo(xs[i] + (xs[i + 1] - xs[a]) / 6f, ys[i] + (ys[i + 1] - ys[a]) / 6f,
				xs[i + 1] - (xs[d] - xs[i]) / 6f, ys[i + 1] - (ys[d] - ys[i]) / 6f,
				xs[i + 1], ys[i + 1]);
		}
		g.draw(path);
	}
}
