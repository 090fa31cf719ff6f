/*
 * Checks that CheckURI accepts a URI only on a listed host, with a path that names WappenLite
 * after ".." segments are resolved.
 */
package check;

import static org.junit.Assert.*;

import java.net.URI;

import org.junit.Test;

public class CheckURITest {
	@Test
	public void acceptsOnlyListedHostsWithName() throws Exception {
		assertTrue(CheckURI.checkURI(new URI("http://alpha.example/WappenLite/")));
		assertTrue(CheckURI.checkURI(new URI("http://alpha.example/x/../WappenLite/")));
		assertFalse(CheckURI.checkURI(new URI("http://alpha.example/other/")));
		assertFalse(CheckURI.checkURI(new URI("http://delta.example/WappenLite/")));
	}
}
