/*
 * Accepts a URI only when its normalized form starts with one of three fixed http prefixes and its
 * path contains "WappenLite"; any other URI is logged and rejected.
 */
package check;

import java.net.URI;

public class CheckURI {
	private static final String[] myHosts={
		"http://alpha.example/",
		"http://beta.example/",
		"http://gamma.example/"
	};
	private static final String myName="WappenLite";
	public static final boolean checkURI(URI uri){
		uri=uri.normalize();
		String uriStr=uri.toString();
		for(String u:myHosts){
			if(uriStr.startsWith(u) && uri.getPath().contains(myName)) return true;
		}
		System.err.printf("checkURI failed for %s. See check/CheckURI.java.%n",uriStr);
		return false;
	}
}
