/*
 * Grid layout manager that picks its span count from the RecyclerView's actual width, adding
 * columns above a minimum until the column width comes closest to an ideal width from ScreenUtils.
 * The RecyclerView is held weakly from attach to detach. If it has not been measured yet, the
 * minimum is used and a one-shot global layout listener recalculates after the next layout pass.
 * Counts set from outside become the minimum, while recalculated counts go straight to the
 * superclass so they never replace it.
 */
package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak so the manager does not keep a detached view alive. It is cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int columnCount;

	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override @SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			// Removing itself first makes the listener run only once per registration.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
		}
	}

	/**
	 * Expects a positive minimumColumns, which divides the ideal width. With a minimum of 2, an
	 * ideal width of 600 and a view 1000 wide: 2 columns give 500 (diff 200), 3 give 333 (diff 33)
	 * and 4 give 250 (diff 50). That is worse than the previous try, so the search stops and
	 * returns 3.
	 */
	protected final int calculateSpanCount(int minimumColumns) {
		final RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return minimumColumns;

		} else if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return minimumColumns;
		}

		final Context context = recyclerView.getContext();
		if (!ScreenUtils.hasIdealWidth(context)) {
			return minimumColumns;
		}

		// Get ideal column width.
		final int idealWidth = ScreenUtils.getIdealWidth(context);
		final int idealColumnWidth = idealWidth / minimumColumns;

		// Search into minimumColumns + 8, looking for the best column width.
		int bestColumnCount = minimumColumns;
		int previousDiff = Integer.MAX_VALUE;
		int smallestDiff = Integer.MAX_VALUE;
		for (int i=0; i<=8; i++) {
			int nbrColumns = minimumColumns + i;
			int columnWidth = recyclerView.getWidth() / nbrColumns;
			int diff = Math.abs(columnWidth - idealColumnWidth);

			// Avoid looping if difference is still increasing.
			if (diff < smallestDiff) {
				bestColumnCount = nbrColumns;
				smallestDiff = diff;
			} else if (diff > previousDiff) {
				break;
			}
			previousDiff = diff;
		}
		return bestColumnCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(calculateSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// A count set from outside is the minimum that later recalculations start from; they set
		// theirs through super so that it stays.
		columnCount = spanCount;
	}
}
