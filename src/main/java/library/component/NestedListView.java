/*
 * ListView that, when its height is not fixed exactly, measures itself tall enough to show its
 * rows, for use inside another scrolling parent. The instance registers itself as its own scroll
 * and touch listener. Both callbacks nudge the list by one pixel while the stored state is a fling
 * and the adapter holds more than 99 items.
 */
package library.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements  View.OnTouchListener,AbsListView.OnScrollListener{

    private int scrollState=-1;

    public NestedListView(Context context,
                    AttributeSet attrs) {
            super(context, attrs);
            setOnScrollListener(this);
            setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Called first so getMeasuredWidth and the EXACTLY branch have values to reuse.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int expandSpec = heightMeasureSpec;

            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

            if (heightMode != View.MeasureSpec.EXACTLY) {
                    ListAdapter listAdapter = getAdapter();
                    int height = 0;
                    if (listAdapter != null && !listAdapter.isEmpty()) {
                            int i = 0;
                            // At most the first 99 rows are inflated and measured, each through
                            // getView with no recycled view.
                            for (; i < listAdapter.getCount() && i<99; i++) {
                                    View listItem = listAdapter.getView(i, null, NestedListView.this);
                                    if (listItem instanceof ViewGroup) {
                                            // give item views wrap-content params before measuring them
                                            ViewGroup listViewItem = (ViewGroup) listItem;
                                            listViewItem
                                                            .setLayoutParams(new ListView.LayoutParams(
                                                                            LayoutParams.WRAP_CONTENT,
                                                                            LayoutParams.WRAP_CONTENT));
                                    }
                                    // Each row is measured with the list's own width and height
                                    // specs.
                                    listItem.measure(widthMeasureSpec, heightMeasureSpec);
                                    height += listItem.getMeasuredHeight();
                            }
                            // One divider is added per measured row: three 40-pixel rows with
                            // 2-pixel dividers give 120 + 6 = 126.
                            height += getDividerHeight() * i;
                    }
                    // Under AT_MOST the sum is capped at the offered size, so 126 becomes 100
                    // against a limit of 100. Otherwise, including UNSPECIFIED, the full sum is
                    // used, and an empty or missing adapter gives 0.
                    if (heightMode == View.MeasureSpec.AT_MOST && height > heightSize) {
                            if(height > heightSize) expandSpec = heightSize;
                    } else expandSpec = height;
            } else expandSpec = getMeasuredHeight();
            
            // expandSpec holds a plain pixel height here, not a MeasureSpec.
            setMeasuredDimension(getMeasuredWidth(), expandSpec);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
    		int visibleItemCount, int totalItemCount) {

    		if(getAdapter() != null 
    				&&  getAdapter().getCount()>99 
    				&& scrollState==OnScrollListener.SCROLL_STATE_FLING){
    			scrollBy(0,-1);
    		}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    		if(getAdapter() != null && getAdapter().getCount()>99 && scrollState==OnScrollListener.SCROLL_STATE_FLING){
    			scrollBy(0,1);
    		}
    		// Returning false leaves the touch to the list's normal handling.
    		return false;
    }
}
