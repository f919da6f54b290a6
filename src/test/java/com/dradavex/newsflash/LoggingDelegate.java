/*
 * Records every NewsFlashDelegate callback as one string, the method name followed by its
 * arguments, so tests can compare callback sequences with plain lists of strings. Recording and
 * reading are synchronized on the delegate.
 */
package com.dradavex.newsflash;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Prints each callback it gets and keeps it, as "name arguments".
 */
public class LoggingDelegate implements NewsFlashDelegate {
	/**
	 * Kept in arrival order; tests note its size and later take the entries added after that
	 * point.
	 */
	private final List<String> calls = new ArrayList<String>();

	private synchronized void got(String call) {
		System.out.println("NewsFlash callback: " + call);
		calls.add(call);
	}

	/**
	 * Returns a copy, so callers can iterate it or call subList on it while new callbacks keep
	 * arriving.
	 */
	public synchronized List<String> calls() { return new ArrayList<String>(calls); }

	@Override public void onJsonDataDownloaded(String placement) { got("onJsonDataDownloaded " + placement); }
	/**
	 * An empty placement yields two spaces in a row, which tests match exactly.
	 */
	@Override public void onJsonDataFailed(String placement, String error) { got("onJsonDataFailed " + placement + " " + error); }
	@Override public void onImageDataDownloaded(String placement, int index) { got("onImageDataDownloaded " + placement + " " + index); }
	@Override public void onImageDataFailed(String placement, int index, String error) { got("onImageDataFailed " + placement + " " + index + " " + error); }
	@Override public void onImageDataDownloadComplete(String placement) { got("onImageDataDownloadComplete " + placement); }
	/**
	 * String concatenation prints extra through toString, or as "null" when it is null.
	 */
	@Override public void onShowSucceeded(String code, JSONObject extra) { got("onShowSucceeded " + code + " " + extra); }
	@Override public void onShowFailed(String code, JSONObject extra) { got("onShowFailed " + code + " " + extra); }
	@Override public void onDismissed(String code, JSONObject extra) { got("onDismissed " + code + " " + extra); }
	@Override public void onHandleIntent(String intentUrl) { got("onHandleIntent " + intentUrl); }
}
