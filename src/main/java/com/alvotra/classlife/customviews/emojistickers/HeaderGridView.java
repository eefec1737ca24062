/*
 * Wraps the given adapter in an inner adapter that puts headers times columns cells before the
 * items. The grid is notified again when headers are added or removed, or when the wrapped adapter
 * changes. The column count is cached from setNumColumns because the wrapper needs it to place the
 * headers.
 */
package com.alvotra.classlife.customviews.emojistickers;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header rows above its items. Each header takes a whole row of cells: its view
 * sits in the row's first cell and the other cells stay empty, so item positions shift by the
 * number of columns for each header.
 */
public class HeaderGridView extends GridView {
	private final ArrayList<View> headers = new ArrayList<View>();
	private ListAdapter itemsAdapter;
	private HeaderAdapter wrapper;
	private int columns = 1;

	public HeaderGridView(Context context) {
		super(context);
	}

	@Override
	public void setNumColumns(int numColumns) {
		// A value below 1, such as AUTO_FIT, counts as one column for header cells, while the grid
		// itself gets the raw value.
		columns = Math.max(1, numColumns);
		super.setNumColumns(numColumns);
	}

	public void addHeaderView(View v) {
		headers.add(v);
		if (wrapper != null) {
			wrapper.notifyDataSetChanged();
		}
	}

	public void removeHeaderView(View v) {
		if (headers.remove(v) && wrapper != null) {
			wrapper.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		itemsAdapter = adapter;
		wrapper = new HeaderAdapter();
		// Forwards changes from the item adapter, since the grid itself observes only the wrapper.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				wrapper.notifyDataSetChanged();
			}
		});
		super.setAdapter(wrapper);
	}

	private class HeaderAdapter extends BaseAdapter {
		private int headerCells() {
			return headers.size() * columns;
		}

		@Override
		public int getCount() {
			return headerCells() + itemsAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			// With 2 headers and 3 columns, positions 0 to 5 are header cells, and position 7 maps
			// to item 1.
			int item = position - headerCells();
			return item < 0 ? null : itemsAdapter.getItem(item);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < headerCells() ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int item = position - headerCells();
			if (item >= 0) {
				return itemsAdapter.getView(item, getItemViewType(position) == 0 ? convertView : null, parent);
			}
			FrameLayout cell = new FrameLayout(getContext());
			// Only the first cell of a header's row holds the header; with 3 columns, position 3
			// holds header 1 and positions 4 and 5 stay empty.
			if (position % columns == 0) {
				View header = headers.get(position / columns);
				// A view can have only one parent, so the header is detached from the cell that
				// held it before.
				if (header.getParent() instanceof ViewGroup) {
					((ViewGroup) header.getParent()).removeView(header);
				}
				cell.addView(header);
			}
			return cell;
		}
	}
}
