/*
 * Keeps the adapter's own item list and tells RecyclerView about each change: replacing and
 * clearing redraw everything, while appending reports only the new range. Subclasses read
 * getItems() when binding. That list is live, so changing it directly skips these notifications.
 */
package com.midero.homeschool.base;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items; subclasses create and bind the holders. Attached
 * BaseViewHolders get onItemViewAttached.
 */
public abstract class AbstractItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }

    /** Replaces the items. */
    public void setItems(List<T> list) {
        // Clearing comes first, so a null list leaves the adapter empty.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Appends the items. */
    public void addAll(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The old size is the first new position: with 3 items and 2 appended, positions 3 and 4
        // are reported as inserted.
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Holders of other types get no callback.
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder<?>) holder).onItemViewAttached(holder.itemView);
        }
    }
}
