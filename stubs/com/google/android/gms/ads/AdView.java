// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a banner that, once loaded,
// shows as a plain grey strip, as there is no ad server.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Empty here, whereas the SDK's AdView pauses its ad processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
