/*
 * Shows a native ad as a feature-view overlay on top of the current activity. setNativeAd rejects
 * a null ad, then on the UI thread resolves layout and view ids built from placementId and the
 * orientation name, locks orientation, and inflates and attaches the layout. It then fills the
 * close button, main image, title, description, action button and icon. Any failed step removes
 * the overlay and restores the saved orientation. Full success reports an impression, notifies the
 * delegate and wires the close and action buttons.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NativeAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;

import org.json.JSONObject;

public class FeatureViewLayout extends NativeAdDisplayer
{

    /**
     * Only the log tag is set beyond the base constructor; the tag prefixes every log line this
     * class writes through logTag.
     */
    public FeatureViewLayout() {
        super();
        setLogTag("FeatureView");
    }

    /**
     * Passes activity, placement, delegate and debug flag to the base class, then sets the same
     * log tag as the no-argument form.
     */
    public FeatureViewLayout(Activity activity, String placementName, NewsFlashDelegate delegate, boolean isDebug)
    {

        super(activity, placementName, delegate, isDebug);
        setLogTag("FeatureView");
    }

    @Override
    public void setNativeAd(final NativeAd nativeAd) {

        NewsFlash.log(NewsFlash.LOG_D, logTag, "show");

        // When the base class reports show errors the method returns with no delegate callback
        // from here.
        if (hasShowErrors()) return;

        // A null ad is reported at once, on the calling thread, as NETWORK_SHOW_FAILED with a
        // reason field; nothing is inflated and orientation is untouched.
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

        // All view lookup, inflation and attachment run inside this runnable on the UI thread,
        // since Android views may only be changed there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ViewGroup rootView;
                try {

                    // Every resource name shares the prefix placementId_orientationName, so with
                    // placementId featureview and an orientation name N the layout looked up is
                    // featureview_N_native and the title id is featureview_N_title; getIdentifier
                    // returns 0 when no resource has that name.
                    final int flashUIId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_native", "layout", activity.getApplicationContext().getPackageName());
                    final int rootViewId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_native", "id", activity.getApplicationContext().getPackageName());
                    final int closeButtonId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
                    final int flashImageId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_mainImg", "id", activity.getApplicationContext().getPackageName());
                    final int buttonId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_actionBtn", "id", activity.getApplicationContext().getPackageName());
                    final int titleId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_title", "id", activity.getApplicationContext().getPackageName());
                    final int descriptionId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_description", "id", activity.getApplicationContext().getPackageName());
                    final int iconId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_iconImg", "id", activity.getApplicationContext().getPackageName());
                    final int backdropId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_backdrop", "id", activity.getApplicationContext().getPackageName());

                    // The requested orientation is saved before lockOrientation so each failure
                    // path can put it back, and so the close and click handlers receive the
                    // pre-lock value.
                    int orientation = activity.getRequestedOrientation();

                    lockOrientation(activity);
                    // The overlay is added to the decor view's root, so it sits above the
                    // activity's own content rather than inside one of its layouts.
                    rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();


                    View inflatedView = inflateLayout(flashUIId, rootView);

                    // A null inflation result ends the show after restoring orientation; no view
                    // was attached, so there is nothing to remove.
                    if (inflatedView == null) {
                        activity.setRequestedOrientation(orientation);
                        return;
                    }

                    try {
                        // If attaching throws, the delegate gets NETWORK_EXCEPTION with the
                        // exception message and the ad id, then the view is detached and
                        // orientation restored.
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

                        // From here on, each of the six setters that returns false stops the show
                        // the same way: the overlay is removed and the saved orientation restored,
                        // and no impression or success callback follows.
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

                    /*
                        SET TITLE
                     */
                    if (!setTextViewText(titleId, nativeAd.getTitle(), nativeAd)) {

                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(orientation);

                        return;
                    }
                    /*
                        SET DESCRIPTION
                     */
                    if (!setTextViewText(descriptionId, nativeAd.getDescription(), nativeAd)) {

                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(orientation);

                        return;
                    }

                    /*
                        SET BUTTON
                     */
                    if (!setButtonText(buttonId, nativeAd.getButtonText(), nativeAd)) {

                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(orientation);

                        return;
                    }

                    /*
                        SET ICON
                     */
                    if (!setImageFromFile(iconId, nativeAd.getIconImage(), nativeAd)) {

                        if (inflatedView != null) {
                            rootView.removeView(inflatedView);
                        }
                        activity.setRequestedOrientation(orientation);

                        return;
                    }

                    // The impression is reported only after every element was set, and before the
                    // delegate hears of success.
                    NewsFlash.reportNativeAdImpression(nativeAd.getId(), nativeAd.getImpressionData());

                    JSONObject extra = new JSONObject();
                    try {
                        extra.put("id", String.valueOf(nativeAd.getId()));
                    } catch (Exception e) {
                        NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
                    }
                    // Success is reported as NETWORK_SHOW with the ad id, turned into a String
                    // before it goes into the JSON.
                    delegate.onShowSucceeded("NETWORK_SHOW", extra);

                    // Close and action handlers are wired last, after the success callback, using
                    // the root view id and the saved orientation; debugEnabled is passed on to the
                    // close handler.
                    setCloseButton(closeButtonId, rootViewId, debugEnabled, orientation, nativeAd);
                    setButtonClick(buttonId, rootViewId, true, orientation, nativeAd);

                } catch (Exception e) {
                    // Any other exception in the runnable is only logged at debug level; no
                    // delegate callback is made and orientation is not restored here.
                    NewsFlash.log(NewsFlash.LOG_D, logTag, "Uncaught error: " + e.getMessage());
                }
            }
        });

    }

    @Override
    public void init() {
        // Sets the prefix that setNativeAd uses to build every layout and view resource name.
        placementId = "featureview";
    }
}
