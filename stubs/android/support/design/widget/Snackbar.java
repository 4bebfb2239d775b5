// Stand-in for the support library's Snackbar (com.android.support:design), which no registry here
// serves: a bar with a text view (id "snackbar_text" from the app's resources) and an action button,
// added to the bottom of the given view's layout by show() and removed by dismiss(). One bar is shown
// on a screen at a time, dark with light text so it reads over any screen.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final int duration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        bar = new LinearLayout(context);
        bar.setTag(Snackbar.class);
        float dp = context.getResources().getDisplayMetrics().density;
        bar.setBackgroundColor(0xFF323232);
        bar.setElevation(6 * dp);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding((int) (16 * dp), (int) (8 * dp), (int) (8 * dp), (int) (8 * dp));
        TextView textView = new TextView(context);
        textView.setId(context.getResources().getIdentifier("snackbar_text", "id", context.getPackageName()));
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        bar.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** Like the real one, the bar goes to the bottom of the window's content frame holding the view. */
    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = (ViewGroup) (view instanceof ViewGroup ? view : view.getParent());
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getId() == android.R.id.content) parent = (ViewGroup) v;
        return new Snackbar(parent, text, duration);
    }

    public View getView() {
        return bar;
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        Button button = new Button(parent.getContext());
        button.setText(text);
        button.setTextColor(0xFF80C0FF);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener throws here when the button is clicked. The real one shows no
                // action button then.
                listener.onClick(v);
                dismiss();
            }
        });
        bar.addView(button);
        return this;
    }

    /** Like the real one, a call from another thread shows the bar on the main thread. */
    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            parent.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
            return;
        }
        // Like the real one, a new bar replaces the one shown before it.
        View last = parent.findViewWithTag(Snackbar.class);
        if (last != null)
            parent.removeView(last);
        if (parent instanceof FrameLayout)
            parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        else
            parent.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        // Any duration but LENGTH_INDEFINITE hides the bar after 1500 ms here. The real one also
        // honours LENGTH_LONG and custom times in milliseconds.
        if (duration != LENGTH_INDEFINITE)
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 1500);
    }

    public void dismiss() {
        if (bar.getParent() != null) ((ViewGroup) bar.getParent()).removeView(bar);
    }
}
