package com.dradavex.newsflash;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Base of the layouts that show native ads over the activity's window. Each subclass names its
 * resources in init() through placementId; every layout and view is looked up as
 * "<placementId>_<portrait|landscape>_<part>".
 */
public abstract class NativeAdDisplayer {
	protected Activity activity;
	protected String placementName;
	protected String placementId;
	protected NewsFlashDelegate delegate;
	protected boolean debugEnabled;
	protected String logTag = "NativeAdDisplayer";

	public NativeAdDisplayer(Activity activity, String placementName, NewsFlashDelegate delegate, boolean debugEnabled) {
		this.activity = activity;
		this.placementName = placementName;
		this.delegate = delegate;
		this.debugEnabled = debugEnabled;
		init();
	}

	/**
	 * Takes the activity, placement and delegate that NewsFlash holds.
	 */
	public NativeAdDisplayer() {
		this(NewsFlash.getActivity(), NewsFlash.getPlacement(), NewsFlash.getDelegate(), true);
	}

	public abstract void setNativeAd(NativeAd nativeAd);

	public abstract void init();

	public void setLogTag(String tag) {
		logTag = tag;
	}

	/**
	 * @return true when the ad can neither be shown nor reported: no activity or no delegate
	 */
	public boolean hasShowErrors() {
		if( activity == null || delegate == null ) {
			NewsFlash.log(NewsFlash.LOG_E, logTag, "Unable to show: " + (activity == null ? "activity" : "delegate") + " is null");
			return true;
		}
		return false;
	}

	public String getOrientationName(Activity activity) {
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return landscape ? "landscape" : "portrait";
	}

	/**
	 * Keeps the activity in its current orientation while an ad is shown.
	 */
	public void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(getOrientationName(activity).equals("landscape")
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * @return the inflated layout, or null when there is no such layout
	 */
	public View inflateLayout(int layoutId, ViewGroup root) {
		try {
			return activity.getLayoutInflater().inflate(layoutId, root, false);
		} catch (Exception e) {
			NewsFlash.log(NewsFlash.LOG_E, logTag, "Unable to inflate layout " + layoutId + ": " + e.getMessage());
			return null;
		}
	}

	public void setViewAlpha(int viewId, float alpha) {
		View view = activity.findViewById(viewId);
		if( view != null ) {
			view.setAlpha(alpha);
		}
	}

	public boolean setCloseButtonBackground(int buttonId, Drawable background, boolean visible) {
		View button = findView(buttonId);
		if( button == null ) {
			return false;
		}
		if( background != null ) {
			button.setBackground(background);
		}
		button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		return true;
	}

	/**
	 * Shows the cached image file; an ad without that image keeps NewsFlash's placeholder.
	 */
	public boolean setImageFromFile(int imageId, String path, NativeAd nativeAd) {
		ImageView imageView = (ImageView) findView(imageId);
		if( imageView == null ) {
			return false;
		}
		if( path == null || path.isEmpty() ) {
			imageView.setImageDrawable(NewsFlash.getPlaceholder());
		} else {
			imageView.setImageBitmap(BitmapFactory.decodeFile(path));
		}
		return true;
	}

	public boolean setTextViewText(int textViewId, String text, NativeAd nativeAd) {
		TextView textView = (TextView) findView(textViewId);
		if( textView == null ) {
			return false;
		}
		textView.setText(text);
		return true;
	}

	public boolean setButtonText(int buttonId, String text, NativeAd nativeAd) {
		return setTextViewText(buttonId, text, nativeAd);
	}

	public boolean setAdjustableTextViewText(int textViewId, String text, NativeAd nativeAd) {
		return setTextViewText(textViewId, text, nativeAd);
	}

	/**
	 * A tap removes the root view, restores the orientation and tells the delegate the ad was
	 * dismissed; in debug mode it also logs the orientation.
	 */
	public void setCloseButton(int buttonId, final int rootViewId, final boolean debug, final int orientation, final NativeAd nativeAd) {
		View button = findView(buttonId);
		if( button != null ) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if( debug ) {
						NewsFlash.log(NewsFlash.LOG_V, logTag, "on click set orientation: " + orientation);
					}
					close(rootViewId, orientation, nativeAd);
				}
			});
		}
	}

	/**
	 * A tap reports the click and, with the flag set, closes the ad as the close button does.
	 * @return false when the view is missing
	 */
	public boolean setButtonClick(int buttonId, final int rootViewId, final boolean close, final int orientation, final NativeAd nativeAd) {
		View button = findView(buttonId);
		if( button == null ) {
			return false;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NewsFlash.reportNativeAdClick(nativeAd.getId(), nativeAd.getImpressionData());
				if( close ) {
					close(rootViewId, orientation, nativeAd);
				}
			}
		});
		return true;
	}

	private void close(int rootViewId, int orientation, NativeAd nativeAd) {
		View viewToDispose = activity.findViewById(rootViewId);
		if( viewToDispose != null ) {
			((ViewGroup) viewToDispose.getParent()).removeView(viewToDispose);
		}
		activity.setRequestedOrientation(orientation);
		JSONObject dismissedReason = new JSONObject();
		try {
			if( nativeAd != null ) {
				dismissedReason.put("id", String.valueOf(nativeAd.getId()));
			}
		} catch (Exception e) {
			NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding dismissed reason");
		}
		delegate.onDismissed("NATIVEAD_DISMISS", dismissedReason);
	}

	private View findView(int viewId) {
		View view = activity.findViewById(viewId);
		if( view == null ) {
			NewsFlash.log(NewsFlash.LOG_E, logTag, "View " + viewId + " not found");
		}
		return view;
	}
}
