/*
 * Wraps the file_preview layout's root FrameLayout and looks up no children, so bind never fails
 * for a missing view. inflate builds the layout with no parent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.drasanix.zhizidoc.R;

/** Binding for the file_preview layout: its root only, since no view in it is looked up. */
public final class FilePreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Private, so instances come only from inflate or bind.
   */
  private FilePreviewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.file_preview, null, false));
  }

  @NonNull
  public static FilePreviewBinding bind(@NonNull View rootView) {
    // Only the cast is checked; a root that is not a FrameLayout throws ClassCastException.
    return new FilePreviewBinding((FrameLayout) rootView);
  }
}
