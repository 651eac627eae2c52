/*
 * Draws "v" plus the version in gray near the bottom-right corner of an area, or draws nothing
 * when version is null.
 */
package com.bridalix.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

public class Chart2 implements Serializable {
	public static final long serialVersionUID = -694187893287951439L;
	public String version;
	public boolean copyright;

int x,y,counter;
/**
 * Draws the version stamp in the lower right corner.
 */
public final void draw(final Graphics g,final Dimension d) {
	if (version == null) {
		return;
	}
	final String text = "v" + version;
	// A width of 200 with text 36 pixels wide gives x = 160.
	x = d.width - g.getFontMetrics().stringWidth(text) - 4;
	y = d.height - 4;
	g.setColor(java.awt.Color.gray);
	g.drawString(text, x, y);
}

}
