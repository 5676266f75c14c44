// Stand-in: TSnackbar (com.androidadvance:topsnackbar), a snackbar shown at the top of the screen,
// not served on Maven Central. Only the members the app calls: a bar at the top of the activity's
// content holding a TextView with id snackbar_text, removed again after a while.
package com.androidadvance.topsnackbar;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;

public class TSnackbar {

    private static final int LENGTH_SHORT = -1;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView textView;
    private final int duration;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new LinearLayout(parent.getContext());
        int padding = dp(16);
        view.setPadding(padding, padding, padding, padding);
        textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(text);
        view.addView(textView);
    }

    /** The bar goes on the activity's content view, found from the given view upwards. */
    public static TSnackbar make(View view, int resId, int duration) {
        ViewGroup parent = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        while (parent.getId() != android.R.id.content && parent.getParent() instanceof ViewGroup) {
            parent = (ViewGroup) parent.getParent();
        }
        return new TSnackbar(parent, view.getResources().getText(resId), duration);
    }

    public TSnackbar setIconLeft(int drawableRes, float sizeDp) {
        Drawable drawable = view.getResources().getDrawable(drawableRes);
        drawable.setBounds(0, 0, dp(sizeDp), dp(sizeDp));
        textView.setCompoundDrawables(drawable, null, null, null);
        return this;
    }

    public TSnackbar setIconPadding(int padding) {
        textView.setCompoundDrawablePadding(padding);
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
            }
        }, duration == LENGTH_SHORT ? 1500 : 2750);
    }

    private int dp(float value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }
}
