/*
 * Returns the server base URL from a system property on each call, with a fixed local fallback.
 */
package jp.tormetia.support;

/**
 * The game server's base URL, with its trailing slash. It is a setting: the system property
 * "tormetia.baseUrl" points the app at another server.
 */
public final class constant {
	private constant() {}

	public static String baseUrlString() {
		return System.getProperty("tormetia.baseUrl", "http://localhost:8080/");
	}
}
