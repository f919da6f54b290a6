/*
 * Shows the cached native ads of a placement as a list in an overlay on top of the activity's
 * window, with the selected ad's image, action button and description shown in a separate area of
 * the same layout. setNativeAd checks the cache and hands a single ad to FeatureViewLayout.
 * Otherwise it inflates the overlay invisible, locks orientation, wires the close button and
 * starts LoadTask. LoadTask builds the list items off the UI thread, then fills the list, reveals
 * the overlay, selects the first ad and starts ScrollTask, which moves the selection every four
 * seconds until the user taps a row or closes. selectedPosition and savedOrientation are static,
 * so all instances share them.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradavex.newsflash.AdCache;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdDisplayer;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;
import com.dradavex.newsflash.layouts.layoutcomponents.AdAdapter;
import com.dradavex.newsflash.layouts.layoutcomponents.AdItem;
import com.dradavex.newsflash.layouts.layoutcomponents.AdjustableTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ScrollViewSelectFeature extends NativeAdDisplayer {

    /**
     * Adapter position of the row the user last tapped, or -1 when none; every constructor resets
     * it. Only touch clicks update it, so the automatic scroll never changes which repeat tap is
     * ignored.
     */
    private static int selectedPosition = -1;
    /**
     * Orientation to restore when the overlay goes away. It is captured in both constructors and
     * again in setNativeAd just before locking, and restored on close and on each failure exit
     * after the lock.
     */
    private static int savedOrientation;

    /**
     * One auto-scroll task per instance. An AsyncTask can be executed only once, and both the
     * close button and any row tap cancel this one, so scrolling never restarts for this instance.
     */
    private ScrollTask scrollTask;

    /**
     * Reads the orientation from NewsFlash.getActivity() instead of the inherited activity field,
     * so that activity must already be available when this constructor runs.
     */
    public ScrollViewSelectFeature(){
        selectedPosition = -1;
        scrollTask = new ScrollTask();
        savedOrientation = NewsFlash.getActivity().getRequestedOrientation();
        setLogTag("ListViewSelectFeature");
    }

    /**
     * Same setup as the no-argument constructor, after the superclass stores the activity,
     * placement name, delegate and debug flag.
     */
    public ScrollViewSelectFeature(Activity activity, String placementName, NewsFlashDelegate delegate, boolean debugEnabled) {
        super(activity, placementName, delegate, debugEnabled);
        savedOrientation = NewsFlash.getActivity().getRequestedOrientation();
        scrollTask = new ScrollTask();
        selectedPosition = -1;
        setLogTag("ListViewSelectFeature");
    }

    /**
     * Callers never pass position 0, which is the header row added by LoadTask; the click listener
     * skips it, ScrollTask bumps 0 to 1 and onPostExecute starts at 1, so position 1 is the first
     * ad.
     */
    public void selectItem(int position, ListView listView){

        AdItem currItem = (AdItem)(listView.getAdapter()).getItem(position);

        // Resource names join placementId, the orientation name and a suffix, e.g.
        // "scrollviewselectfeature_landscape_mainImg" with the placementId set by init.
        // getIdentifier returns 0 when no resource has that name.
        int nativeId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "native", "id", activity.getApplicationContext().getPackageName());
        int mainImgLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "mainImg", "id", activity.getApplicationContext().getPackageName());
        int actionBtnLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "actionBtn", "id", activity.getApplicationContext().getPackageName());
        int descriptionLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "description", "id", activity.getApplicationContext().getPackageName());
        NativeAd nativeAd = currItem.getNativeAd();

        // Each step runs only while the previous ones succeeded
        if (setImageFromFile(mainImgLayoutId, nativeAd.getMainImage(), nativeAd)
                && setButtonText(actionBtnLayoutId, nativeAd.getActionText(), nativeAd)
                && setAdjustableTextViewText(descriptionLayoutId, nativeAd.getDescription(), nativeAd)
                && setButtonClick(actionBtnLayoutId, nativeId, true, savedOrientation, nativeAd)) {
            // Makes the main image respond to taps the same way as the action button. It runs only
            // when all four steps above returned true.
            setButtonClick(mainImgLayoutId, nativeId, true, savedOrientation, nativeAd);
        }
    }

    /**
     * requestedAd is used only by the close button and the dismissal report. The ads shown in the
     * list always come from AdCache for placementName.
     */
    @Override
    public void setNativeAd(NativeAd requestedAd){

        // Stops at once, with no delegate call from this method, when hasShowErrors() is true.
        if(hasShowErrors()) return;

        ArrayList<NativeAd> nativeAds = null;
        // Any exception while reading the cache is reported as NETWORK_SHOW_FAILED with a reason
        // object and ends the call before any view or orientation change.
        try {
            nativeAds = AdCache.getInstance().getAdList(placementName).getAds();
        }
        catch(Exception e){
            NewsFlash.log(NewsFlash.LOG_E, logTag, "Error when trying to get ads from the NativeAdManager: " + e.getMessage());
            NewsFlash.log(NewsFlash.LOG_W, logTag, "Error in show. No native Ads Found");
            JSONObject showFailedReason = new JSONObject();
            try {
                showFailedReason.put("reason", "show Call No Native Ads Found in NativeAdManager");
            }
            catch (Exception jsonException) {
                NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in show. No native Ads Found");
            }
            delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);
            return;
        }

        if (nativeAds == null || nativeAds.size() == 0) {
            NewsFlash.log(NewsFlash.LOG_W, logTag, "Error in show. No native Ads Found");
            JSONObject showFailedReason = new JSONObject();
            try {
                showFailedReason.put("reason", "show Call No Native Ads Found");
            }
            catch (Exception jsonException) {
                NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in show. No native Ads Found");
            }
            delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);
            return;
        }

        // If only one native ad, show it with the feature view layout.
        if(nativeAds.size() == 1) {
            try {
                // FeatureViewLayout then handles the whole display, and this method returns
                // without touching orientation. The debug flag is passed as true, not this
                // instance's debugEnabled. Any exception here becomes NETWORK_SHOW_FAILED carrying
                // the first ad's id.
                FeatureViewLayout featureViewLayout = new FeatureViewLayout(activity, placementName, delegate, true);
                featureViewLayout.setNativeAd(nativeAds.get(0));
                return;
            }
            catch(Exception e){
                NewsFlash.log(NewsFlash.LOG_W, logTag, "Error calling FeatureView show");
                JSONObject showFailedReason = new JSONObject();
                try {
                    showFailedReason.put("reason", "FeatureView show failed");
                    if (nativeAds.get(0) != null) {
                        showFailedReason.put("id", String.valueOf(nativeAds.get(0).getId()));
                    }
                }
                catch (Exception jsonException) {
                    NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in show. FeatureView show failed");
                }
                delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);
                return;
            }
        }

        // The "native" name is looked up twice, as a layout to inflate and as the id of that
        // layout's root view. The id is used later to measure the overlay, reveal it and remove
        // it.
        int nativeLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "native", "layout", activity.getApplicationContext().getPackageName());
        int nativeId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "native", "id", activity.getApplicationContext().getPackageName());
        int closeBtnLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "closeBtn", "id", activity.getApplicationContext().getPackageName());
        int mainImgLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "mainImg", "id", activity.getApplicationContext().getPackageName());
        int actionBtnLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "actionBtn", "id", activity.getApplicationContext().getPackageName());
        int listViewLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "listView", "id", activity.getApplicationContext().getPackageName());
        int backdropLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "backdrop", "id", activity.getApplicationContext().getPackageName());
        int descriptionLayoutId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "description", "id", activity.getApplicationContext().getPackageName());

        // Orientation is read again just before locking, so every later restore returns the value
        // in effect before the lock.
        savedOrientation = activity.getRequestedOrientation();
        lockOrientation(activity);

        // The overlay is added to the decor view's root, above the activity's own content.
        final ViewGroup rootView = (ViewGroup)activity.getWindow().getDecorView().getRootView();

        // Inflate the main part of the NativeAd UI.
        final View inflatedView = inflateLayout(nativeLayoutId, rootView);
        // When inflation fails, only the orientation lock is undone; this path sends no delegate
        // callback.
        if (inflatedView == null) {
            activity.setRequestedOrientation(savedOrientation);
            return;
        }

        try {
            // The overlay is attached at alpha 0 and stays invisible until LoadTask's
            // onPostExecute has filled the list. runOnUiThread runs the block at once when already
            // on the UI thread and posts it otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    rootView.addView(inflatedView);
                    inflatedView.setAlpha(0f);
                }
            });
        }
        catch (Exception e) {
            // An exception here is reported as NETWORK_EXCEPTION, and the overlay and orientation
            // lock are undone before returning.
            NewsFlash.log(NewsFlash.LOG_E, logTag, "Show Native Ad Exception: " + e.getMessage());
            JSONObject showFailedReason = new JSONObject();
            try {
                showFailedReason.put("exception", e.getMessage());
                showFailedReason.put("layout", logTag);
            }
            catch (Exception jsonException) {
                NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in show");
            }
            delegate.onShowFailed("NETWORK_EXCEPTION", showFailedReason);

            if (inflatedView != null) {
                rootView.removeView(inflatedView);
            }

            // Restore any saved orientation.
            activity.setRequestedOrientation(savedOrientation);
            return;
        }

        // Fix the description's height at its current value
        final AdjustableTextView descriptionView = (AdjustableTextView) activity.findViewById(descriptionLayoutId);
        // This keeps the description area at one height while selectItem swaps in descriptions of
        // different lengths.
        descriptionView.setHeight(descriptionView.getHeight());

        if (!debugEnabled) {
            // Outside debug mode the backdrop is made fully transparent; in debug mode it keeps
            // the alpha from the layout.
            setViewAlpha(backdropLayoutId, 0f);
        }

        // If the close button cannot be styled, the overlay is removed and orientation restored
        // with no delegate callback, so nothing is shown.
        if (!setCloseButtonBackground(closeBtnLayoutId, null, true)) {

            if (inflatedView != null) {
                rootView.removeView(inflatedView);
            }

            // Restore any saved orientation.
            activity.setRequestedOrientation(savedOrientation);
            return;
        }

        NativeAd nativeAd = nativeAds.get(0);

        // setOnClickListener holds a single listener per view, so the listener set below replaces
        // any click listener that setCloseButton attached.
        setCloseButton(closeBtnLayoutId, nativeId, debugEnabled, savedOrientation, requestedAd);

        Button markupCloseButton = ((Button)activity.findViewById(closeBtnLayoutId));

        markupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel(true) interrupts the ScrollTask thread. That thread is usually inside
                // Thread.sleep, which then throws InterruptedException, ending the loop.
                scrollTask.cancel(true);

                // Removes the whole overlay by its root id, the same id used to reveal it.
                View viewToDispose = activity.findViewById(nativeId);
                ViewGroup parent = (ViewGroup)viewToDispose.getParent();
                parent.removeView(viewToDispose);

                // Restore any saved orientation.
                if (debugEnabled) {
                    NewsFlash.log(NewsFlash.LOG_V, logTag, "on click set orientation: " + savedOrientation);
                }
                activity.setRequestedOrientation(savedOrientation);

                // The dismissal reason carries requestedAd's id when one was given and is an empty
                // object otherwise.
                JSONObject dismissedReason = new JSONObject();
                try {
                    if (requestedAd != null) {
                        dismissedReason.put("id", String.valueOf(requestedAd.getId()));
                    }
                }
                catch (Exception jsonException) {
                    NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
                }
                delegate.onDismissed("NATIVEAD_DISMISS", dismissedReason);
            }
        });

        // Runs on the thread pool, so it does not wait behind other tasks on AsyncTask's serial
        // executor. Success is reported right away, before the list has loaded.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        delegate.onShowSucceeded("NETWORK_SHOW", null);

        return;
    }

    @Override
    public void init(){
        // This prefix begins every placement-specific resource name looked up in this class.
        placementId = "scrollviewselectfeature";
    }

    /**
     * Loads the list in three steps: onPreExecute shows a loading indicator, doInBackground fills
     * items, listView and adapter, and onPostExecute attaches the adapter and starts
     * auto-scrolling. These fields carry state from one step to the next.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<AdItem>> {

        private AdAdapter adapter;
        private ListView listView;
        private List<AdItem> items;
        private View loadingIndicator;

        @Override
        protected List<AdItem> doInBackground(Void... params) {

            // The list view id uses the same placementId and orientation naming as setNativeAd, so
            // the list found here is inside the overlay it inflated.
            int listViewId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "listView", "id", activity.getApplicationContext().getPackageName());

            ArrayList<NativeAd> nativeAds = null;
            try {
                // The cache is read a second time here. A failure reports onShowFailed even though
                // setNativeAd has already reported onShowSucceeded, and the null return leaves
                // listView unset, so onPostExecute ends in its catch and logs a warning.
                nativeAds = AdCache.getInstance().getAdList(placementName).getAds();
            }
            catch(Exception e){
                NewsFlash.log(NewsFlash.LOG_E, logTag, "Error when trying to get ads from the NativeAdManager: " + e.getMessage());
                NewsFlash.log(NewsFlash.LOG_W, logTag, "Error in show. No native Ads Found");
                JSONObject showFailedReason = new JSONObject();
                try {
                    showFailedReason.put("reason", "show Call No Native Ads Found in NativeAdManager");
                }
                catch (Exception jsonException) {
                    NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in show. No native Ads Found");
                }
                delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);
                return null;
            }

            // One AdItem per cached ad, in cache order. Because of the header row, ad i sits at
            // list position i + 1.
            items = new ArrayList<AdItem>();
            for(int i = 0; i < nativeAds.size(); i++){
                NativeAd nativeAd = nativeAds.get(i);

                AdItem item = new AdItem(nativeAd, activity);

                items.add(item);
            }

            listView = (ListView) activity.findViewById(listViewId);

            // create view
            int headerLayoutId = activity.getApplicationContext().getResources().getIdentifier("scrollview_headerlogo", "layout", activity.getApplicationContext().getPackageName());
            LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            try {
                final View headerView = inflater.inflate(headerLayoutId, null);

                final int nativeId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "native", "id", activity.getApplicationContext().getPackageName());

                final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();

                // Adding the header and resizing its image touch views, so this work is posted to
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.addHeaderView(headerView);

                        // configure view
                        int scrollViewHeight = rootView.findViewById(nativeId).getHeight();
                        int imageLayoutId = activity.getApplicationContext().getResources().getIdentifier("scrollview_headerlogo_image", "id", activity.getApplicationContext().getPackageName());
                        ImageView imageView = (ImageView) listView.findViewById(imageLayoutId);
                        listView.setClickable(false);
                        imageView.setClickable(false);
                        if (getOrientationName(activity).equals("landscape")) {
                            // The logo height is a fraction of the overlay's height, truncated to
                            // an int. For a 1000 px tall overlay it becomes 80 px in landscape and
                            // 55 px otherwise.
                            imageView.getLayoutParams().height = (int) (scrollViewHeight * 0.08);
                        } else {
                            imageView.getLayoutParams().height = (int) (scrollViewHeight * 0.055);
                        }

                    }
                });
            }
            catch(Exception e){
                // If the header cannot be inflated, background work ends without creating an
                // adapter or click listener, and onPostExecute's own catch logs the failure.
                return null;
            }

            // The adapter is created here but attached in onPostExecute, which runs on the UI
            // thread.
            adapter = new AdAdapter(activity, items);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Skips the header at position 0 and repeat taps on the row already chosen. A
                    // valid tap stops auto-scrolling for good before showing that ad.
                    if(position > 0 && position != selectedPosition){
                        selectedPosition = position;
                        view.setSelected(true);
                        scrollTask.cancel(true);
                        selectItem(position, listView);
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(List<AdItem> result) {
            try {

                // remove loading indicator
                if(loadingIndicator != null){
                    ViewGroup parent = (ViewGroup) loadingIndicator.getParent();
                    if (parent != null) {
                        parent.removeView(loadingIndicator);
                    }
                }
            }
            catch(Exception ex){
                NewsFlash.log(NewsFlash.LOG_D, logTag, "could not remove loadingIndicator in onPostExecute: " + ex.getMessage());
            }

            try {

                // set the listview adapter
                int scrollViewId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "native", "id", activity.getApplicationContext().getPackageName());

                listView.setAdapter(adapter);
                final View inflatedView = activity.findViewById(scrollViewId);
                if (inflatedView != null) {
                    // Reveal the ad view now that the list is filled.
                    inflatedView.setAlpha(1.0F);
                }

                // Checking row 1 gives ScrollTask a starting point, because it advances from
                // getCheckedItemPosition.
                listView.setItemChecked(1, true);
                selectItem(1, listView);

                // start auto scrolling list
                scrollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch(Exception ex){
                NewsFlash.log(NewsFlash.LOG_W, logTag, "problem in onPostExecute: " + ex.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                final int indicatorLayoutId = activity.getApplicationContext().getResources().getIdentifier("newsflashloadingindicator", "layout", activity.getApplicationContext().getPackageName());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                        if (rootView != null) {
                            // Show a loading indicator while the list is prepared.
                            loadingIndicator = activity.getLayoutInflater().inflate(indicatorLayoutId, rootView, false);
                            rootView.addView(loadingIndicator);
                        }
                    }
                });
            }
            catch(Exception ex){
                NewsFlash.log(NewsFlash.LOG_W, logTag, "problem in onPreExecute: " + ex.getMessage());
            }
        }
    }

    /**
     * Cycles the featured ad through the list every four seconds until it is cancelled or a UI
     * update fails.
     */
    private class ScrollTask extends AsyncTask<ScrollViewSelectFeature, Void, Void> {

        /**
         * Set by the UI-thread block below when an update throws; the loop checks it before each
         * new step.
         */
        private boolean stopRequested = false;

        @Override
        protected Void doInBackground(ScrollViewSelectFeature... params) {

            try {
                final int listViewId = activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + "listView", "id", activity.getApplicationContext().getPackageName());
                // The first advance happens four seconds after onPostExecute has shown row 1.
                Thread.sleep(4000);
                while (!this.isCancelled() && !stopRequested) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                ListView listView = ((ListView) activity.findViewById(listViewId));
                                // The count includes the header, so the next position wraps past
                                // the last ad to 0 and is then moved to 1. With a header and three
                                // ads the count is 4, so checked rows go 1, 2, 3, then (3 + 1) % 4
                                // = 0, which becomes 1.
                                int position = (listView.getCheckedItemPosition() + 1) % listView.getAdapter().getCount();
                                if (position == 0) position++;

                                listView.setItemChecked(position, true);
                                selectItem(position, listView);

                                // When the selection wraps back to the first ad, the list scrolls
                                // to position 0 so the header logo is visible again.
                                if (position == 1) {
                                    listView.smoothScrollToPosition(0);
                                }
                                else {
                                    listView.smoothScrollToPosition(position);
                                }
                            }
                            // Stop auto scrolling once the list can no longer be updated
                            catch (Exception ex) {
                                // An exception here, for example when the overlay has been removed
                                // and findViewById returns null, ends the loop at its next check.
                                stopRequested = true;
                            }
                        }
                    });

                    // Sleeping between steps is also where cancel(true) reaches this thread,
                    // through InterruptedException.
                    Thread.sleep(4000);
                }
            }
            catch (Exception ex) {

            }

            // Reached after cancellation, a stop request or any exception, which the empty catch
            // above ignores. Nothing reads the result.
            return null;
        }
    }
}
