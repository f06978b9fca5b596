/*
 * Holds typed references to the views of the activity_batch_share layout. inflate builds the
 * layout and hands its root to bind, which looks up each required child by id and fails on the
 * first one missing. The constructor only stores what bind found, and getRoot returns the root
 * LinearLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasanix.zhizidoc.R;

/**
 * Binding for the activity_batch_share layout: a progress block with a bar, the count and the
 * percent.
 */
public final class ActivityBatchShareBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView countText;

  @NonNull
  public final TextView percentText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressLayout;

  public ActivityBatchShareBinding(@NonNull LinearLayout rootView, @NonNull TextView countText,
      @NonNull TextView percentText, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressLayout) {
    this.rootView = rootView;
    this.countText = countText;
    this.percentText = percentText;
    this.progressBar = progressBar;
    this.progressLayout = progressLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBatchShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBatchShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false, so the parent only supplies layout params; the view is added by
    // hand below when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_batch_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBatchShareBinding bind(@NonNull View rootView) {
    // id keeps the last id tried, so that leaving the labelled block early lets the error name the
    // exact view that was missing.
    int id;
    // Each null lookup breaks out of this block, so reaching the return means all four views
    // exist; the order is count, percent, bar, layout, and with two missing only the first is
    // reported.
    missingId: {
      id = R.id.count_text;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.percent_text;
      TextView percentText = ViewBindings.findChildViewById(rootView, id);
      if (percentText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      // The root itself is cast to LinearLayout, so bind needs a root of that type; any other type
      // throws ClassCastException.
      return new ActivityBatchShareBinding((LinearLayout) rootView, countText, percentText,
          progressBar, progressLayout);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
