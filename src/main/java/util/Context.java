package util;

import java.io.IOException;
import java.util.HashMap;

/**
 * The context that a config names with "class": "util.Context".
 * Its entry "password", if any, is the password a user must give.
 */
public class Context implements IContext {
	private HashMap<String, String> env;

	public void configure(HashMap<String, String> env) throws IOException {
		this.env = env;
	}

	public boolean isAuthenticationNecessary() {
		return env.get("password") != null;
	}

	public boolean start(String account, String password) throws IOException {
		String configured = env.get("password");
		if (configured != null && !configured.equals(password)) {
			System.err.printf("Context#start: wrong password for %s%n", account);
			return false;
		}
		System.err.printf("Context#start: account=%s%n", account);
		return true;
	}

	public void stop() throws IOException {
		System.err.printf("Context#stop: stopped%n");
	}
}
