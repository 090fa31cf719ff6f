/*
 * Runs an embedded Jetty server on the local machine that serves a web application from a
 * directory or a .war file, then opens the application's URL. As an applet, init sends System.err
 * to a text area and checks the page address with CheckURI. It then reads the wappen.* parameters,
 * resolves the relative ones against the document base and calls startServer. The shared server
 * field is stopped by the stop button or by destroy. main runs the same startup from command-line
 * arguments. startServer hands either config or json to the web application as servlet context
 * init parameters, which AuthFilter reads.
 */
package applets;

import check.CheckURI;

import java.applet.AppletContext;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.TypeUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

public class Main extends JApplet {
	private static final long serialVersionUID = 1L;
	/**
	 * Set by startServer once the resource resolves, and read by the stop button and destroy; it
	 * stays null if startServer returns early.
	 */
	private Server server;
	/**
	 * Gives both the context path "/WappenLite" and the last segment of the URL opened after
	 * start.
	 */
	static private final String contextName = "WappenLite";

	@Override
	public void init() {
		// The result is discarded, so the call's only effect is to load and initialize TypeUtil
		// before the server starts.
		TypeUtil.convertHexDigit((byte) '0');
		setLayout(new FlowLayout());
		JButton stop = new JButton("stop");
		final JTextArea error = new JTextArea(20, 80);
		JScrollPane scroll = new JScrollPane(error);
		add(stop);
		add(scroll);
		// redirect System.err into the text area
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				error.append(new String(new byte[] { (byte) b }));
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				error.append(new String(b, off, len));
			}
		}) {
			@Override
			public PrintStream append(char c) {
				error.append(new String(new char[] { c }));
				return this;
			}

			@Override
			public PrintStream append(CharSequence csq) {
				error.append(csq.toString());
				return this;
			}

			@Override
			public PrintStream append(CharSequence csq, int start, int end) {
				error.append(csq.subSequence(start, end).toString());
				return this;
			}
		});
		URL baseURL = this.getDocumentBase();
		try {
			// The document base must pass CheckURI before any parameter is read; on failure init
			// returns before the stop button gets a listener.
			if (!CheckURI.checkURI(baseURL.toURI())) {
				System.err.printf("invalid document base URL %s%n", baseURL);
				System.err.printf("applets.Main#init failure.%n");
				return;
			}
		} catch (URISyntaxException e2) {
			e2.printStackTrace(System.err);
			System.err.printf("applets.Main#init failure.%n");
			return;
		}

		try {
			String config = getParameter("wappen.config");
			if (config != null)
				config = new URL(baseURL, config).toExternalForm();
			String json = getParameter("wappen.json");
			System.err.printf("Json: %s%n", json);
			String war = getParameter("wappen.war");
			String start = getParameter("wappen.start");
			String target = getParameter("wappen.target");
			String eval = getParameter("wappen.eval");
			String port = getParameter("wappen.port");
			// Stays 0 when wappen.port is absent or not an integer such as "80a".
			int portN = 0;
			if (port != null) {
				try {
					portN = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					System.err.printf("wappen.port is specified but cannot be parsed (ignored): %s%n", port);
				}
			}
			if (war != null) {
				war = new URL(baseURL, war).toExternalForm();
				if (war.endsWith(".war"))
					war = "jar:" + war + "!/";
				startServer(war, config, json, start, target, eval, portN);
			} else {
				// wappen.dir is only consulted when wappen.war is absent.
				String dir = getParameter("wappen.dir");
				if (dir == null) {
					System.err.println("Either wappen.dir or wappen.war must be specified.");
					return;
				}
				dir = new URL(baseURL, dir).toExternalForm();
				startServer(dir, config, json, start, target, eval, portN);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		// The listener is attached only after startServer returned without an IOException.
		stop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					server.stop();
				} catch (Exception e1) {
					e1.printStackTrace();
					System.err.printf("could not stop server for some reason!%n");
				}
			}
		});
	}

	@Override
	public void destroy() {
		System.out.println("destroy");
		try {
			// If startServer never assigned server, this throws NullPointerException, which the
			// catch below reports.
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.printf("could not stop server for some reason!%n");
		}
	}

	/**
	 * args[0] is the directory or war, args[1] the config URL, args[2] the start format and the
	 * optional args[3] the port; fewer than three arguments throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String args[]) throws IOException {
		TypeUtil.convertHexDigit((byte) '0');
		String dir = args[0];
		if (dir.endsWith(".war")) {
			dir = "jar:" + dir + "!/";
		}
		int port = 0;
		if (args.length > 3) {
			try {
				port = Integer.parseInt(args[3]);
			} catch (Exception e) {
				System.err.printf("wappen.port is specified but cannot be parsed (ignored): %s%n", args[3]);
			}
		}
		// json, target and eval are null, so the server is given config and the URL is opened
		// through the showDocument branch.
		new Main().startServer(dir, args[1], null, args[2], null, null, port);
	}

	/**
	 * Builds the server and web context, starts it, then either evaluates eval in the page or
	 * opens the start URL.
	 */
	private void startServer(String url, String config, String json, String start, String target, String eval, int port) throws IOException {
		Resource resource;
		try {
			resource = Resource.newResource(url);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port); // 0 means any available port
		server = new Server();
		server.setConnectors(new Connector[] { connector });

		WebAppContext web = new WebAppContext();
		web.setBaseResource(resource);
		web.setContextPath(String.format("/%s", contextName));
		try {
			// config wins over json; documentBase is stored only with json, for AuthFilter to
			// resolve a relative baseURL.
			if (config != null) {
				web.getServletContext().setInitParameter("config", config);
			} else if (json != null) {
				web.getServletContext().setInitParameter("json", json);
				web.getServletContext().setInitParameter("documentBase", this.getDocumentBase().toExternalForm());
			} else {
				System.err.println("Either wappen.config or wappen.json must be specified.");
				return;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			System.err.println(web.getServletContext().toString());
			System.exit(1);
		}
		// Only the web.xml configuration is applied to the context.
		web.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebXmlConfiguration" });
		server.setHandler(web);
		try {
			server.start();
			port = server.getConnectors()[0].getLocalPort();
			String urlStr = String.format("http://127.0.0.1:%d/%s/", port, contextName);
			if (eval != null) {
				JSObject window = JSObject.getWindow(this);
				// eval is a format string whose %s receives the server URL, and the result runs as
				// JavaScript in the page window.
				window.eval(String.format(eval, urlStr));
			} else {
				String callStr = urlStr;
				if (start != null) {
					callStr = String.format(start, urlStr);
				}
				System.out.println(callStr);
				try {
					AppletContext appContext = this.getAppletContext();
					System.err.printf("myURL = %s%n", urlStr);
					if (target != null) {
						// callStr is resolved against the document base, so an absolute callStr is
						// used as is.
						appContext.showDocument(new URL(getDocumentBase(), callStr), target);
					} else {
						appContext.showDocument(new URL(getDocumentBase(), callStr), "_blank");
					}
				} catch (NullPointerException e) {
					// Outside an applet there is no applet stub, so the context lookup throws
					// NullPointerException and the desktop browser is used instead.
					Desktop.getDesktop().browse(new URI(callStr));
				}
			}
		} catch (Exception e) {
			System.err.println("server failed to start:");
			e.printStackTrace(System.err);
		}
	}

}
