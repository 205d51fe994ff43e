// Stand-in for the Android support library's LinearLayoutManager (android.support.v7 recyclerview), which no registry here
// serves: the rows of the RecyclerView stand-in, read as a vertical list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null)
			return RecyclerView.NO_POSITION;
		int top = recyclerView.getScrollY(), bottom = top + recyclerView.getHeight();
		for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
			View row = recyclerView.rows.getChildAt(i);
			if (row.getTop() >= top && row.getBottom() <= bottom)
				return i;
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(final int position) {
		final RecyclerView view = recyclerView;
		if (view == null)
			return;
		view.post(new Runnable() {
			@Override
			public void run() {
				int count = view.rows.getChildCount();
				if (count > 0)
					view.scrollTo(0, view.rows.getChildAt(Math.max(0, Math.min(position, count - 1))).getTop());
			}
		});
	}
}
