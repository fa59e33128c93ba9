package com.lordenor.lib.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter whose group header rows stay pinned: isPinnedPosition tells which rows are
 * headers.
 */
public abstract class PinnedHeaderAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public abstract boolean isPinnedPosition(int position);
}
