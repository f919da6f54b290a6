/*
 * Tests NewsFlash's loading path end to end against the local ad server that ServerFixture starts,
 * with each test beginning like a fresh app process that has no consent. Most tests grant consent
 * and call load(), which calls requestJsonData and waits for the completion or failure callback.
 * They then compare the callback strings the LoggingDelegate recorded, and the form parameters the
 * server recorded at /ads, /media and /report. restartApp() between steps drops NewsFlash's
 * in-memory consent state, which shows what persists. The last two tests call the JSON and
 * query-string helpers directly.
 */
package com.dradavex.newsflash;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LoadingTest extends ServerFixture {
	/**
	 * Exact callback string for a news_single request made without consent; LoggingDelegate joins
	 * the placement and the error with single spaces.
	 */
	private static final String NO_CONSENT = "onJsonDataFailed news_single NewsFlash does not have data consent";

	/**
	 * Newest request at a path, since AdServer.received lists them oldest first; throws if nothing
	 * was received there.
	 */
	private static Map<String, String> last(List<Map<String, String>> requests) {
		return requests.get(requests.size() - 1);
	}

	/**
	 * The first init in ServerFixture stores a session count of 0, and the second init done by
	 * restartApp raises it to 1. The /ads form body then carries that count as news_sessions,
	 * along with device fields, with screen_x equal to the display width in pixels.
	 */
	@Test
	public void initCountsSessionsAndSendsThemWithEachRequest() throws Exception {
		assertTrue(NewsFlash.isConfigured());
		String name = activity.getPackageName();
		SharedPreferences prefs = activity.getSharedPreferences(name + ".newsflash.install", Context.MODE_PRIVATE);
		// The -1 default tells a missing key apart from a stored 0.
		assertEquals(0, prefs.getInt(name + ".newsflash.session.count", -1));
		restartApp();
		assertEquals(1, prefs.getInt(name + ".newsflash.session.count", -1));

		NewsFlash.setDataConsent(true);
		load("news_single", "load_images=true");
		Map<String, String> sent = last(server.received("/ads"));
		assertEquals("news_single", sent.get("placement"));
		assertEquals("1", sent.get("news_sessions"));
		assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), sent.get("screen_x"));
		assertTrue(sent.keySet().containsAll(asList("news_created", "screen_y", "androidID", "model", "lang")));
	}

	/**
	 * Without consent, the request fails before anything is downloaded. Consent survives
	 * restartApp, which clears the in-memory flag, and the placement cached by the earlier load
	 * answers with only the completion callback. After withdrawing consent, getNativeAd returns
	 * null even for the cached placement, and loading fails again.
	 */
	@Test
	public void consentIsNeededKeptAcrossRestartsAndWithdrawn() throws Exception {
		assertEquals(asList(NO_CONSENT), load("news_single", "load_images=true"));
		NewsFlash.setDataConsent(true);
		load("news_single", "load_images=true");
		assertTrue(NewsFlash.isPlacementReady("news_single"));

		restartApp();
		assertEquals(asList("onImageDataDownloadComplete news_single"), load("news_single", "load_images=true"));

		restartApp();
		NewsFlash.setDataConsent(false);
		assertNull(NewsFlash.getNativeAd("news_single", 0));
		assertEquals(asList(NO_CONSENT), load("news_single", "load_images=true"));
	}

	/**
	 * news_list yields three ads: one JSON callback, one image callback for each index from 0 to
	 * 2, then completion. Image bytes must equal the media files the server served, and the ad at
	 * index 1 has no icon, so its icon data is null. getNativePlacementJson returns the whole
	 * array, including fields such as video_url and extra_data.
	 */
	@Test
	public void loadsThePlacementsAdsAndImages() throws Exception {
		NewsFlash.setDataConsent(true);
		assertEquals(asList("onJsonDataDownloaded news_list", "onImageDataDownloaded news_list 0", "onImageDataDownloaded news_list 1",
				"onImageDataDownloaded news_list 2", "onImageDataDownloadComplete news_list"), load("news_list", "load_images=true"));
		assertTrue(NewsFlash.isPlacementReady("news_list"));

		NativeAd sale = NewsFlash.getNativeAd("news_list", 0);
		assertEquals("Summer Sale", sale.getTitle());
		assertEquals("Shop now", sale.getActionText());
		assertEquals("https://shop.example.com/sale", sale.getUrls().get("click_url"));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/adserver/data/media/sale_main.png")), NewsFlash.getMainImageData("news_list", 0));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/adserver/data/media/sale_icon.png")), NewsFlash.getIconImageData("news_list", 0));
		assertNull(NewsFlash.getIconImageData("news_list", 1));

		JSONArray json = new JSONArray(NewsFlash.getNativePlacementJson("news_list"));
		assertEquals(3, json.length());
		assertEquals("https://video.example.com/trailer.mp4", json.getJSONObject(2).getString("video_url"));
		assertEquals("chapter=4", json.getJSONObject(2).getString("extra_data"));
	}

	/**
	 * With an empty query, news_single still downloads its image at index 0. On news_list,
	 * start=1&range=1 keeps only the second ad; its image callback reports index 1, yet
	 * getNativeAd finds it at index 0, with nothing at index 1.
	 */
	@Test
	public void queryParametersChooseTheItems() throws Exception {
		NewsFlash.setDataConsent(true);
		assertEquals(asList("onJsonDataDownloaded news_single", "onImageDataDownloaded news_single 0", "onImageDataDownloadComplete news_single"),
				load("news_single", ""));

		assertEquals(asList("onJsonDataDownloaded news_list", "onImageDataDownloaded news_list 1", "onImageDataDownloadComplete news_list"),
				load("news_list", "load_images=true&start=1&range=1"));
		assertEquals("Hero Trials", NewsFlash.getNativeAd("news_list", 0).getTitle());
		assertNull(NewsFlash.getNativeAd("news_list", 1));
	}

	/**
	 * Counts server hits after the first load. A second load is answered from the cache with no
	 * new /ads request, while clear_cache=true and clear_all=true each cost one more /ads request
	 * and one more digest_main.png download.
	 */
	@Test
	public void clearCacheAndClearAllForceAFreshDownload() throws Exception {
		NewsFlash.setDataConsent(true);
		load("news_single", "load_images=true");
		int requests = server.received("/ads").size();
		int images = server.received("/media/digest_main.png").size();

		assertEquals(asList("onImageDataDownloadComplete news_single"), load("news_single", "load_images=true"));
		assertEquals(requests, server.received("/ads").size());

		load("news_single", "load_images=true&clear_cache=true");
		assertEquals(requests + 1, server.received("/ads").size());
		assertEquals(images + 1, server.received("/media/digest_main.png").size());

		load("news_single", "load_images=true&clear_all=true");
		assertEquals(requests + 2, server.received("/ads").size());
		assertEquals(images + 2, server.received("/media/digest_main.png").size());
	}

	/**
	 * Both requests are issued without waiting in between; news_single's JSON callback must come
	 * after news_list's completion, so the second request waits until the first has finished.
	 */
	@Test
	public void aRequestMadeWhileOneRunsWaitsAndRunsNext() throws Exception {
		NewsFlash.setDataConsent(true);
		NewsFlash.requestJsonData("news_list", "load_images=true");
		NewsFlash.requestJsonData("news_single", "load_images=true");
		waitFor(() -> delegate.calls().contains("onImageDataDownloadComplete news_single"));
		List<String> calls = delegate.calls();
		assertTrue(calls.indexOf("onImageDataDownloadComplete news_list") < calls.indexOf("onJsonDataDownloaded news_single"));
		assertTrue(NewsFlash.isPlacementReady("news_list"));
	}

	/**
	 * An empty placement fails at once, and a placement the server has no ads for fails with
	 * "Response contained no data". untitled loads its JSON but image 0 fails, so completion still
	 * arrives while the placement is not ready. With the server stopped the request fails, and the
	 * finally block starts a new server because the field is static and shared by later tests.
	 */
	@Test
	public void loadFailuresReachTheDelegate() throws Exception {
		NewsFlash.setDataConsent(true);
		NewsFlash.requestJsonData("", "load_images=true");
		// Two spaces, because the empty placement sits between the method name and the error.
		assertTrue(got("onJsonDataFailed  Placement string is empty"));

		assertEquals(asList("onJsonDataFailed nothing Response contained no data"), load("nothing", "load_images=true"));

		List<String> untitled = load("untitled", "load_images=true");
		assertTrue(untitled.get(1).startsWith("onImageDataFailed untitled 0 "));
		assertEquals("onImageDataDownloadComplete untitled", untitled.get(2));
		assertFalse(NewsFlash.isPlacementReady("untitled"));

		server.stop();
		try {
			assertTrue(load("news_list", "load_images=true").get(0).startsWith("onJsonDataFailed news_list "));
		} finally {
			server = startServer();
		}
	}

	@Test
	public void reportsReachTheServerAndClicksFollowTheirUrl() throws Exception {
		NewsFlash.setDataConsent(true);
		load("news_list", "load_images=true");
		NativeAd sale = NewsFlash.getNativeAd("news_list", 0);
		int before = server.received("/report").size();

		NewsFlash.reportNativeAdImpression(sale.getId(), "news_list");
		NewsFlash.reportNativeAdClick(sale.getId(), "news_list");
		// Reports reach the server asynchronously, so this polls; "before" excludes reports from
		// earlier steps.
		waitFor(() -> server.received("/report").size() == before + 2);
		List<Map<String, String>> reports = server.received("/report").subList(before, before + 2);
		assertEquals(Map.of("ad", "101", "campaign", "7", "action", "impression"), reports.get(0));
		assertEquals(Map.of("ad", "101", "campaign", "7", "action", "click"), reports.get(1));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://shop.example.com/sale", opened.getDataString());

		NewsFlash.reportNativeAdClick(NewsFlash.getNativeAd("news_list", 1).getId(), "news_list");
		assertTrue(got("onHandleIntent bbb://arena/trials"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * jsonToMap recurses into nested objects and arrays, turning them into Maps and Lists and
	 * keeping 1 as an Integer. JSON null stays JSONObject.NULL rather than Java null; jsonToList
	 * does the same for arrays.
	 */
	@Test
	public void jsonHelpersTurnNestedJsonIntoMapsAndLists() throws Exception {
		Map<String, Object> map = NewsFlash.jsonToMap(new JSONObject("{\"a\":1,\"b\":{\"c\":[1,{\"d\":\"e\"}]},\"n\":null}"));
		assertEquals(1, map.get("a"));
		assertEquals(Map.of("c", asList(1, Map.of("d", "e"))), map.get("b"));
		assertEquals(JSONObject.NULL, map.get("n"));
		assertEquals(asList(Map.of("d", "e"), asList(2)), NewsFlash.jsonToList(new JSONArray("[{\"d\":\"e\"},[2]]")));
	}

	/**
	 * parseQueryString keeps keys in first-seen order, and a repeated key takes its later value
	 * (a=1 then a=2 gives 2). It splits only at the first '=' (b=x=y gives x=y), URL-decodes (%20
	 * gives a space), maps a bare key to "", and returns an empty map for "". getUrlParams does
	 * the same for a URL's query, and returns an empty map when the URL has no query.
	 */
	@Test
	public void queryHelpersSplitAndDecodeThePairs() throws Exception {
		Map<String, String> params = NewsFlash.parseQueryString("a=1&b=x=y&s=%20&a=2");
		assertEquals(asList("a", "b", "s"), new ArrayList<String>(params.keySet()));
		assertEquals(asList("2", "x=y", " "), new ArrayList<String>(params.values()));
		assertTrue(NewsFlash.parseQueryString("").isEmpty());
		assertEquals(Map.of("load_images", "", "start", "1"), NewsFlash.parseQueryString("load_images&start=1"));
		assertEquals(Map.of("ad", "101"), NewsFlash.getUrlParams(new URL("http://localhost/report?ad=101")));
		assertTrue(NewsFlash.getUrlParams(new URL("http://localhost/report")).isEmpty());
	}
}
