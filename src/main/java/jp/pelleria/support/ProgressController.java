package jp.pelleria.support;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The progress indicator shown over the content while a page loads.
 */
public class ProgressController {

    private final ProgressBar progressBar;

    public ProgressController(Activity activity) {
        progressBar = new ProgressBar(activity);
        progressBar.setVisibility(View.GONE);

        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public void show() {
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        progressBar.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return progressBar.getVisibility() == View.VISIBLE;
    }
}
