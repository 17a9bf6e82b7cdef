// Stand-in for the first-run tip prompt library (obfuscated names kept as the app calls them),
// which is not served: a small clickable box with a title and a text, shown over the
// activity's content just above the target view.
package com.c.a;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class a_2 {

    public interface c_2 {
        /** The user tapped the prompt. */
        void a(a_2 prompt);

        /** The prompt was hidden. */
        void b(a_2 prompt);
    }

    /** Builder. */
    public static class a_3 {
        private final Activity activity;
        private final View target;
        private String title;
        private String text;
        private c_2 listener;

        public a_3(Activity activity, View target) {
            this.activity = activity;
            this.target = target;
        }

        public a_3 a(String title) {
            this.title = title;
            return this;
        }

        public a_3 b(String text) {
            this.text = text;
            return this;
        }

        public a_3 a(c_2 listener) {
            this.listener = listener;
            return this;
        }

        public a_2 a() {
            return new a_2(activity, target, title, text, listener);
        }
    }

    private final Activity activity;
    private final View target;
    private final String title;
    private final String text;
    private final c_2 listener;
    private LinearLayout promptView;

    private a_2(Activity activity, View target, String title, String text, c_2 listener) {
        this.activity = activity;
        this.target = target;
        this.title = title;
        this.text = text;
        this.listener = listener;
    }

    /** Shows the prompt. */
    public void b() {
        if (promptView != null) {
            return;
        }
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xCC222222);
        box.setPadding(padding, padding, padding, padding);
        box.setClickable(true);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(titleView);

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        box.addView(textView);

        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.a(a_2.this);
                }
            }
        });

        // Place the box just above the target (right edges aligned), inside the content view.
        int[] contentPos = new int[2];
        int[] targetPos = new int[2];
        content.getLocationOnScreen(contentPos);
        target.getLocationOnScreen(targetPos);
        int targetX = targetPos[0] - contentPos[0];
        int targetY = targetPos[1] - contentPos[1];
        int maxWidth = content.getWidth() > 0 ? content.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        box.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = Math.max(0, Math.min(targetX + target.getWidth() - box.getMeasuredWidth(),
                maxWidth - box.getMeasuredWidth()));
        params.topMargin = Math.max(0, targetY - box.getMeasuredHeight());
        content.addView(box, params);
        promptView = box;
    }

    /** Hides the prompt. */
    public void c() {
        if (promptView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) promptView.getParent();
        if (parent != null) {
            parent.removeView(promptView);
        }
        promptView = null;
        if (listener != null) {
            listener.b(this);
        }
    }
}
