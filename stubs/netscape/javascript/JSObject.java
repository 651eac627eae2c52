/*
 * Stand-in for the browser's JavaScript bridge (netscape.javascript.JSObject): there is no page
 * script here, so a call is only printed.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet a) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; args != null && i < args.length; i++) {
			joined.append(i > 0 ? "," : "").append(args[i]);
		}
		System.out.println("JSObject.call " + name + "(" + joined + ")");
		return null;
	}
}
