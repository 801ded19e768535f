// Stand-in for the horizontal list view library, which no registry here serves: it shows the
// adapter's rows side by side, each with an equal share of the width, and follows its data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends LinearLayout {

    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showRows();
        }
    };

    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        showRows();
    }

    private void showRows() {
        for (int i = 0; i < adapter.getCount(); i++) {
            // rows already shown are handed to the adapter to be filled again
            android.view.View row = adapter.getView(i, i < getChildCount() ? getChildAt(i) : null, this);
            if (i < getChildCount() && getChildAt(i) != row) {
                removeViewAt(i);
            }
            if (row.getParent() == null) {
                addView(row, i, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
        if (getChildCount() > adapter.getCount())
            removeViews(adapter.getCount(), getChildCount() - adapter.getCount());
    }
}
