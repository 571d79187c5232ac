/*
 * Adds a like count to the parent's cells: the parent binds the thumbnail and height, then this
 * class fills item_like in the same view.
 */
package com.example.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.item.ItemLatest;

import java.util.List;

import jaldenor.todoimagenes.R;

/** The thumbnail cells of LatestGridAdapter with each image's like count under it. */
public class MostVoteAdapter extends LatestGridAdapter {

	public MostVoteAdapter(Context context, int layout, List<ItemLatest> items, int columnWidth, int columns) {
		super(context, layout, items, columnWidth, columns);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because super runs first, the view is already inflated or recycled and bound, so the
		// layout must hold both item_image and item_like.
		View view = super.getView(position, convertView, parent);
		TextView like = view.findViewById(R.id.item_like);
		like.setText(getItem(position).getLike());
		return view;
	}
}
