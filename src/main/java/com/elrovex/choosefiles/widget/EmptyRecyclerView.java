/*
 * Keeps an empty view and this list in opposite visibility, depending on whether the adapter has
 * any rows. setAdapter moves one shared observer from the old adapter to the new one. Every data
 * change that observer hears, and every call to setAdapter or setmEmptyView, runs checkIfEmpty.
 * Nothing toggles until both an empty view and an adapter are set, so those two calls can come in
 * either order.
 */
package com.elrovex.choosefiles.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that shows its empty view instead of itself while the adapter has no rows. */
public class EmptyRecyclerView extends RecyclerView {
    private View mEmptyView;

    /**
     * A single observer instance serves every adapter, so it can be unregistered from the old one
     * before it is registered on the new one; only full changes, insertions and removals trigger a
     * recheck.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(@NonNull Context context) {
        super(context);
    }

    public EmptyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Rechecks at once because the new adapter may already hold rows, or none; a null adapter
        // leaves visibility as it was.
        checkIfEmpty();
    }

    public void setmEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        // If either one is missing, nothing changes. Example: an adapter with 0 rows sets the list
        // GONE and shows the empty view; 3 rows do the reverse.
        if (mEmptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
