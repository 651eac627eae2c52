/*
 * Stand-in for the browser's applet host: no browser runs applets any more, so this reads an HTML
 * page, takes its first <applet> tag and its <param> tags, and runs the applet in an AWT Frame.
 * It is the applet's AppletStub and AppletContext; showDocument and showStatus only print.
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext {

	private static final Pattern TAG = Pattern.compile("<\\s*(/\\s*applet|applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile(
		"([A-Za-z_:][-A-Za-z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

	private final URL page;
	private final Map<String, String> appletAttrs = new Hashtable<>();
	private final Map<String, String> params = new Hashtable<>();
	private final Map<String, InputStream> streams = new Hashtable<>();
	private Applet applet;
	private Frame frame;
	private boolean active;

	public AppletHost(URL page) throws IOException {
		this.page = page;
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher tag = TAG.matcher(html);
		boolean inApplet = false;
		while (tag.find()) {
			Map<String, String> attrs = attributes(tag.group(2));
			if (tag.group(1).startsWith("/")) {
				if (inApplet) {
					break; // only the params inside the first applet
				}
			}
			else if (tag.group(1).equalsIgnoreCase("applet")) {
				if (inApplet) {
					break;
				}
				inApplet = true;
				appletAttrs.putAll(attrs);
			}
			else if (inApplet && attrs.containsKey("name")) {
				params.put(attrs.get("name").toLowerCase(), attrs.getOrDefault("value", ""));
			}
		}
		if (!appletAttrs.containsKey("code")) {
			throw new IOException("no <applet code=...> in " + page);
		}
	}

	private static Map<String, String> attributes(String text) {
		Map<String, String> attrs = new Hashtable<>();
		Matcher m = ATTR.matcher(text);
		while (m.find()) {
			String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			attrs.put(m.group(1).toLowerCase(), decode(v));
		}
		return attrs;
	}

	private static String decode(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	private int size(String name) {
		try {
			return Integer.parseInt(appletAttrs.getOrDefault(name, "").trim());
		}
		catch (NumberFormatException ex) {
			return 400;
		}
	}

	public Applet start() throws Exception {
		String code = appletAttrs.get("code").trim();
		if (code.endsWith(".class")) {
			code = code.substring(0, code.length() - ".class".length());
		}
		// The class comes from this program's class path by Class.forName, so the applet tag's
		// codebase and archive attributes take no part, where a browser host loads the class from
		// them.
		applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		String path = page.getPath();
		frame = new Frame(path.substring(path.lastIndexOf('/') + 1));
		frame.setLayout(null);
		frame.add(applet);
		frame.addNotify();
		int w = size("width"), h = size("height");
		Insets in = frame.getInsets();
		frame.setSize(w + in.left + in.right, h + in.top + in.bottom);
		applet.setBounds(in.left, in.top, w, h);
		frame.setVisible(true);
		in = frame.getInsets(); // the window manager may change them once shown
		frame.setSize(w + in.left + in.right, h + in.top + in.bottom);
		applet.setBounds(in.left, in.top, w, h);
		applet.init();
		applet.validate();
		applet.doLayout();
		active = true;
		applet.start();
		return applet;
	}

	public void close() {
		active = false;
		if (applet != null) {
			applet.stop();
			applet.destroy();
		}
		if (frame != null) {
			frame.dispose();
		}
	}

	public Frame getFrame() {
		return frame;
	}

	// AppletStub

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return page;
	}

	/**
	 * The applet tag's codebase attribute is not read: the code base here is the page's own
	 * directory, while a browser host resolves codebase against the page.
	 */
	public URL getCodeBase() {
		try {
			return new URL(page, ".");
		}
		catch (IOException ex) {
			return page;
		}
	}

	public String getParameter(String name) {
		return name == null ? null : params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		if (applet != null) {
			applet.setSize(width, height);
		}
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		// Gives null for any URL in this stub, unlike a browser's applet context, which returns an
		// AudioClip for it.
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return applet != null && name != null && name.equalsIgnoreCase(appletAttrs.get("name")) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(applet == null ? Collections.emptyList() : Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println("showStatus " + status);
	}

	public void setStream(String key, InputStream stream) {
		if (stream == null) {
			streams.remove(key);
		}
		else {
			streams.put(key, stream);
		}
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: java applethost.AppletHost <page.html or URL>");
			System.exit(2);
		}
		URL url = args[0].matches("[A-Za-z][A-Za-z0-9+.-]+:.*") ? new URL(args[0]) : new File(args[0]).toURI().toURL();
		AppletHost host = new AppletHost(url);
		host.start();
		host.getFrame().addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.close();
				System.exit(0);
			}
		});
	}
}
