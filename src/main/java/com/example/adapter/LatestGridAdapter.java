/*
 * Supplies grid cells for ItemLatest entries. getView reuses the recycled view when it gets one
 * and otherwise inflates the layout. It then fixes the image's height and starts an asynchronous
 * thumbnail load into it through the app-wide Picasso instance.
 */
package com.example.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.example.item.ItemLatest;

import java.util.List;

import jaldenor.todoimagenes.MyApplication;
import jaldenor.todoimagenes.R;

/**
 * Square grid cells of columnWidth showing each image's thumbnail, loaded through the app's
 * Picasso at the size that the grids prefetch.
 */
public class LatestGridAdapter extends ArrayAdapter<ItemLatest> {

	private final int layout;
	private final int columnWidth;

	public LatestGridAdapter(Context context, int layout, List<ItemLatest> items, int columnWidth, int columns) {
		super(context, layout, items);
		this.layout = layout;
		this.columnWidth = columnWidth;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated with attachToRoot false because the GridView adds the returned view itself.
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		ImageView image = view.findViewById(R.id.item_image);
		// Set on every bind, new or recycled, so each cell's image keeps this height whatever
		// height its layout declares.
		image.getLayoutParams().height = columnWidth;
		MyApplication.getAppInstance().mPicasso.load(getItem(position).getThumbUrl())
				.resize(250, 250)
				.into(image);
		return view;
	}
}
