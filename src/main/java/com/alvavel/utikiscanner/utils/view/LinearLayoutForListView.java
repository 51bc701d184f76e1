/*
 * Lays out every row of a BaseAdapter as a direct child of a LinearLayout, with no scrolling or
 * view recycling. setAdapter stores the adapter and builds the children at once. setItemClick must
 * run before setAdapter or bindLinearLayout for rows to get the listener.
 */
package com.alvavel.utikiscanner.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class LinearLayoutForListView<T extends BaseAdapter> extends LinearLayout {
    private T adapter;
    private OnClickListener onClickListener = null;

    public LinearLayoutForListView(Context context) {
        super(context);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(T adapter) {
        this.adapter = adapter;
        this.requestLayout();
        bindLinearLayout();
    }

    public void setItemClick(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Rebuilds from scratch: it removes all children and requests each row with null convertView
     * and parent, so views are never reused. Adapter changes are not observed; call this again
     * after the data changes. All rows share one listener, which must tell them apart through its
     * View argument.
     */
    public void bindLinearLayout() {
        int count = adapter.getCount();
        this.removeAllViews();
        View v;
        for (int i = 0; i < count; i++) {
            v = adapter.getView(i, null, null);
            v.setOnClickListener(onClickListener);
            this.addView(v, i);
        }

        Log.e("countTAG", "" + count);
    }
}
