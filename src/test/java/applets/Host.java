/*
 * Lets a Main applet run in tests without a browser: Host is both its AppletStub and the handler
 * behind a proxy AppletContext. start attaches the stub and calls init. Each showDocument call on
 * the proxy adds its arguments to shown, and url reads the latest one. params always holds
 * wappen.dir, and json adds wappen.json. status sends a request with no body and returns only the
 * status code.
 */
package applets;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays the applet's host in tests: a page, its parameters, and an AppletContext that records showDocument calls.
 */
public class Host implements AppletStub, InvocationHandler {
	/**
	 * Relative to the working directory, so tests are expected to run from the project root.
	 */
	public static final String WEBAPP = new File("src/main/webapp").getAbsoluteFile().toURI().toString();
	public final HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Each entry is the argument array of one showDocument call, such as a URL and a target, and
	 * MainTest reads index 1 as the target.
	 */
	public final List<Object[]> shown = new ArrayList<Object[]>();
	private final URL page;

	public Host(String page) throws Exception {
		this.page = new URL(page);
		params.put("wappen.dir", WEBAPP);
	}

	public Host json(String json) {
		params.put("wappen.json", json);
		return this;
	}

	/** Starts the applet as its host would, and returns it. */
	public Main start() {
		Main main = new Main();
		main.setStub(this);
		main.init();
		return main;
	}

	/** The URL that the applet opened last. */
	public String url() {
		// Throws IndexOutOfBoundsException when nothing was shown, because the index is then -1.
		return shown.get(shown.size() - 1)[0].toString();
	}

	public static int status(String method, String url, String origin) throws Exception {
		// With no body, the same helper can send GET or OPTIONS.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
		if (origin != null)
			request.header("Origin", origin);
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return page;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		// Builds a fresh proxy on each call, and every AppletContext method on it is routed to
		// invoke below.
		return (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletContext.class }, this);
	}

	public void appletResize(int width, int height) {
	}

	/**
	 * Only showDocument is recorded, and every other call does nothing and returns null.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("showDocument"))
			shown.add(args);
		return null;
	}
}
