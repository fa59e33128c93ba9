package com.bririrex.app.ui.widget.gridview.StickyGrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid that puts a full-width header row before each section of a StickyHeaderAdapter and keeps
 * the header of the section at the top pinned while it scrolls.
 */
public class StickyGridHeadersGridView extends GridView {
    private SectionAdapter sections;
    private View pinnedHeader;
    private long pinnedId = Long.MIN_VALUE;
    /** Set from the layout during the constructor, so it has no initializer. */
    private int requestedColumns;

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (sections != null) {
            sections.detach();
        }
        sections = adapter instanceof StickyHeaderAdapter ? new SectionAdapter((StickyHeaderAdapter) adapter) : null;
        super.setAdapter(sections != null ? sections : adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        if (sections != null) {
            sections.attach();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sections != null) {
            sections.detach();
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    private int columns() {
        return requestedColumns > 0 ? requestedColumns : Math.max(1, getNumColumns());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (sections == null || getChildCount() == 0) {
            return;
        }
        int first = sections.itemAt(getFirstVisiblePosition());
        if (first < 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        long id = sections.inner.getHeaderId(first);
        if (pinnedHeader == null || id != pinnedId) {
            pinnedHeader = sections.inner.getHeaderView(first, pinnedHeader, this);
            pinnedId = id;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedHeader.layout(0, 0, width, pinnedHeader.getMeasuredHeight());
        // The next section's header pushes the pinned one up as it arrives.
        int top = 0;
        for (int i = 0; i < getChildCount(); i++) {
            int pos = getFirstVisiblePosition() + i;
            if (sections.isHeader(pos) && getChildAt(i).getTop() > 0) {
                top = Math.min(0, getChildAt(i).getTop() - pinnedHeader.getMeasuredHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + top);
        pinnedHeader.draw(canvas);
        canvas.restore();
    }

    /** A header cell: as wide as the grid, so it covers its row. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = StickyGridHeadersGridView.this.getWidth() - getPaddingLeft() - getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell as high as the first cell of its row: the grid takes the height of a row from
     * its last cell.
     */
    private static class FillerCell extends View {
        View leader;

        FillerCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = leader != null ? leader.getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /** Grid cells: a header and its fillers before each section, fillers after its last row. */
    private class SectionAdapter extends BaseAdapter {
        private static final int HEADER = -1;
        private static final int FILLER = -2;
        final StickyHeaderAdapter inner;
        /** For each grid cell: its kind (0 an item, HEADER or FILLER) and its inner position. */
        private final List<int[]> cells = new ArrayList<>();
        /** The view last given for the first cell of each row. */
        private final SparseArray<View> leaders = new SparseArray<>();
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                build();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                build();
                notifyDataSetInvalidated();
            }
        };
        private boolean registered;

        SectionAdapter(StickyHeaderAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(observer);
            registered = true;
            build();
        }

        void attach() {
            if (!registered) {
                inner.registerDataSetObserver(observer);
                registered = true;
                build();
                notifyDataSetChanged();
            }
        }

        void detach() {
            if (registered) {
                inner.unregisterDataSetObserver(observer);
                registered = false;
            }
        }

        private void build() {
            cells.clear();
            leaders.clear();
            int cols = columns();
            int inRow = 0;
            for (int i = 0; i < inner.getCount(); i++) {
                if (i == 0 || inner.getHeaderId(i) != inner.getHeaderId(i - 1)) {
                    for (; inRow != 0 && inRow < cols; inRow++) {
                        cells.add(new int[]{FILLER, i});
                    }
                    cells.add(new int[]{HEADER, i});
                    for (int c = 1; c < cols; c++) {
                        cells.add(new int[]{FILLER, i});
                    }
                    inRow = 0;
                }
                cells.add(new int[]{0, i});
                inRow = (inRow + 1) % cols;
            }
        }

        boolean isHeader(int position) {
            return position >= 0 && position < cells.size() && cells.get(position)[0] == HEADER;
        }

        /** The inner position a cell belongs to, -1 past the end. */
        int itemAt(int position) {
            return position >= 0 && position < cells.size() ? cells.get(position)[1] : -1;
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            int[] cell = cells.get(position);
            return cell[0] == 0 ? inner.getItem(cell[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            int[] cell = cells.get(position);
            return cell[0] == 0 ? inner.getItemId(cell[1]) : -1;
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int[] cell = cells.get(position);
            if (cell[0] == HEADER) {
                return inner.getViewTypeCount();
            }
            if (cell[0] == FILLER) {
                return inner.getViewTypeCount() + 1;
            }
            return inner.getItemViewType(cell[1]);
        }

        @Override
        public boolean isEnabled(int position) {
            return cells.get(position)[0] == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] cell = cells.get(position);
            View view;
            if (cell[0] == HEADER) {
                HeaderCell holder = convertView instanceof HeaderCell ? (HeaderCell) convertView : new HeaderCell(getContext());
                View old = holder.getChildCount() > 0 ? holder.getChildAt(0) : null;
                View header = inner.getHeaderView(cell[1], old, holder);
                if (header != old) {
                    holder.removeAllViews();
                    holder.addView(header);
                }
                view = holder;
            } else if (cell[0] == FILLER) {
                FillerCell filler = convertView instanceof FillerCell ? (FillerCell) convertView : new FillerCell(getContext());
                filler.leader = leaders.get(position - position % columns());
                view = filler;
            } else {
                view = inner.getView(cell[1], convertView, parent);
            }
            if (position % columns() == 0) {
                leaders.put(position, view);
            }
            return view;
        }
    }
}
