/*
 * Shows the favourite images in a grid. onCreateView sizes the columns from the screen width once.
 * onResume rebuilds the adapter from MyApplication's favourite list each time, so changes made in
 * the slider appear when the user comes back. allArrayImage is kept for the click listener, which
 * sends it to SlideImageActivityNew along with the tapped position.
 */
package jaldenor.todoimagenes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.example.adapter.LatestGridAdapter;
import com.example.item.ItemLatest;
import com.example.util.GridViewWithHeaderAndFooter;
import com.example.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the favourite images that MyApplication keeps, read again each time the page resumes;
 * a tap opens the slider at that image.
 */
public class FavoriteFragment extends Fragment {

	GridViewWithHeaderAndFooter grid;
	MyApplication MyApp;
	String[] allArrayImage;
	private int columnWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_latest, container, false);
		MyApp = MyApplication.getAppInstance();
		// Nothing is fetched over the network here, so the spinner is hidden at once.
		rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
		grid = rootView.findViewById(R.id.latest_grid);

		// The layout holds the grid's padding and spacing; the columns share what is left.
		int columns = MyApp.getNoOfGridColumns();
		// For example, a 1080-pixel screen with 3 columns and padding 10 gives (1080 - 4*10) / 3 =
		// 346 pixels per column; integer division drops the remainder.
		columnWidth = (new JsonUtils(getActivity()).getScreenWidth() - (columns + 1) * grid.getPaddingLeft()) / columns;
		grid.setNumColumns(columns);
		grid.setColumnWidth(columnWidth);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intslider = new Intent(getActivity(), SlideImageActivityNew.class);
				intslider.putExtra("POSITION_ID", position);
				intslider.putExtra("IMAGE_ARRAY", allArrayImage);
				startActivity(intslider);
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		allArrayImage = MyApp.getFavoriteImages().toArray(new String[0]);
		List<ItemLatest> arrayOfFavorite = new ArrayList<ItemLatest>();
		for (String image : allArrayImage) {
			ItemLatest objItem = new ItemLatest();
			// Each favourite is stored as a single URL, so it serves as both the full image and
			// the thumbnail.
			objItem.setImageurl(image);
			objItem.setThumbUrl(image);
			arrayOfFavorite.add(objItem);
		}
		grid.setAdapter(new LatestGridAdapter(getActivity(), R.layout.row_single_item, arrayOfFavorite,
				columnWidth, MyApp.getNoOfGridColumns()));
	}
}
