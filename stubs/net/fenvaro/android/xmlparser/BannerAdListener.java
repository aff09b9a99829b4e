// Stand-in for the maker's ads library, which no registry serves.
package net.fenvaro.android.xmlparser;

public class BannerAdListener {

    public void onAdLoaded() {
    }
}
