package com.amazon.awsie.snowballinspector.customerapp.mainView;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 *
 * Description here: strip out underline of the link in AWS support info
 *
 */
@SuppressWarnings("WeakerAccess")
public class URLSpanNoUnderline extends URLSpan {
    public URLSpanNoUnderline(String url) {
        super(url);



    }

    @Override

    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Runs after super, which applies the URLSpan link styling, so the underline it sets is
        // turned off while the link colour stays.
        ds.setUnderlineText(false);

    }

}
