/*
 * A servlet filter that lazily builds one IContext, shared through the servlet context attribute
 * "context", and gates requests on it. init captures the config, json and documentBase init
 * parameters. The first request that is not a CORS preflight creates the context: the JSON map is
 * loaded, the request's wappen.* parameters are merged in, baseURL is fixed, and the class named
 * by "class" is instantiated by reflection. Unless the context asks for authentication, an
 * "anonymous" account is then started and kept as attribute "account". destroy stops the context.
 */
package filters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.IContext;

public class AuthFilter implements Filter {
	private String defaultConfig;
	private String json;
	private String documentBase;
	private ServletContext scontext;

	/**
	 * The named class needs a public no-argument constructor and must implement IContext; a null
	 * name yields null, which doFilter answers with status 500.
	 */
	private static IContext getContextInstance(HashMap<String, String> env, String className) throws ClassNotFoundException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException {
		IContext context = null;
		if (className != null) {
			System.err.printf("AuthFilter#getContextInstance: %s%n", className);
			Class<?> c = Class.forName(className);
			Constructor<?> cons = c.getConstructor();
			context = (IContext) cons.newInstance();
			context.configure(env);
		} else {
			System.err.println("AuthFilter: context instantiation failure. (class==null)");
		}
		return context;
	}

	/**
	 * Each of the three parameters may be null when the launcher did not set it.
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		scontext = fConfig.getServletContext();
		defaultConfig = scontext.getInitParameter("config");
		json = scontext.getInitParameter("json");
		documentBase = scontext.getInitParameter("documentBase");
	}

	public void destroy() {
		// If no request ever built a context, nothing is stopped, and an IOException from stop is
		// ignored.
		IContext context = (IContext) scontext.getAttribute("context");
		if (context != null) {
			try {
				context.stop();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Called only inside doFilter's lock; the attribute "index" is reset to 0 along with each new
	 * context, and any exception here makes doFilter answer 500.
	 */
	private IContext setContext(HttpServletRequest request) throws Exception {
		String config = request.getParameter("wappen.config");
		if (config == null) {
			config = defaultConfig;
		} else {
			System.err.printf("wappen.config is set (%s)%n", config);
			// a config named by the request must lie in the configured one's folder (or the document base's)
			String folder = new URL(new URL(defaultConfig != null ? defaultConfig : documentBase), ".").toExternalForm();
			String given = new URL(new URL(request.getRequestURL().toString()), config).toExternalForm();
			if (!given.startsWith(folder) || given.contains("..") || given.contains("%")) {
				System.err.printf("wappen.config is not in %s (ignored)%n", folder);
				config = defaultConfig;
			}
		}
		IContext context = createContext(request, config, json, documentBase);
		scontext.setAttribute("context", context);
		scontext.setAttribute("index", 0);
		return context;
	}

	@SuppressWarnings("unchecked")
	public static IContext createContext(HttpServletRequest request, String config, String json, String documentBase) throws Exception {
		String requestURL = request.getRequestURL().toString();
		HashMap<String, String> env = null;
		System.err.printf("AuthFilter#setContext: URL=%s%n", requestURL);
		System.err.printf("AuthFilter#setContext:: config=%s%n", config);
		if (config != null) {
			try {
				URL configURL = new URL(new URL(requestURL), config);
				Reader rd = new InputStreamReader(configURL.openStream(), "UTF-8");
				try {
					env = (HashMap<String, String>) JSON.decode(rd);
				} finally {
					rd.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (json != null) {
			env = (HashMap<String, String>) JSON.decode(json);
		}
		if (env == null) {
			System.err.println("Usually, either config or json must be specified.");
			env = new HashMap<String, String>();
		}
		System.err.printf("AuthFilter#setContext: env=%s%n", env);
		// request parameters "wappen.xxx" override entry "xxx", but for "class"
		for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.startsWith("wappen.") && !name.equals("wappen.class")) {
				String value = request.getParameter(name);
				name = name.substring("wappen.".length());
				env.put(name, value);
			}
		}
		String baseURLString = env.get("baseURL");
		if(baseURLString==null){
			if (config != null) {
				try {
					env.put("baseURL", new URL(new URL(requestURL), config).toExternalForm());
				} catch (MalformedURLException e) {
					System.err.println("cannot set baseURL.");
					e.printStackTrace();
				}
			} else{
				env.put("baseURL", documentBase);
			}
		}else{
			try{
				new URL(baseURLString); // check whether the given URL is absolute
			}catch(MalformedURLException e){
				baseURLString = new URL(config != null ? new URL(new URL(requestURL), config) : new URL(documentBase), baseURLString).toExternalForm();
				env.put("baseURL", baseURLString);
			}
		}
		String className = env.get("class");
		System.err.printf("AuthFilter#setContext: class=%s%n", className);
		if (className == null) {
			System.err.println("AuthFilter#setContext: class initialization failure. (class==null)");
		}
		IContext context = null;
		try {
			// Reflection failures are printed and rethrown to the caller.
			context = getContextInstance(env, className);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw e;
		}
		System.err.printf("AuthFilter#setContext: context=%s%n", context);
		return context;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String origin = request.getHeader("Origin");
		String method = request.getMethod();
		if (origin != null && method.equals("OPTIONS")) {
			// CORS preflight
			chain.doFilter(req, res);
			return;
		}

		IContext context;
		// Checking and creating under the filter's lock gives concurrent first requests a single
		// context. Storing a null context removes the attribute under the servlet API, so the next
		// request tries again.
		synchronized (this) {
			context = (IContext) scontext.getAttribute("context");
			if (context == null) {
				try {
					context = setContext(request);
				} catch (Exception e) {
					System.err.println("AuthFilter#doFilter: context initialization failure!");
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							"<span style='color:red'>context initialization failure!</span>");
					return;
				}
			}
			if (context == null) {
				System.err.println("AuthFilter#doFilter: context initialization failure!");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"<span style='color:red'>context initialization failure!</span>");
				return;
			}
		}

		// A failed anonymous start stores no account, so the next request retries it, but this
		// request still continues down the chain.
		synchronized (this) {
			String account = (String) scontext.getAttribute("account");
			if (account == null) {
				boolean needAuthentication = context.isAuthenticationNecessary();
				if (needAuthentication) {
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
							"<span style='color:red'>need authentication.</span>");
					return;
				} else {
					account = "anonymous";
					if (context.start(account, "")) {
						scontext.setAttribute("account", account);
					} else {
						System.err.println("context.start failure");
					}
				}
			}
		}
		chain.doFilter(request, response);
	}
	/**
	 * Rebuilds the request URL with & and = in the query encoded, e.g. /x?a=1&b=2 becomes
	 * /x?a%3d1%26b%3d2; an empty or absent query gives the bare URL.
	 */
	static String originalURL(HttpServletRequest request){
		StringBuffer originalURL=request.getRequestURL();
		String qs=request.getQueryString();
		if(qs!=null && !qs.equals("")){
			qs=qs.replace("&","%26").replace("=","%3d");
			originalURL.append("?");
			originalURL.append(qs);
		}
		return originalURL.toString();
	}
}
