package com.bridalix.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * Defines a panel that prevents from flickering.
 * This is done by double buffering. An offscreen image is created
 * and all drawing of this panel goes to the offscreen image. Then
 * the offscreen image is drawn to the display with
 * g.drawImage(offscreen, 0, 0, null). This keeps the
 * screen from flickering.
 */

public class   NonFlickerPanel    extends Panel {
/**
 * The offscreen image.
 *
 * @serial
 */
    private Image offscreen;
    public NonFlickerPanel() {
	super();
   }
 public  NonFlickerPanel(final LayoutManager l) {
    	super(l);
    }


    public void disposeOffscreen()
    {
		if (offscreen!=null) {
		offscreen.flush();
		offscreen=null;
		System.gc();
		}
    }
    @Override
	public void invalidate() {
	super.invalidate();
	// The size may have changed, so the buffer is dropped and the next paint allocates one at the
	// new size.
	disposeOffscreen();
    }



/**
 * Update the NonFlickerPanel.
 * This overrides <code>Container.update</code>.
 * <code>nonflickerpanel.update(g)</code> simply calls <code>
 * paint(g)</code> without clearing the background.
 *
 * @param g the graphics context to use for painting
 * @see java.awt.Component#update
 */
    @Override
	public void update(final Graphics g) {
	// Skips the background clear; that clear is what causes flicker.
	paint(g);
    }
		    /**
     * Paints the NonFlickerPanel with the component in it.
     * @param g the graphics context to use for painting
     */
    @Override
	public void paint(final Graphics g)
    {

    	Graphics drawg;
    	final Dimension size=this.getSize();
       	// An image cannot have zero size, so painting waits until the panel has a real size.
       	if (offscreen==null && (size==null || size.width<=0 || size.height<=0)) {
    	  // try later again
    	  return;
    	}

    	if (offscreen==null) {
    		try{
    		    // If this fails, offscreen stays null and children paint straight onto g.
    		    offscreen = createImage(size.width, size.height);
    		}catch (final Throwable th) {
    		    // fall back to drawing directly on g
    		}
    	}

    	if (size!=null && size.width>0 && size.height>0) {

    	   drawg = g;
		// If using offscreen graphics (not if onscreen only ).
		if (offscreen != null) {
		  drawg = offscreen.getGraphics();
		}
		drawg.setClip(0, 0, size.width, size.height);
		super.paint(drawg);
		// If using offscreen graphics.
		if(offscreen != null) {
			g.drawImage(offscreen, 0, 0, null);
			// Only the offscreen graphics is disposed; g belongs to the caller.
			drawg.dispose();
		   }
      	}
    }

}
