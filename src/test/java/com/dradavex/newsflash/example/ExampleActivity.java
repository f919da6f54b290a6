package com.dradavex.newsflash.example;

import android.app.Activity;
import android.os.Bundle;

import com.dradavex.newsflash.LoggingDelegate;
import com.dradavex.newsflash.NewsFlash;

/**
 * The host's part: start NewsFlash, load a placement and show it as a list once its images are in.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewsFlash.init(this);
		NewsFlash.setDelegate(new LoggingDelegate() {
			@Override
			public void onImageDataDownloadComplete(String placement) {
				super.onImageDataDownloadComplete(placement);
				NewsFlash.showNativeAdList(placement);
			}
		});
		NewsFlash.setDataConsent(true);
		NewsFlash.requestJsonData("news_list", "load_images=true");
	}
}
