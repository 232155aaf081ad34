// Stand-in for Google Mobile Ads' AdView (no ad service here): a plain banner that shows a word.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
    }

    public void resume() {}
    public void pause() {}
    public void destroy() {}
}
