// Stand-in for the maker's ads library, which no registry serves: its banner is a plain AdView
// that loads at once, and it has no interstitial.
package net.fenvaro.android.xmlparser.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import net.fenvaro.android.xmlparser.BannerAdListener;

public class AdsManager {

    private static final AdsManager instance = new AdsManager();

    public static AdsManager getInstance() {
        return instance;
    }

    public static AdView loadBanner(Activity activity, LinearLayout container, BannerAdListener listener) {
        AdView adView = new AdView(activity);
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        container.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        listener.onAdLoaded();
        return adView;
    }

    public boolean isInterstitialLoaded() {
        return false;
    }

    public void loadInterstitial(Context context, int count, boolean show) {
    }

    /**
     * Returns false: no ad was shown, so the listener is not called.
     */
    public boolean showInterstitial(InterstitialAdListener listener) {
        return false;
    }
}
