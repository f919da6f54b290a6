package com.dradavex.newsflash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.dradavex.newsflash.layouts.FullScreenLayout;
import com.dradavex.newsflash.layouts.ScrollViewSelectFeature;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFlash {
	public static final int LOG_E = 1;
	public static final int LOG_W = 2;
	public static final int LOG_D = 3;
	public static final int LOG_V = 4;

	private static String 					adRequestUrl = AdUrls.adUrl;
	private static String 					imageBaseUrl = AdUrls.mediationBaseUrl;
	private static String 					reportUrl = AdUrls.reportUrl;
	private static int 						logLevel = LOG_E;
	private static boolean 					requestInFlight = false;
	private static String 					placement = "";
	private static String 					sessionParams = "";
	private static Context 					appContext = null;
	public static NewsFlashDelegate 		delegate = null;
	private static Activity 				activity;
	private static HashMap<String,String> 	placementJsonCache;
	private static int 						loadedImageCount = 0;
	private static int 						imageRange = 0;
	private static int 						imageStartIndex = 0;
	private static Drawable 				placeholderDrawable = null;
	private static Pair<String,String> 		nextRequest = null;
	private static boolean 					configured = false;
	public static NativeAd					currentAd = null;
	
	// Data consent
	public static boolean 					dataConsent = false;
	public static SharedPreferences 		consentPrefs = null;
	
	/**
	 * Called by the UI or other outside components to retrieve the native ad at the given index of a placement
	 * return native ad or null
	 */
	public static NativeAd getNativeAd(String placementName, int index) {
		// Returns null when the placement has not been loaded into AdCache.
		log(LOG_D, "NewsFlash", "getNativeAd: " + placementName );
		NativePlacement placementData = AdCache.getInstance().getPlacement(placementName);
		if( placementData == null ) {
			return null;
		}
		return placementData.getNativeAd(index);
	}
	
	// ----- HELPER FUNCTIONS ----- //
	public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
	    HashMap<String, Object> retMap = new HashMap<String, Object>();
	    // A JSONObject.NULL argument yields an empty map instead of failing.
	    if(json != JSONObject.NULL) {
	        retMap = jsonObjectToMap(json);
	    }
	    return retMap;
	}
	
	/**
	 * Same conversion as jsonObjectToMap, applied to each element in order.
	 */
	public static List<Object> jsonToList(JSONArray array) throws JSONException {
	    List<Object> list = new ArrayList<Object>();
	    for(int i = 0; i < array.length(); i++) {
	        Object value = array.get(i);
	        if(value instanceof JSONArray) {
	            value = jsonToList((JSONArray) value);
	        }
	        else if(value instanceof JSONObject) {
	            value = jsonObjectToMap((JSONObject) value);
	        }
	        list.add(value);
	    }
	    return list;
	}
	
	/**
	 * Nested objects and arrays become maps and lists, recursively. JSONObject.NULL values are
	 * kept as they are.
	 */
	public static HashMap<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
	    HashMap<String, Object> map = new HashMap<String, Object>();
	    Iterator<String> keysItr = object.keys();
	    while(keysItr.hasNext()) {
	        String key = keysItr.next();
	        Object value = object.get(key);
	        if(value instanceof JSONArray) {
	            value = jsonToList((JSONArray) value);
	        }
	        else if(value instanceof JSONObject) {
	            value = jsonObjectToMap((JSONObject) value);
	        }
	        map.put(key, value);
	    }
	    return map;
	}	
	
	public static Map<String, String> parseQueryString(String queryString) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if(queryString != null && !queryString.isEmpty()) {
			String[] keyValuePairs = queryString.split("&");
			for(String keyValuePair : keyValuePairs) {
				int idx = keyValuePair.indexOf("=");
				// A pair without '=' is a key with an empty value. An empty string is no
				// parameters. Only the first '=' splits, so "a=b=c" gives a -> "b=c". A repeated
				// key keeps its first position but takes the last value.
				String key = idx < 0 ? keyValuePair : keyValuePair.substring(0, idx);
				String value = idx < 0 ? "" : keyValuePair.substring(idx + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
	    return params;
	}	
	
	/**
	 * utility function needed to generated urls for the NativeFullScreenAd when user clicks play button
	 */
	public static Map<String, String> getUrlParams(URL url) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if(url != null) {
		    String query = url.getQuery();
		    params = parseQueryString(query);
		}
	    return params;
	}	
	// ----- END HELPER FUNCTIONS ----- //
	
	/**
	 * resets log level to error only
	 */
	public static void resetLogLevel( int newLevel ) {
		logLevel = LOG_E;
	}
	
	/**
	 * Called when an ad is displayed.
	 */
	public static void reportNativeAdImpression(int adId, String placement_name) {
		log(LOG_D, "NewsFlash", "reportNativeAdImpression for " + placement_name + " with id: " + adId);
		NativeAd ad = AdCache.getInstance().findNativeAd(adId, placement_name);
		if( ad != null && ad.getExtras().containsKey("report_params")) {
			try {
				// This url makes the impression event fire in our reporter
				String packed_params = (String)ad.getExtras().get("report_params");
				// The packed params are appended to reportUrl only so getUrlParams can read them
				// back as a query. The "action" key is set afterwards, so it overrides any action
				// already in report_params.
				Map<String, String> new_params = getUrlParams(new URL(reportUrl + "?" + packed_params));
			    HashMap<String, String> rep_params = new HashMap<String, String>();
			    for (Map.Entry<String, String> entry : new_params.entrySet()) {
			        rep_params.put(entry.getKey(), entry.getValue());
			    }
			    rep_params.put("action", "impression");
				new AdCache.ReportTask(reportUrl).execute(rep_params);
			} catch (Exception e) {
				log(LOG_E, "NewsFlash", "reportNativeAdImpression: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Called when ad is clicked by the user.
	 */
	public static void reportNativeAdClick(int adId, String placement_name) {
		log(LOG_D, "NewsFlash", "reportNativeAdClick for " + placement_name + " with id: " + adId);
		NativeAd ad = AdCache.getInstance().findNativeAd(adId, placement_name);
		if( ad != null ) {
			if( ad.getExtras().containsKey("report_params")) {
				try {
					// This url will cause the click to fire in our report manager.
					String packed_params = (String)ad.getExtras().get("report_params");
					Map<String, String> new_params = getUrlParams(new URL(reportUrl + "?" + packed_params));
				    HashMap<String, String> rep_params = new HashMap<String, String>();
				    for (Map.Entry<String, String> entry : new_params.entrySet()) {
				        rep_params.put(entry.getKey(), entry.getValue());
				    }
				    rep_params.put("action", "click");
					new AdCache.ReportTask(reportUrl).execute(rep_params);
				} catch (Exception e) {
					log(LOG_E, "NewsFlash", "reportNativeAdClick: " + e.getMessage());
				}	
			}

			if( ad.getExtras().containsKey("click_url")) {
				String intent_url = String.valueOf(ad.getExtras().get("click_url"));
				// Links starting with "bbb" go to the delegate via handleIntent. All other links open
				// in an external app.
				if( intent_url.startsWith("bbb")) {
					NewsFlash.handleIntent(intent_url);
				} else {
					try {
						// This should be the web URL to send the user to (must be opened in external browser)
						Uri webpage = Uri.parse(intent_url);
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						if (activity != null) {
							activity.startActivity(intent);
						} else {
							log(LOG_E, "NewsFlash", "reportNativeClick failed. Activty is null");
						}
					} catch (ActivityNotFoundException e) {
						log(LOG_E, "NewsFlash", "Unable to call native ad intent: " + e.getMessage());
					}					
				}
			}
		}
	}
	
	/**
	 * Creates a full screen native ad card
	 */
	public static void showNativeCard(NativeAd ad) {
		log(LOG_D, "NewsFlash", "showNativeCardForAd for " + placement);

		FullScreenLayout layout = new FullScreenLayout(activity, placement, delegate, true);
		layout.setNativeAd(ad);
	}
	
	/**
	 * Creates a full screen ad player for specified ad.
	 */
	public static void showVideoAd(final NativeAd ad) {
		if( delegate == null ) {
			log(LOG_E, "NewsFlash", "Error in showVideoForAd. Delegate not set");
			return;
		}
		
		// Reported to the delegate as not ready, unlike a null ad, which is a show failure.
		if( !configured ) {
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("reason", "showVideoForAd: NewsFlash is not configured");
			} catch (Exception e) {
				log(LOG_E, "NewsFlash", "Error adding showFailed reason in showVideoForAd. delegate not set");
			}
			log(LOG_E, "NewsFlash", "Error: showVideoForAd: NewsFlash is not configured" );
			delegate.onShowFailed("NETWORK_NOT_READY", errorObj);
			return;
		}
		
		if (ad == null) {
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("reason", "showVideoAd Call NativeAd was null");
			} catch (Exception e) {
				log(LOG_E, "NewsFlash", "Error adding showFailed reason in showVideoForAd. No native Ads Found");
			}
			delegate.onShowFailed("NETWORK_SHOW_FAILED", errorObj);
		} else {
			log(LOG_D, "NewsFlash", "showVideoAd: " + ad.getTitle());
			// Begin playing the video.
			NewsFlash.currentAd = ad;
			if (NewsFlash.getActivity() != null) {
				// The player is built on the UI thread because this method may be called from
				// elsewhere.
				NewsFlash.getActivity().runOnUiThread(new Runnable() {
				    public void run() {
				    	YouTubeAdPlayer player = new YouTubeAdPlayer();
				    	player.showPlayer();
				    }
				});
			} else {
				// We failed to show the ad
				JSONObject errorObj = new JSONObject();
				try {
					errorObj.put("reason", "showVideoForAd: NewsFlash activity is null");
				} catch (Exception e) {
					log(LOG_E, "NewsFlash", "Error adding showFailed reason in showVideoForAd. Activity is null");
				}
				log(LOG_E, "NewsFlash", "Error: showVideoForAd: NewsFlash is not configured" );
				delegate.onShowFailed("NETWORK_SHOW_FAILED", errorObj);
			}
		}
	}
	
	/**
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void log(int level, String label, String msg) {
		// A higher logLevel prints more. In this class logLevel is only ever set to LOG_E, so only
		// errors print.
		if (level == LOG_E && logLevel >= level) {
			Log.e(label, msg);
		} else if (level == LOG_W && logLevel >= level) {
			Log.w(label, msg);
		} else if (level == LOG_D && logLevel >= level) {
			Log.d(label, msg);
		} else if (level >= LOG_V && logLevel >= level) {
			Log.v(label, msg);
		}
	}
	
	/**
	 * Initialize NewsFlash, 
	 * @param currentActivity 
	 * 				The main activity of the application you which NewsFlash integration in
	 */
	public static void init(Activity currentActivity) {
		Log.d("NewsFlash", "NewsFlash Library init" );
		placeholderDrawable = null;
		activity = currentActivity;
		appContext = activity.getApplicationContext();
		sessionParams = "";
		recordSession();
		captureScreenSize();
		AdCache.getInstance().init(appContext);
		placementJsonCache = null;
		requestInFlight = false;
		placement = "";
		// init drops any earlier delegate, so setDelegate has to be called after init.
		delegate = null;
		loadedImageCount = 0;
		imageRange = 0;
		imageStartIndex = 0;
		// This is the only place configured becomes true, so showVideoAd and requestJsonData fail
		// until init has run.
		configured = true;
	}
	
	/**
	 * Set the delegate to an object that implements NewsFlashDelegate.
	 * @param delegateRef
	 * 				The NewsFlashDelegate instance that will receive all NewsFlash callbacks.
	 */
	public static void setDelegate(NewsFlashDelegate delegateRef) {
		delegate = delegateRef;
	}
	
	/**
	 * Requests the json data for a placement from the server and then starts queueing its native ads,
	 * returning the images to the delegate via imageDataDownloaded or imageDataFailed.
	 * If a request is already in flight, this request is kept as the next one.
	 * @param requestedPlacement
	 * 				The required placement name to inform the native ad
	 * @param queryParams
	 * 				Extra query parameters sent with the request
	 */
	public static void requestJsonData(final String requestedPlacement, final String queryParams) {
		log(LOG_D, "NewsFlash", "requestJsonData for placement: " + requestedPlacement);

		if( !checkDataConsent()) {
			notifyJsonFailed(requestedPlacement, "NewsFlash does not have data consent");
			return;
		}
		
		if( !configured ) {
			notifyJsonFailed(requestedPlacement, "NewsFlash not configured");
			return;
		}
		
		if( !requestInFlight ) {
			// Empty names are rejected only here, so while another request is running an empty
			// name is still queued.
			if( requestedPlacement.compareTo("") == 0 ) {
				notifyJsonFailed(requestedPlacement, "Placement string is empty");
				return;
			}
			requestInFlight = true;
			// placement is shared state that PlacementLoadTask and queueNativeAd read. It changes
			// only when a new request starts.
			placement = requestedPlacement;
			loadedImageCount = 0;

			// Initialize the placement data json cache.
			if( placementJsonCache == null ) {
				placementJsonCache = new HashMap<String,String>();
			}
			
			// Handle parameters.
			try {
				Map<String, String> params = NewsFlash.parseQueryString(queryParams);
				
				boolean clear_cache = false;
				// Clearing happens before the cache check below, so "clear_cache=true" or
				// "clear_all=true" forces a fresh download. If the query string fails to parse,
				// nothing is cleared and the request still goes ahead.
				if( params.containsKey("clear_cache")) {
					String clear = params.get("clear_cache");
					if( clear.contentEquals("true")) {
						clear_cache = true;
					}
				}
				if( clear_cache ) {
					AdCache.getInstance().clearPlacement(requestedPlacement);
				}
				
				// Check for data clearing.
				boolean clear_all = false;
				if( params.containsKey("clear_all")) {
					String clear = params.get("clear_all");
					if( clear.contentEquals("true")) {
						clear_all = true;
					}
				}
				if( clear_all ) {
					AdCache.getInstance().clearAll();
				}
			} catch( Exception e ) {
				log(LOG_E, "NewsFlash", "error in requestJsonData: " + e.getMessage());
			}
			// AsyncTask is created and started on the UI thread.
			if( AdCache.getInstance().getPlacement(requestedPlacement) == null ) {
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
					    public void run() {
					    	PlacementLoadTask request = new PlacementLoadTask();
							request.execute(placement, queryParams);
					    }
					});				
				} else {
					log(LOG_E, "NewsFlash", "Error: Activity is null, make sure you properly initialized NewsFlash" );
					notifyJsonFailed(requestedPlacement, "null activity");
				}
			} else {
				// An already cached placement skips the network and reports completion at once,
				// without the per-image callbacks.
				notifyImagesDownloaded(requestedPlacement);
			}
		} else {
			log(LOG_W, "NewsFlash", "NewsFlash busy, adding request to up next");
			// Only one request waits. A newer one replaces the older one, which is then never run.
			if( nextRequest != null ) {
				log(LOG_E, "NewsFlash", "Waring: dropping nextUp request: " + nextRequest.first + " for request: " + requestedPlacement);
			}

			nextRequest = new Pair<String,String>(requestedPlacement, queryParams);
		}
	}
	
	/**
	 * Called when the user has taken action on the notification.
	 *
	 * @param intentUrl - The url of the intent that was received.
	 */
	public static void handleIntent(String intentUrl) {
		log(LOG_D, "NewsFlash", "handleIntent " + intentUrl );
		
		if(delegate != null) {
			delegate.onHandleIntent(intentUrl);
		}
	}
	
	/**
	 * Informs the delegate that the json data is done downloading
	 * @param placementName
	 */
	public static void notifyJsonDownloaded(String placementName) {
		log(LOG_D, "NewsFlash", "jsonDataDownloaded for " + placementName);
		
		if(delegate != null) {
			delegate.onJsonDataDownloaded(placementName);
		}
	}

	/**
	 * Informs the delegate that the json data failed to download
	 * @param placementName
	 */
	public static void notifyJsonFailed(String placementName, String error) {
		log(LOG_E, "NewsFlash", "jsonDataFailed for " + placementName + " with error: " + error);
		if(delegate != null) {
			delegate.onJsonDataFailed(placementName, error);
		}
		
		// Marks the placement not ready so isPlacementReady stops reporting stale data.
		NativePlacement placementData = AdCache.getInstance().getPlacement(placementName);
		if( placementData != null ) {
			placementData.setReady(false);
		}
		
		requestInFlight = false;
		// Must follow the flag reset, or requestJsonData would see the loader as busy and queue
		// the waiting request again.
		processNextRequest();
	}

	/**
	 * Called when one single Image has failed to load
	 * Assumes is being called in request order
	 * @param placementName
	 */	
	public static void notifyImageFailed( String placementName, String errorString ) {
		// The index reported is the start offset plus the number already finished. For example,
		// with start=3 and one item done, this reports index 4 and then queues index 5.
		int currentDownload = imageStartIndex + loadedImageCount;
		loadedImageCount++;
		
		if(delegate != null) {
			delegate.onImageDataFailed(placementName, currentDownload, errorString);
		}
		log(LOG_W, "NewsFlash", "imageDataFailed for " + placementName + ":  (" +  loadedImageCount + " of " + imageRange + ")");
		// The chain stops once imageRange results have come back, whether they succeeded or
		// failed. notifyImagesDownloaded then marks the placement ready and clears the busy flag.
		if( loadedImageCount >= imageRange ) {
			notifyImagesDownloaded(placementName);
		} else {
			currentDownload++;
			queueNativeAd(currentDownload);
		}
	}
	
	/**
	 * Called when Image is done downloading
	 * @param placementName
	 */
	public static void notifyImageDownloaded( String placementName ) {
		int currentDownload = imageStartIndex + loadedImageCount;
		loadedImageCount++;
		
		if(delegate != null) {
			delegate.onImageDataDownloaded(placementName, currentDownload);
		}
		log(LOG_D, "NewsFlash", "imageDataDownloaded for " + placementName + ":  (" +  loadedImageCount + " of " + imageRange + ")");
		if( loadedImageCount >= imageRange ) {
			notifyImagesDownloaded(placementName);
		} else {
			currentDownload++;
			queueNativeAd(currentDownload);
		}
	}
	
	/**
	 * Called when All Images have been downloaded
	 * @param placementName
	 */	
	public static void notifyImagesDownloaded( String placementName ) {
		log(LOG_D, "NewsFlash", "imageDataDownloadComplete for " + placementName);
		
		if(delegate != null) {
			delegate.onImageDataDownloadComplete(placementName);
		}
		NativePlacement placementData = AdCache.getInstance().getPlacement(placementName);
		if( placementData != null  ) {
			placementData.setReady(true);
		}
		
		requestInFlight = false;
		processNextRequest();
	}
	
	/**
	 * Returns A boolean indicating whether the placement is ready for display
	 */
	public static boolean isPlacementReady(String placementName) {
		// Placements not yet loaded count as not ready. A failed JSON load resets the flag to
		// false.
		NativePlacement placementData = AdCache.getInstance().getPlacement(placementName);
		if( placementData != null  ) {
			return placementData.isReady();
		}
		return false;
	}
	
	/**
	 * This api displays a preformated scroll view UI component that is used to display a list of native ads.
	 * @param placementName
	 * 				The required placement name to the scroll view
	 */
	public static void showNativeAdList( String placementName ) {
		log(LOG_D, "NewsFlash", "showNativeAdList for " + placementName );
		
		// Uses the stored activity, so init must have run first.
		ScrollViewSelectFeature layout = new ScrollViewSelectFeature(activity, placementName, delegate, true);
		layout.setNativeAd(null);
	}
	
	/**
	 * @return Activity
	 */
	public static Activity getActivity() { return activity; }
	
	/**
	 * @return String
	 */	
	public static String getPlacement() { return placement; }
	
	/**
	 * @return NewsFlashDelegate
	 */
	public static NewsFlashDelegate getDelegate() { return delegate; }
	
	/**
	 * @return Drawable
	 */	
	public static Drawable getPlaceholder() { return(placeholderDrawable); }

	/**
	 * Called by the UI or other outside components to retrieve image data by placement name in the form of a byte array
	 * return data or null
	 */
	@Deprecated
	public static byte[] getMainImageData( String placementName, int index ) {
		log(LOG_D, "NewsFlash", "getNativeMainImgData: " + placementName + " for index: " + index );
		NativePlacement placementData = AdCache.getInstance().getPlacement(placementName);
		if( placementData == null ) {
			return null;
		}
		return placementData.getMainImageData(index);
	}
	
	/**
	 * Called by the UI or other outside components to retrieve image data by placement name in the form of a byte array
	 * return data or null
	 */
	@Deprecated
	public static byte[] getIconImageData( String placementName, int index ) {
		log(LOG_D, "NewsFlash", "getNativeIconImgData: " + placementName + " for index: " + index );
		NativePlacement placementData = AdCache.getInstance().getPlacement(placementName);
		if( placementData == null ) {
			return null;
		}
		return placementData.getIconImageData(index);
	}
	
	/**
	 * return json data or empty string
	 */
	public static String getNativePlacementJson( String placementName ) {
		log(LOG_D, "NewsFlash", "getNativePlacementJson: " + placementName );
		NativePlacement placementData = AdCache.getInstance().getPlacement(placementName);
		if( placementData == null ) {
			return "";
		}
		return placementData.getPlacementJson();
	}
	
	/**
	 * called to load the next available request
	 */
	public static void processNextRequest() {
		if( nextRequest != null ) {
			String next_placement = nextRequest.first;
			String next_params = nextRequest.second;
			// Cleared before the call, because a cached placement completes synchronously. That
			// path reaches processNextRequest again and would otherwise replay this same request
			// without end.
			nextRequest = null;
			requestJsonData(next_placement, next_params);
		}
	}
	
	/**
	 * queues up the json data returned by the server and begins native ad queing process
	 */
	private static void queueNativeAd(int index) {
		log(LOG_D, "NewsFlash", "queueNativeAd for " + placement + " and index: " + index);
		try {
			// Stays true for the whole image chain. Only notifyImagesDownloaded and
			// notifyJsonFailed clear it.
			requestInFlight = true;
			
			// The cache holds the raw response text, so it is parsed again for every queued index.
			JSONArray json = new JSONArray(placementJsonCache.get(placement));
			
			// An index past the end finishes the load early and marks the placement ready.
			if( index >= json.length() ) {
				notifyImagesDownloaded(placement);
			} else {
				// LOAD IMAGES
				JSONObject currentData = json.getJSONObject(index);

				// Look inside the advertiser data node
				HashMap<String, Object> extras = new HashMap<String, Object>();
				// "0" is used when the server sends no checksum or a null one.
				String imgChecksum = "0";
				String iconChecksum = "0";
				String video_url = "";
				String extraData = "";
				String callToAction = "";
				if( currentData.has("advertiser_data")) {
					JSONObject adv_data = currentData.getJSONObject("advertiser_data");
					extras = jsonToMap(adv_data);
					if( adv_data.has("extra_data")) {
						extraData = adv_data.getString("extra_data");
					}
					// If this is a video ad.
					if( adv_data.has("video") ) {
						JSONObject video_data = adv_data.getJSONObject("video");
						// Make sure we have a video url.
						if( video_data.has("url")) {
							video_url = video_data.getString("url");
						}
					}
					if(adv_data.has("call_to_action")) {
						callToAction = adv_data.getString("call_to_action");
					}
					// Extract the checksums.
					if( adv_data.has("image_checksum")) {
						imgChecksum = adv_data.getString("image_checksum");
						if( adv_data.isNull("image_checksum") ) {
							imgChecksum = "0";
						}
					}
	
					if( adv_data.has("icon_checksum")) {
						iconChecksum = adv_data.getString("icon_checksum");
						if( adv_data.isNull("icon_checksum") ) {
							iconChecksum = "0";
						}
					}
				}
				
				String mainImgUrl = "";
				// Image paths are relative to imageBaseUrl. An absent or empty path leaves the URL
				// empty, meaning no image.
				if( currentData.has("image_url") && !currentData.getString("image_url").contentEquals("")) {
					mainImgUrl = imageBaseUrl + currentData.getString("image_url");
				}
				
				String iconImgUrl = "";
				if( currentData.has("icon_url") && !currentData.getString("icon_url").contentEquals("")) {
					iconImgUrl = imageBaseUrl + currentData.getString("icon_url");
				}
				
				AdCache.getInstance().addNativeAd(placement, currentData.getString("title"), 
						currentData.getString("body"), mainImgUrl, 
						iconImgUrl, callToAction, extras, video_url, extraData, 
						imgChecksum, iconChecksum);
			}
		} catch (Exception e) {
			log(LOG_E, "NewsFlash", "queueNativeAd: " + e.getMessage() );
			// A malformed entry or a missing "title"/"body" counts as a failed image. This
			// advances the chain instead of stalling it with requestInFlight still set.
			notifyImageFailed( placement, e.getMessage() );
		}
	}
	
	
	/**
	 * Fetches the placement json data from the server so we can use it to cache native ad images.
	 * Once the json data is downloaded, notifyJsonDownloaded is called to inform the delegate,
	 * and onPostExecute starts queueing the native ads.
	 */
	private static class PlacementLoadTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			String deviceParams = "";
			
			if( !deviceParams.contains("androidID")) {
				// This is the first parameter, so it has no leading '&'.
				deviceParams = deviceParams.concat("androidID=" + DeviceInfo.getAndroidId());
			}
			
			if( !deviceParams.contains("androidAdID")) {
				deviceParams = deviceParams.concat("&androidAdID=" + DeviceInfo.getAndroidAdId());
			}
			
			if( !deviceParams.contains("gameVersion")) {
				deviceParams = deviceParams.concat("&gameVersion=" + DeviceInfo.getGameVersion());
			}
			
			if( !deviceParams.contains("versionCode")) {
				deviceParams = deviceParams.concat("&versionCode=" + DeviceInfo.getVersionCode());
			}
			
			if( !deviceParams.contains("osVersion")) {
				deviceParams = deviceParams.concat("&osVersion=" + DeviceInfo.getOsVersion());
			}
			
			if( !deviceParams.contains("device")) {
				deviceParams = deviceParams.concat("&device=" + DeviceInfo.getDevice());
			}
			
			if( !deviceParams.contains("model")) {
				deviceParams = deviceParams.concat("&model=" + DeviceInfo.getModel());
			}
			
			if( !deviceParams.contains("lang")) {
				deviceParams = deviceParams.concat("&lang=" + DeviceInfo.getLanguage());
			}
			
			if( !deviceParams.contains("userLocation")) {
				deviceParams = deviceParams.concat("&userLocation=" + DeviceInfo.getUserLocation());
			}
			NewsFlash.log(LOG_D, "NewsFlash", "deviceParams: " + deviceParams);
			
			HttpURLConnection httpcon = null;
			try {
				try {
					URL url = new URL(adRequestUrl);
					httpcon = (HttpURLConnection) url.openConnection();
					httpcon.setDoOutput(true);
					httpcon.setRequestMethod("POST");
					
					String dataParams = params[1];
					// The order is placement first, then the caller's query, the session info and
					// the device info.
					String parameters = "placement="+placement+"&"+dataParams+"&"+sessionParams+"&"+deviceParams;
					NewsFlash.log(LOG_D, "NewsFlash", "parameters : " + parameters);
					int postDataLength = parameters.getBytes().length;
					
					httpcon.setRequestProperty("Content-Length", Integer.toString(postDataLength));
					
					DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream());
					wr.write(parameters.getBytes());
					wr.flush();
					wr.close();
					
					String result = "";
					String line = null;
					InputStream is = httpcon.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					
					log(LOG_D, "NewsFlash", "Response: " + is);
					
					// HttpURLConnection.getInputStream already throws for error statuses such as
					// 404 or 500. Those end up in the catch below rather than in this check.
					int status_code = httpcon.getResponseCode();
					if( status_code != 200 ) {
						NewsFlash.notifyJsonFailed(placement, "status code " + status_code + " returned");
						return null;
					}
					log(LOG_D, "NewsFlash", "Response: " + is);
					while ((line = reader.readLine()) != null) {
						result = result.concat(line + "\n");
					}
					
					is.close();
					reader.close();
					
					log(LOG_V, "NewsFlash", "result: " + result );
					
					// parse json data
					JSONArray json = new JSONArray(result);
					
					if (json.length() == 0) {
						log(LOG_E, "NewsFlash", "json data load failed" );
						NewsFlash.notifyJsonFailed(placement, "Response contained no data");
						return null;
					}
					
					int nativeCount  = json.length();
					JSONObject currentData = json.getJSONObject(0);
					
					// At this point we pack the results into our placement cache.
					placementJsonCache.put(placement, result);
					// Runs on the AsyncTask worker thread, so the delegate receives this callback,
					// and any failure callback from this method, off the UI thread.
					NewsFlash.notifyJsonDownloaded(placement);
					
					// Process any load_images flags.
					Map<String, String> qParams = NewsFlash.parseQueryString(dataParams);
					if( qParams.containsKey("load_images")) {
						// Parse out the start and range values.
						String start = "";
						String range = "";
						if( qParams.containsKey("start")) {
							start = qParams.get("start");
						}
						if( qParams.containsKey("range")) {
							range = qParams.get("range");
						}
						
						if( !start.isEmpty()) {
							NewsFlash.imageStartIndex = Integer.parseInt(start);
						}
						if( !range.isEmpty()) {
							NewsFlash.imageRange = Integer.parseInt(range);
						}
						
						if( start.isEmpty()||  NewsFlash.imageStartIndex < 0 ) {
							NewsFlash.imageStartIndex = 0;
						}
						
						// A start past the end is pulled back to the last item. For example, with
						// 5 items and start=7, start becomes 4, and the check below then trims the
						// range to 1.
						if( NewsFlash.imageStartIndex > (json.length())) {
							NewsFlash.imageStartIndex = json.length() -1;
						}
						
						// A missing, negative or oversized range falls back to the full item count
						// before the end check below.
						if( range.isEmpty() || NewsFlash.imageRange < 0 || NewsFlash.imageRange > nativeCount ) {
							NewsFlash.imageRange = nativeCount;
						}
						
						// Caps the range so start+range never passes the end. For example, with 10
						// items, start=3 and range=20, the range is first cut to 10 and then to
						// 10-3=7. With no range given, the range runs from start to the end.
						if( range.isEmpty() || NewsFlash.imageStartIndex + NewsFlash.imageRange > nativeCount ) {
							NewsFlash.imageRange = nativeCount - NewsFlash.imageStartIndex;
						}
						
						log(LOG_D, "NewsFlash", "starting download of item " + NewsFlash.imageStartIndex + " with range of " + NewsFlash.imageRange);
					} else {
						// Without load_images every item is loaded, from the first.
						NewsFlash.imageStartIndex = 0;
						NewsFlash.imageRange = nativeCount;
					}
					// Only used by onPostExecute as a non-null sign that loading succeeded.
					return(currentData);
				} catch (Exception e) {
					log(LOG_E, "NewsFlash", "Something happened when trying to get the ad URL: " + e);
					NewsFlash.notifyJsonFailed(placement, e.getMessage());
				}
			} finally {
				if (httpcon != null) {
					httpcon.disconnect();
				}
			}
			return(null);
		}
		
		protected void onPostExecute(JSONObject currentData ) {
			log(LOG_D, "NewsFlash", "onPostExecute");
			if( currentData != null ) {
				try {
					queueNativeAd(imageStartIndex + loadedImageCount);
				} catch ( Exception e ) {
					log(LOG_E, "NewsFlash", "error in post execute: " + e );
					requestInFlight = false;
					notifyJsonFailed(placement, e.getMessage());
					processNextRequest();
				}
			}
		}
	}
	
	/**
	 * Records some basic information about what session this is. 
	 */
	public static void recordSession() {
		try {
			SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(activity.getApplicationContext().getPackageName() + ".newsflash.install", Context.MODE_PRIVATE);
			boolean firstRun = prefs.getBoolean(activity.getApplicationContext().getPackageName(), true);
			log(LOG_D, "NewsFlash", "Is first Run? " + firstRun);
			if (firstRun) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(activity.getApplicationContext().getPackageName(), false);
				editor.putInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
				editor.putLong(activity.getApplicationContext().getPackageName() + ".newsflash.time.created", System.currentTimeMillis());
				editor.commit();
			} else {
				int session_counter = prefs.getInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", session_counter + 1);
				editor.commit();
			} 
			
			// Get and store the session params.
			long time_created = prefs.getLong(activity.getApplicationContext().getPackageName() + ".newsflash.time.created", 0);
			int session_counter = prefs.getInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
			// recordSession runs first after init, so it normally starts the string.
			// captureScreenSize then appends, giving e.g.
			// "news_created=<ms>&news_sessions=1&screen_x=1080&screen_y=1920".
			if( sessionParams.equals("")) {
				sessionParams = "news_created=" + time_created + "&news_sessions=" + session_counter;
			} else {
				sessionParams += "&news_created=" + time_created + "&news_session=" + session_counter;
			}
		} 
		catch (Exception e) {
		    log(LOG_W, "NewsFlash", "Exception caught while checking first run. " + e.getMessage());
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void captureScreenSize()	{
		try
		{
			int screen_x;
			int screen_y;
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screen_y = dm.heightPixels;
			screen_x = dm.widthPixels;
			log(LOG_D, "NewsFlash", "Screen Dimensions: screen_x: " + screen_x + " screen_y: " + screen_y);
			
			if( sessionParams.equals("")) {
				sessionParams = "screen_x=" + screen_x + "&screen_y=" + screen_y;
			} else {
				sessionParams += "&screen_x=" + screen_x + "&screen_y=" + screen_y;
			}

		} catch(Exception e) {
			log(LOG_W, "NewsFlash", "Exception caught while trying to get Resolution. " + e.getMessage());
		}
	}
	
	/**
	 * Returns false if the stored flag was never set or if reading it throws, for example when
	 * appContext is still null before init. Requests are refused in that case.
	 */
	private static boolean checkDataConsent() {
		boolean consent = false;
		try {
			if (consentPrefs == null) {
				consentPrefs = appContext.getSharedPreferences(	appContext.getPackageName() + "bbb.newsflash.data.consent", Context.MODE_PRIVATE);
			}
			
			dataConsent = consentPrefs.getBoolean(appContext.getPackageName(), false);
			log(5, "NewsFlash", "checkForDataConsent: " + dataConsent );
			consent = consentPrefs.getBoolean(appContext.getPackageName(), false);

		} catch (Exception e) {
			log(LOG_E, "NewsFlash", "Error when checking data consent. Setting to false.");
		}
		return(consent);
	}
	
	public static void setDataConsent(boolean hasDataConsent) {
		try {
			log(5, "NewsFlash", "giveDataTrackingConsent: " + hasDataConsent + " and current: " + dataConsent );
			// Writes only when the value differs from the stored answer. Withdrawing consent also
			// empties the ad cache.
			if (hasDataConsent != checkDataConsent()) {
				if (consentPrefs == null) {
					consentPrefs = appContext.getSharedPreferences(	appContext.getPackageName() + "bbb.newsflash.data.consent", Context.MODE_PRIVATE);
				}
				SharedPreferences.Editor edit = consentPrefs.edit();
				edit.putBoolean(appContext.getPackageName(), hasDataConsent);
				edit.commit();
				dataConsent = hasDataConsent;
				if (!dataConsent) {
					// Clear any data hanging around.
					AdCache.getInstance().clearAll();
				}
			}

		} catch (Exception e) {
			// On any failure consent is treated as withdrawn, and the cache is emptied.
			log(LOG_E, "NewsFlash", "Error when changing data consent. Setting to false." );
			dataConsent = false;
			// Clear any data hanging around.
			AdCache.getInstance().clearAll();
		}
	}
	
	/**
	 * indicates whether newsflash has been configured
	 */
	public static boolean isConfigured() {
		return( configured );
	}
}
