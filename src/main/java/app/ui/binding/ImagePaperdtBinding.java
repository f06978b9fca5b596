/*
 * Holds typed references to the views of the image_paperdt layout. Either inflate overload builds
 * the view tree and passes its root to bind. bind looks up seven required child views by id and,
 * only if all are found, wraps them together with the LinearLayout root. getRoot returns that
 * root. The references are fixed when the object is built, and a layout lacking any required id
 * makes bind throw rather than return a partial binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasanix.zhizidoc.R;

public final class ImagePaperdtBinding implements ViewBinding {
  /**
   * The inflated layout's own root; bind casts it to LinearLayout, so a layout with a different
   * root class fails there with ClassCastException.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final TextView logText;

  /**
   * Bound from R.id.pribtn, whose capitalization differs from the field name, so search the layout
   * by the id.
   */
  @NonNull
  public final TextView priBtn;

  @NonNull
  public final TextView record;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView timeText2;

  /**
   * Stores the views exactly as given and checks none of them; the non-null guarantee comes only
   * from bind, which rejects any missing view before calling this.
   */
  public ImagePaperdtBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageView1,
      @NonNull ImageView imageView2, @NonNull TextView logText, @NonNull TextView priBtn,
      @NonNull TextView record, @NonNull TextView timeText, @NonNull TextView timeText2) {
    this.rootView = rootView;
    this.imageView1 = imageView1;
    this.imageView2 = imageView2;
    this.logText = logText;
    this.priBtn = priBtn;
    this.record = record;
    this.timeText = timeText;
    this.timeText2 = timeText2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImagePaperdtBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImagePaperdtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but false keeps the returned view as the layout's own root (with true,
    // LayoutInflater returns the parent instead) while still letting the parent supply layout
    // parameters; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.image_paperdt, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePaperdtBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Lookups run in field order and the first null breaks out, so only one view is ever reported:
    // if both log_text and record are absent, the error names log_text and record is never
    // searched.
    missingId: {
      id = R.id.image_view_1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.image_view_2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.log_text;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.pribtn;
      TextView priBtn = ViewBindings.findChildViewById(rootView, id);
      if (priBtn == null) {
        break missingId;
      }

      id = R.id.record;
      TextView record = ViewBindings.findChildViewById(rootView, id);
      if (record == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.timeText2;
      TextView timeText2 = ViewBindings.findChildViewById(rootView, id);
      if (timeText2 == null) {
        break missingId;
      }

      return new ImagePaperdtBinding((LinearLayout) rootView, imageView1, imageView2, logText,
          priBtn, record, timeText, timeText2);
    }
    // getResourceName turns the numeric id into its full resource name, so the message can be
    // matched against the layout file.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
