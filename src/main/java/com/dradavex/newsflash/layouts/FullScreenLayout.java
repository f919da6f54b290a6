/*
 * Shows a native ad as a full-screen overlay on the current activity, following the same steps as
 * the feature view but filling only the close button and main image. setNativeAd rejects a null
 * ad, then on the UI thread resolves ids from placementId and the orientation name, locks
 * orientation, and inflates and attaches the layout. A failure removes the overlay and restores
 * orientation. Success reports an impression, notifies the delegate, wires the close button, and
 * makes the action button clickable only when the ad has a click_url.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NativeAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;

import org.json.JSONObject;

public class FullScreenLayout extends NativeAdDisplayer {

    /**
     * Sets only the log tag on top of the base constructor.
     */
    public FullScreenLayout() {
        super();
        setLogTag("FullScreenLayout");
    }

    public FullScreenLayout(Activity activity, String placementName, NewsFlashDelegate delegate, boolean isDebug) {

        super(activity, placementName, delegate, isDebug);
        setLogTag("FullScreenLayout");
    }

    @Override
    public void setNativeAd(final NativeAd nativeAd) {

        NewsFlash.log(NewsFlash.LOG_D, logTag, "show");

        // Returns with no callback from here when the base class reports show errors.
        if (hasShowErrors()) return;

        // A null ad is reported as NETWORK_SHOW_FAILED before any UI work is scheduled.
        if (nativeAd == null) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("reason", "showNativeAd Call No Native Ads Found");
            } catch (Exception e) {
                NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
            }
            delegate.onShowFailed("NETWORK_SHOW_FAILED", extra);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ViewGroup rootView;
                try {

                    // Names follow placementId_orientationName_suffix, so with placementId
                    // fullscreenview and orientation name N the layout is fullscreenview_N_native;
                    // no title, description or icon ids are looked up for this layout.
                    final int flashUIId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_native", "layout", activity.getApplicationContext().getPackageName());
                    final int rootViewId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_native", "id", activity.getApplicationContext().getPackageName());
                    final int closeButtonId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
                    final int flashImageId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_mainImg", "id", activity.getApplicationContext().getPackageName());
                    final int buttonId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_actionBtn", "id", activity.getApplicationContext().getPackageName());
                    final int backdropId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_backdrop", "id", activity.getApplicationContext().getPackageName());

                    // Saved before locking so failure paths can restore it and the handlers wired
                    // at the end get the pre-lock value.
                    int orientation = activity.getRequestedOrientation();

                    lockOrientation(activity);
                    rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();


                    // If inflation yields null, only the orientation needs restoring since nothing
                    // was attached.
                    View inflatedView = inflateLayout(flashUIId, rootView);

                    if (inflatedView == null) {
                        activity.setRequestedOrientation(orientation);
                        return;
                    }

                    try {
                        // A failed addView is the only step in the runnable that calls
                        // onShowFailed from this method, passing the exception message and the ad
                        // id.
                        rootView.addView(inflatedView);
                    } catch (Exception e) {

                        NewsFlash.log(NewsFlash.LOG_E, logTag, "Show Native Ad Exception: " + e.getMessage());
                        JSONObject extra = new JSONObject();
                        try {
                            extra.put("exception", e.getMessage());
                            extra.put("id", String.valueOf(nativeAd.getId()));
                        } catch (Exception eInner) {
                            NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in show");
                        }
                        delegate.onShowFailed("NETWORK_EXCEPTION", extra);

                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(orientation);

                        return;
                    }

                    /*
                        if debug mode then the backdrop will be visible to aid in presentation development
                        in production mode the backdrop will be set to a zero alpha basically disappearing
                     */
                    if (!debugEnabled) {
                        setViewAlpha(backdropId, 0.0f);
                    }

                    /*
                        CLOSE BUTTON
                     */
                    if (!setCloseButtonBackground(closeButtonId, null, true)) {

                        // A false result from the close button setter, like one from the main
                        // image setter below, removes the overlay and restores orientation without
                        // reaching the impression or success callback.
                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(orientation);

                        return;
                    }

                    /*
                        SET IMAGE
                     */
                    if (!setImageFromFile(flashImageId, nativeAd.getMainImage(), nativeAd)) {

                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(orientation);

                        return;
                    }

                    // The impression is reported only once both the close button and main image
                    // were set.
                    NewsFlash.reportNativeAdImpression(nativeAd.getId(), nativeAd.getImpressionData());

                    JSONObject extra = new JSONObject();
                    try {
                        extra.put("id", String.valueOf(nativeAd.getId()));
                    } catch (Exception e) {
                        NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
                    }
                    // Success is sent as NETWORK_SHOW with the ad id as a String.
                    delegate.onShowSucceeded("NETWORK_SHOW", extra);

                    setCloseButton(closeButtonId, rootViewId, debugEnabled, orientation, nativeAd);
                    // The action button is wired only when the ad's URL map has a click_url key;
                    // otherwise it is left in place but made non-clickable.
                    if (nativeAd.getUrls().containsKey("click_url")) {

                        setButtonClick(buttonId, rootViewId, true, orientation, nativeAd);
                    } else {
                        // If there is no click url, disable the click button
                        Button button = (Button)activity.findViewById(buttonId);
                        // Looked up through the activity and cast to Button; a null result or
                        // another view type throws, which the outer catch logs.
                        button.setClickable(false);
                    }

                } catch (Exception e) {
                    // Logged at debug level only; no delegate callback and no orientation restore
                    // happen in this catch.
                    NewsFlash.log(NewsFlash.LOG_D, logTag, "Uncaught error: " + e.getMessage());
                }
            }
        });

    }

    @Override
    public void init() {
        // Prefix for every resource name that setNativeAd looks up.
        placementId = "fullscreenview";
    }
}
