package com.dradavex.newsflash.layouts.layoutcomponents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dradavex.newsflash.NativeAd;

/**
 * One row of the ad list. It is built off the UI thread, so the icon is decoded here.
 */
public class AdItem {

    private final NativeAd nativeAd;
    private final Bitmap icon;

    public AdItem(NativeAd nativeAd, Activity activity) {
        this.nativeAd = nativeAd;
        this.icon = nativeAd.getIconImage().isEmpty() ? null : BitmapFactory.decodeFile(nativeAd.getIconImage());
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    Bitmap getIcon() {
        return icon;
    }
}
