// Stand-in for the ad SDK's banner view, which no registry serves: a plain grey strip.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFF9E9E9E);
    }

    /**
     * Empty here, unlike the SDK's, which destroys the ad.
     */
    public void destroy() {
    }
}
