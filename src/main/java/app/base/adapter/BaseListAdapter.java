/*
 * Keeps adapter rows in a List and calls notifyDataSetChanged after each change made through
 * addItem, add or clearItems, so views attached to this adapter, and notifyTarget when it is set,
 * redraw. Subclasses supply the row views, while getItem and getCount read the same list.
 */
package app.base.adapter;

import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import com.nhaarman.listviewanimations.util.Insertable;

/**
 * A base abstract adapter for an AdapterView that is backed by a {@link List}.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements Insertable<T> {
    private final
    @NonNull
    List<T> items;
    // Another adapter that is notified together with this one, if set
    private
    @Nullable
    BaseAdapter notifyTarget;

    protected BaseListAdapter() {
        this(null);
    }

    /**
     * A non-null list is stored itself rather than copied, so the caller and the adapter share it;
     * changes made directly on it are not announced until notifyDataSetChanged is called.
     */
    protected BaseListAdapter(@Nullable List<T> list) {
        if (list != null) {
            this.items = list;
        } else {
            this.items = new ArrayList<>();
        }
    }

    public boolean addItem(@NonNull T item) {
        boolean result = items.add(item);
        notifyDataSetChanged();
        return result;
    }

    @Override
    public void add(int position, @NonNull T t) {
        items.add(position, t);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    @NonNull
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when something is inserted before it.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (this.notifyTarget != null) {
            this.notifyTarget.notifyDataSetChanged();
        }
    }
}
