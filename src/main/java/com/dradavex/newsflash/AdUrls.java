package com.dradavex.newsflash;

/**
 * The ad server's addresses, all read from the system property "newsflash.server" (the server's
 * base URL, default http://localhost:8080). It must be set before NewsFlash is loaded.
 */
public class AdUrls {
	private static final String server = System.getProperty("newsflash.server", "http://localhost:8080");

	public static final String adUrl = server + "/ads";
	public static final String mediationBaseUrl = server + "/media/";
	public static final String reportUrl = server + "/report";
}
