/*
 * Checks that Main serves the webapp over local HTTP and stops it again, both from the command
 * line and as an applet started through Host. The applet tests read the URL Main showed and probe
 * it with Host.status. After destroy or the stop button, the port must refuse connections. Configs
 * are JSON that name util.Context, and a password entry makes requests answer 401.
 */
package applets;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.Test;

public class MainTest {
	private static final String PAGE = "http://alpha.example/WappenLite/";
	private static final String JSON = "{\"class\":\"util.Context\"}";
	private static final String PASSWORD_JSON = "{\"class\":\"util.Context\",\"password\":\"x\"}";

	/**
	 * Only a refused connection passes, and any HTTP answer, even an error status, fails the test.
	 */
	private static void assertStopped(String url) throws Exception {
		try {
			Host.status("GET", url, null);
			fail("still answers: " + url);
		} catch (ConnectException e) {
		}
	}

	@Test
	public void commandServesWebappThroughContext() throws Exception {
		// Binding port 0 gets a free port, which is then closed so that Main can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		String config = new File("src/main/webapp/config.json").getAbsoluteFile().toURI().toString();
		Main.main(new String[] { "src/main/webapp", config, "%s", String.valueOf(port) });
		assertEquals(200, Host.status("GET", "http://127.0.0.1:" + port + "/WappenLite/", null));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Without a port argument, the served URL is expected on standard output. Output is
		// captured with autoflush and restored in finally so that later output is not lost.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[] { "src/main/webapp", config, "%s" });
		} finally {
			System.setOut(out);
		}
		assertEquals(200, Host.status("GET", printed.toString().trim(), null));
	}

	@Test
	public void initShowsServedUrlAndDestroyStopsServer() throws Exception {
		Host host = new Host(PAGE).json(JSON);
		Main main = host.start();
		assertEquals(1, host.shown.size());
		String url = host.url();
		// Loopback on some port, with the /WappenLite/ path taken from the page.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/WappenLite/"));
		assertEquals("_blank", host.shown.get(0)[1]);
		assertEquals(200, Host.status("GET", url, null));
		main.destroy();
		assertStopped(url);
	}

	@Test
	public void startAndTargetAreShown() throws Exception {
		Host host = new Host(PAGE).json(JSON);
		host.params.put("wappen.start", "%sindex.html");
		host.params.put("wappen.target", "main");
		Main main = host.start();
		assertTrue(host.url(), host.url().matches("http://127\\.0\\.0\\.1:\\d+/WappenLite/index\\.html"));
		assertEquals("main", host.shown.get(0)[1]);
		main.destroy();
	}

	@Test
	public void stopButtonStopsServer() throws Exception {
		Host host = new Host(PAGE).json(JSON);
		Main main = host.start();
		((JButton) main.getContentPane().getComponent(0)).doClick();
		assertStopped(host.url());
	}

	@Test
	public void startsNothingFromUnlistedPageOrWithoutWebapp() throws Exception {
		// Per CheckURITest, delta.example is not an accepted host, so nothing may be shown.
		Host unlisted = new Host("http://delta.example/WappenLite/").json(JSON);
		unlisted.start();
		assertTrue(unlisted.shown.isEmpty());
		Host noWebapp = new Host(PAGE).json(JSON);
		noWebapp.params.remove("wappen.dir");
		noWebapp.start();
		assertTrue(noWebapp.shown.isEmpty());
	}

	@Test
	public void filterAnswersByConfig() throws Exception {
		Host password = new Host(PAGE).json(PASSWORD_JSON);
		Main main = password.start();
		// A config with a password rejects a request that gives none.
		assertEquals(401, Host.status("GET", password.url(), null));
		main.destroy();

		Host overridden = new Host(PAGE).json(JSON);
		main = overridden.start();
		// A password supplied in the query against a config without one is expected to get 401.
		assertEquals(401, Host.status("GET", overridden.url() + "?wappen.password=x", null));
		main.destroy();

		File outside = File.createTempFile("config", ".json");
		outside.deleteOnExit();
		Files.write(outside.toPath(), PASSWORD_JSON.getBytes("UTF-8"));
		Host otherConfig = new Host(PAGE).json(JSON);
		main = otherConfig.start();
		// A wappen.config in the query naming a password config is expected to have no effect, so
		// the answer stays 200.
		assertEquals(200, Host.status("GET", otherConfig.url() + "?wappen.config=" + outside.toURI(), null));
		main.destroy();

		Host noClass = new Host(PAGE).json("{}");
		main = noClass.start();
		// With no class in the config, a class given in the query does not help. An OPTIONS
		// request from the page's origin still gets 200.
		assertEquals(500, Host.status("GET", noClass.url() + "?wappen.class=util.Context", null));
		assertEquals(500, Host.status("GET", noClass.url(), null));
		assertEquals(200, Host.status("OPTIONS", noClass.url(), "http://alpha.example"));
		main.destroy();
	}
}
