// Stand-in for the Google Mobile Ads SDK's AdView (com.google.android.gms:play-services-ads): serves a blank ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty view for layouts (ad attributes are ignored). Every load serves a blank ad: the view stays empty.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;

    /**
     * Ad attributes are ignored here, so the ad size and unit set in a layout have no effect.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            // This fires at once inside loadAd, whereas the real SDK reports a load later,
            // asynchronously.
            adListener.onAdLoaded();
        }
    }
}
