package com.example.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that shows its footer views as full-width rows after the cells. getCount() counts
 * the footer rows, and each cell keeps the position of its item in the adapter.
 */
public class GridViewWithHeaderAndFooter extends GridView {

	private final List<Footer> footers = new ArrayList<Footer>();
	/**
	 * Kept here because the wrapping adapter needs the column count to place fillers and footer
	 * rows.
	 */
	private int numColumns = 1;

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addFooterView(View v) {
		addFooterView(v, null, true);
	}

	/** Footers are added before the adapter is set, as with ListView. */
	public void addFooterView(View v, Object data, boolean isSelectable) {
		FrameLayout row = new FullWidthRow(getContext());
		row.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		footers.add(new Footer(row, data, isSelectable));
	}

	@Override
	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Every adapter is wrapped, even with no footers; null stays null so the grid can be
		// cleared.
		super.setAdapter(adapter == null ? null : new FooterAdapter(adapter));
	}

	private static class Footer {
		final View row;
		final Object data;
		final boolean selectable;

		Footer(View row, Object data, boolean selectable) {
			this.row = row;
			this.data = data;
			this.selectable = selectable;
		}
	}

	/** Holds a footer in the first cell of its row and measures it across all the columns. */
	private class FullWidthRow extends FrameLayout {

		FullWidthRow(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			GridView grid = GridViewWithHeaderAndFooter.this;
			// The grid's content width, so a footer held in the first cell spans every column.
			int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/**
	 * An empty cell that takes the height of the cell to its left, since the grid places the next
	 * row under the last cell of a row.
	 */
	private static class Filler extends View {

		Filler(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup grid = (ViewGroup) getParent();
			// The index is -1 when detached and 0 when first in the grid; both measure as height
			// 0.
			int index = grid == null ? -1 : grid.indexOfChild(this);
			int height = index > 0 ? grid.getChildAt(index - 1).getMeasuredHeight() : 0;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	/** The items' cells, fillers up to a whole last row, then one row for each footer. */
	private class FooterAdapter extends BaseAdapter implements WrapperListAdapter {

		private final ListAdapter adapter;

		FooterAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		private int columns() {
			// A numColumns below 1, such as GridView.AUTO_FIT, counts as one column, which keeps
			// the divisions below from dividing by zero.
			return Math.max(numColumns, 1);
		}

		private int cells() {
			// Rounds the item count up to whole rows: 7 items in 3 columns give (7 + 2) / 3 * 3 =
			// 9 cells, the last two being fillers.
			return (adapter.getCount() + columns() - 1) / columns() * columns();
		}

		/** The footer whose row holds the position, or null for an item or a filler of the items. */
		private Footer footerAt(int position) {
			// Past the cells each footer takes a whole row: with 9 cells in 3 columns, position 13
			// is cell 4, so footer 1.
			int cell = position - cells();
			return cell < 0 ? null : footers.get(cell / columns());
		}

		@Override
		public int getCount() {
			// For example, 9 cells and 2 footers in 3 columns give 9 + 2 * 3 = 15 positions.
			return cells() + footers.size() * columns();
		}

		@Override
		public Object getItem(int position) {
			if (position < adapter.getCount())
				return adapter.getItem(position);
			Footer footer = footerAt(position);
			return footer == null ? null : footer.data;
		}

		@Override
		public long getItemId(int position) {
			// Fillers and footer rows all have id -1.
			return position < adapter.getCount() ? adapter.getItemId(position) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False because fillers are never enabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < adapter.getCount())
				return adapter.isEnabled(position);
			Footer footer = footerAt(position);
			return footer != null && footer.selectable;
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Footer rows and fillers are kept out of recycling, so they are never offered as
			// convertView for an item cell.
			return position < adapter.getCount() ? adapter.getItemViewType(position) : ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < adapter.getCount())
				return adapter.getView(position, convertView, parent);
			int cell = position - cells();
			if (cell >= 0 && cell % columns() == 0)
				return footers.get(cell / columns()).row;
			// The rest of the row is empty. A new Filler is made each time because these views are
			// not recycled.
			return new Filler(getContext());
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// The grid observes the wrapped adapter, so that adapter's change notices make the
			// grid read getCount() again, footers included.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
