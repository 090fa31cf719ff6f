package util;

import java.io.IOException;
import java.util.HashMap;

/**
 * What AuthFilter builds from the config's "class" entry.
 */
public interface IContext {
	void configure(HashMap<String, String> env) throws IOException;

	boolean isAuthenticationNecessary();

	boolean start(String account, String password) throws IOException;

	void stop() throws IOException;
}
