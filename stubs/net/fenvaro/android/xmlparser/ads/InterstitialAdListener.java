// Stand-in for the maker's ads library, which no registry serves.
package net.fenvaro.android.xmlparser.ads;

public interface InterstitialAdListener {
    void onInterstitialAdClosed();
}
