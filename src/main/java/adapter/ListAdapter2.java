package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a list of items: subclasses make each row's view in createItemView.
 */
public abstract class ListAdapter2<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<T> items;

    public ListAdapter2(Context context, List<T> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public abstract View createItemView(int position);

    public LayoutInflater getInflater() {
        return inflater;
    }

    public Object getDataItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getDataItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position);
    }
}
