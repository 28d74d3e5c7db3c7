// Stand-in for the unserved PagingListView library: a ListView that asks for more items when scrolled to its end.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

public class PagingListView extends ListView {

    public interface Pagingable {
        void onLoadMoreItems();
    }

    private Pagingable pagingableListener;
    private boolean loading;
    private boolean hasMoreItems = true;

    public PagingListView(Context context) {
        super(context);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Unlike the library's list, no loading footer is added here or removed when items run out;
     * reaching the end only calls the listener once until onFinishLoading.
     */
    private void init() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean lastVisible = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (pagingableListener != null && hasMoreItems && !loading && totalItemCount > 0 && lastVisible) {
                    loading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    /** Ends the current load; new items, if given, are appended to an ArrayAdapter. */
    @SuppressWarnings("unchecked")
    public void onFinishLoading(boolean hasMoreItems, List<?> newItems) {
        this.hasMoreItems = hasMoreItems;
        loading = false;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (newItems != null && adapter instanceof ArrayAdapter) {
            ((ArrayAdapter<Object>) adapter).addAll(newItems);
        }
    }
}
