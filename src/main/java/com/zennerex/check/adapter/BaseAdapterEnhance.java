package com.zennerex.check.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennerex.check.ui.view.swipemenulistview.BaseSwipListAdapter;

import java.util.List;

/**
 * List adapter over one row layout: each row is inflated once from layoutId, its views are cached
 * in a ViewHolder, and subclasses fill them in bindData. Every row swipes in a SwipeMenuListView.
 */
public abstract class BaseAdapterEnhance<T> extends BaseSwipListAdapter {

    private Context context;
    private List<T> data;
    private int layoutId;

    public BaseAdapterEnhance(Context context, int layoutId, List<T> data) {
        this.context = context;
        this.layoutId = layoutId;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindData(position, holder, getItem(position));
        return convertView;
    }

    /**
     * Fills one row's views with the item at position.
     */
    public abstract void bindData(int position, ViewHolder holder, T data);

    /**
     * Holds a row view and caches the child views looked up by id.
     */
    public static class ViewHolder {
        private final View convertView;
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View convertView) {
            this.convertView = convertView;
        }

        public View getView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = convertView.findViewById(viewId);
                views.put(viewId, view);
            }
            return view;
        }
    }
}
