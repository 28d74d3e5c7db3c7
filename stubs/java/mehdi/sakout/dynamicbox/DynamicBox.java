// Stand-in for the unserved DynamicBox library: wraps a view and swaps it with loading, exception or custom overlays.
package mehdi.sakout.dynamicbox;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a bare spinner and a two-line text overlay in code and stacks them with the target in one
 * FrameLayout, whereas the library inflates its own overlay layouts; here the click listener fires
 * for a tap anywhere on the exception overlay, not on a retry button as in the library.
 */
public class DynamicBox {

    private final View target;
    private final FrameLayout container;
    private final ProgressBar loadingView;
    private final LinearLayout exceptionView;
    private final TextView titleView;
    private final TextView messageView;
    private final Map<String, View> customViews = new HashMap<>();
    private View.OnClickListener clickListener;

    public DynamicBox(Context context, View target) {
        this.target = target;
        container = new FrameLayout(context);
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            // The container takes the target's place and layout params; the target moves inside it.
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(container, index, params);
        }
        container.addView(target, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        loadingView = new ProgressBar(context);
        loadingView.setIndeterminate(true);
        container.addView(loadingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        exceptionView = new LinearLayout(context);
        exceptionView.setOrientation(LinearLayout.VERTICAL);
        exceptionView.setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText("Something went wrong");
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText("Please try again.");
        exceptionView.addView(titleView);
        exceptionView.addView(messageView);
        exceptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
        container.addView(exceptionView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingView.setVisibility(View.GONE);
        exceptionView.setVisibility(View.GONE);
    }

    public void addCustomView(View view, String tag) {
        customViews.put(tag, view);
        view.setVisibility(View.GONE);
        container.addView(view);
    }

    public void showCustomView(String tag) {
        show(customViews.get(tag));
    }

    public void showLoadingLayout() {
        show(loadingView);
    }

    public void showExceptionLayout() {
        show(exceptionView);
    }

    /** Hides every overlay and shows the wrapped view again. */
    public void hideAll() {
        show(target);
    }

    public void setOtherExceptionTitle(String title) {
        titleView.setText(title);
    }

    public void setOtherExceptionMessage(String message) {
        messageView.setText(message);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /** Makes exactly one child of the container visible (none if the view is unknown). */
    private void show(View visible) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            child.setVisibility(child == visible ? View.VISIBLE : View.GONE);
        }
    }
}
