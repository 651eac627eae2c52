package com.bridalix.chart;

import applethost.AppletHost;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

/**
 * Test helper: runs a page with the given parameters in the stand-in host, as a user's page runs.
 */
public class Pages {
	static AppletHost host;
	static ByteArrayOutputStream out;
	private static PrintStream stdout = System.out;

	/**
	 * Starts a page; params are name, value pairs. Files named in extra pairs of the form
	 * "file:NAME", content are written beside the page. System.out is captured from here on.
	 */
	static ChartApplet open(final String... params) throws Exception {
		close();
		final File dir = File.createTempFile("page", "");
		dir.delete();
		dir.mkdirs();
		final StringBuilder page = new StringBuilder("<applet code=\"com.bridalix.chart.ChartApplet\" width=\"600\" height=\"400\">\n");
		for (int i=0; i<params.length; i+=2) {
			if (params[i].startsWith("file:")) {
				write(new File(dir, params[i].substring(5)), params[i + 1]);
			}
			else {
				page.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\">\n");
			}
		}
		final File html = new File(dir, "page.html");
		write(html, page.append("</applet>\n").toString());
		out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		host = new AppletHost(html.toURI().toURL());
		final ChartApplet applet = (ChartApplet)host.start();
		// Hidden once started, so that the window's own repaints do not rebuild the chart's hit
		// shapes while a test reads them; tests paint through paint() below.
		onEventThread(() -> host.getFrame().setVisible(false));
		return applet;
	}

	static void write(final File f, final String text) throws Exception {
		final FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/** What the applet printed since open. */
	static String printed() {
		return out == null ? "" : out.toString();
	}

	static void close() {
		if (host != null) {
			host.close();
			host = null;
		}
		System.setOut(stdout);
	}

	/** Paints a component into an image of its size, on the event thread as the window paints. */
	static BufferedImage paint(final Component c) {
		final BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEventThread(() -> {
			final Graphics g = img.getGraphics();
			c.paint(g);
			g.dispose();
		});
		return img;
	}

	/** Sends a mouse event to a component on the event thread, as a user's mouse does. */
	static void mouse(final Component c, final int id, final int x, final int y, final int modifiers) {
		onEventThread(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false)));
	}

	static void onEventThread(final Runnable r) {
		try {
			if (EventQueue.isDispatchThread()) {
				r.run();
			}
			else {
				EventQueue.invokeAndWait(r);
			}
		}
		catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
