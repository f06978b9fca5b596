/*
 * Wraps each page's view in a FrameLayout with a centred ProgressBar above it, so pages get a
 * loading overlay their layouts don't contain. onCreateView is final, so subclasses supply their
 * content through createView. initData runs from onViewStateRestored, after restored view state is
 * applied, so values set there are not overwritten. It runs again each time the view is recreated,
 * as when the pager rebuilds a page that went off screen.
 */
package base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The chooser's pages: createView gives the page's view, which is shown under a loading
 * indicator (showLoading/hideLoading). initData runs once the subclass's onViewCreated has
 * returned, so it can use the views and fields set there.
 */
public abstract class BaseFragment extends Fragment {
    private ProgressBar loading;

    public abstract View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    public abstract void initData(@Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // The view must come back unattached, since addView throws for a view that already has a
        // parent; root is passed so its layout params are made for a FrameLayout.
        root.addView(createView(inflater, root, savedInstanceState));
        loading = new ProgressBar(inflater.getContext());
        loading.setVisibility(View.GONE);
        // Added last so it draws above the content.
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        initData(savedInstanceState);
    }

    /** Select-all on the picker (MainActivity's ib_selected_all): a page that lists files takes it. */
    public void selectAll(boolean all) {
    }

    public void showLoading() {
        // Null before the first view exists, and then the call does nothing.
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }
}
