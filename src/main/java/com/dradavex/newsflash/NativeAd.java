package com.dradavex.newsflash;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One native ad of a placement, with its images already cached as local files.
 */
public class NativeAd {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private final int id = nextId.getAndIncrement();
	private final String placement;
	private final String title;
	private final String description;
	private final String callToAction;
	private final String mainImage;
	private final String iconImage;
	private final String videoUrl;
	private final String extraData;
	private final HashMap<String, Object> extras;

	public NativeAd(String placement, String title, String description, String callToAction, String mainImage,
			String iconImage, String videoUrl, String extraData, HashMap<String, Object> extras) {
		this.placement = placement;
		this.title = title;
		this.description = description;
		this.callToAction = callToAction;
		this.mainImage = mainImage;
		this.iconImage = iconImage;
		this.videoUrl = videoUrl;
		this.extraData = extraData;
		this.extras = extras;
	}

	public int getId() { return id; }

	public String getTitle() { return title; }

	public String getDescription() { return description; }

	public String getButtonText() { return callToAction; }

	public String getActionText() { return callToAction; }

	/**
	 * @return the path of the cached main image, empty when the ad has none
	 */
	public String getMainImage() { return mainImage; }

	/**
	 * @return the path of the cached icon, empty when the ad has none
	 */
	public String getIconImage() { return iconImage; }

	public String getVideoUrl() { return videoUrl; }

	/**
	 * @return the advertiser data, which holds "click_url" and "report_params"
	 */
	public HashMap<String, Object> getExtras() { return extras; }

	public HashMap<String, Object> getUrls() { return extras; }

	/**
	 * @return the placement the ad belongs to, which the layouts report impressions under
	 */
	public String getImpressionData() { return placement; }

	JSONObject toJson() throws JSONException {
		return new JSONObject()
				.put("id", id)
				.put("title", title)
				.put("body", description)
				.put("call_to_action", callToAction)
				.put("image", mainImage)
				.put("icon", iconImage)
				.put("video_url", videoUrl)
				.put("extra_data", extraData)
				.put("advertiser_data", new JSONObject(extras));
	}
}
