package com.bridalix.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

public class Chart2 implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable after the class changes.
	 */
	public static final long serialVersionUID = -694187893287951439L;
	public String version;
	public boolean copyright;

int x,y,counter;
public final void draw(final Graphics g,final Dimension d) {
	
}

}
