/*
 * Shows search results for the query in the "search" intent extra as a paged image grid read from
 * a JSON endpoint. Each page request runs in MyTask, which appends items to arrayOfLatestImage,
 * rebuilds allArrayImage of full image URLs, and then either shows the page at once or waits for
 * its thumbnails to arrive through ImageCache targets. The scroll listener, the footer button and
 * the task share page, bIsIdle and isLoadMore. bIsIdle is false from onPreExecute until
 * finishLoading, and page goes up before a request and back down after an empty or unreadable
 * reply. Tapping an item opens the slider with the URL array, the position and the page.
 */
package jaldenor.todoimagenes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.example.adapter.LatestGridAdapter;
import com.example.item.ItemLatest;
import com.example.util.Constant;
import com.example.util.GridViewWithHeaderAndFooter;
import com.example.util.JsonUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search results grid that loads one page per request and, with 2 or 3 columns, shows a page only
 * after every thumbnail of that page has loaded or failed.
 */
public class SearchActivity extends SherlockActivity {

	/**
	 * One-based number of the last requested page. It is raised before each further request and
	 * lowered again when a reply is empty or cannot be parsed.
	 */
	int page = 1;
	boolean isLoadMore = true;
	ProgressBar pbar;
	GridViewWithHeaderAndFooter grid;
	List<ItemLatest> arrayOfLatestImage;
	LatestGridAdapter objAdapter;
	private int columnWidth;
	JsonUtils util;
	RelativeLayout relativeLayout;
	String[] allArrayImage;
	ArrayList<String> allListImage;
	MyApplication MyApp;
	String Search;
	/**
	 * m_nImages is the size of the current page and m_nCached counts the thumbnail callbacks seen
	 * for it. The page is shown when the two are equal.
	 */
	int m_nCached, m_nImages;
	private ProgressBar progressLoading;
	/**
	 * False while a request is running. onPreExecute clears it and only finishLoading sets it back
	 * to true.
	 */
	private Boolean bIsIdle = false;

	/**
	 * Picasso holds Target objects only weakly, so this list keeps each page's targets alive until
	 * their callbacks run.
	 */
	private ArrayList<ImageCache> imageCaches = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		setTitle("Buscar");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(android.R.color.transparent);
		MyApp = MyApplication.getAppInstance();
		ImageView view = (ImageView) findViewById(android.R.id.home);
		if (view != null) {
			view.setPadding(20, 0, 0, 0);
		}

		// Footer cell that stacks the load-more button under a centred spinner. It is hidden once
		// the server reports no more results.
		relativeLayout = new RelativeLayout(this);

		Button btnLoadMore = new Button(this);
		btnLoadMore.setText(getString(R.string.loading_image));
		btnLoadMore.setBackgroundColor(ContextCompat.getColor(this,R.color.white));

		RelativeLayout.LayoutParams layoutParams_Button = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		relativeLayout.addView(btnLoadMore, layoutParams_Button);

		progressLoading = new ProgressBar(this, null,
				android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams layoutParams_progress = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParams_progress.addRule(RelativeLayout.CENTER_IN_PARENT);

		relativeLayout.addView(progressLoading, layoutParams_progress);
		progressLoading.setVisibility(View.GONE);
		
		pbar = (ProgressBar) findViewById(R.id.progressBar1);
		pbar.setVisibility(View.VISIBLE);

		grid = (GridViewWithHeaderAndFooter) findViewById(R.id.category_grid);

		// modify the fling friction coefficient to slow it
		grid.setFriction(ViewConfiguration.getScrollFriction() * 3);

		arrayOfLatestImage = new ArrayList<ItemLatest>();
		allListImage = new ArrayList<String>();
		// Starts as a zero-length array, so the first toArray call in MyTask allocates one of the
		// right size.
		allArrayImage = new String[allListImage.size()];

		grid.addFooterView(relativeLayout);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		util = new JsonUtils(this);
		InitilizeGridLayout();
		Search = getIntent().getStringExtra("search");
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The search state goes through static Constant fields. The URL array, tapped
				// position and current page go as intent extras.
				Constant.IS_SEARCH = true;
				Constant.SEARCH = Search;
				Intent intslider = new Intent(SearchActivity.this,
						SlideImageActivityNew.class);
				intslider.putExtra("POSITION_ID", position);
				intslider.putExtra("IMAGE_ARRAY", allArrayImage);
				intslider.putExtra("page", page);
				startActivity(intslider);
			}
		});

		// Requests page 1. When offline, finishLoading still runs, so the full-screen bar is
		// hidden and bIsIdle becomes true for a later retry.
		if (JsonUtils.isNetworkAvailable(SearchActivity.this)) {
			try {
				new MyTask().execute(
						"http://imagesapi.example/Apiapp/Search_1_0.php?p=" + page
								+ "&search="
								+ URLEncoder.encode(Search, "UTF-8"));
				Log.e("search",
						"http://imagesapi.example/Apiapp/Search_1_0.php?p=" + page
								+ "&search="
								+ URLEncoder.encode(Search,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			showToast("Sin conexión de red !!!");
			finishLoading();
		}

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Example: with 40 cells, the request fires when the grid stops with last visible
				// position 39 or more.
				int threshold = 1;
				int count = grid.getCount();
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (grid.getLastVisiblePosition() >= count - threshold) {
						// Both flags are needed: isLoadMore stops at the end of the results, and
						// bIsIdle stops a second request while one is still running.
						if (isLoadMore && bIsIdle) {
							if (JsonUtils.isNetworkAvailable(SearchActivity.this)) {
								// The URL list is emptied here and refilled in onPostExecute from
								// every item loaded so far. This keeps allArrayImage in grid order
								// across pages.
								allListImage.clear();
								page = page + 1;
								try {
									new MyTask()
											.execute("http://imagesapi.example/Apiapp/Search_1_0.php?p="+page+"&search="+URLEncoder.encode(Search, "UTF-8"));
									Log.e("recentmore",
											"http://imagesapi.example/Apiapp/Search_1_0.php?p="+page+"&search="+URLEncoder.encode(Search, "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater.inflate(R.layout.toast,
										(ViewGroup) findViewById(R.id.toast_layout_root));

								Toast toast = new Toast(SearchActivity.this);
								toast.setGravity(Gravity.BOTTOM, 0, 25);
								toast.setDuration(Toast.LENGTH_SHORT);
								toast.setView(layout);
								toast.show();

							} else {
								showToast("Sin conexión de red !!");
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible,
					int total) {

			}
		});

		// Checks only bIsIdle, not isLoadMore. Once the results run out, the footer holding this
		// button is hidden instead.
		btnLoadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bIsIdle) {
					if (JsonUtils.isNetworkAvailable(SearchActivity.this)) {
						allListImage.clear();
						page = page + 1;
						try {
							new MyTask()
									.execute("http://imagesapi.example/Apiapp/Search_1_0.php?p="
											+ page + "&search=" + URLEncoder.encode(Search, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						showToast("Sin conexión de red !!!");
					}
				}
			}
		});

	}

	private void InitilizeGridLayout() {
		// Column width splits the screen after subtracting one padding per gap, outer edges
		// included. Example: width 1080, padding 24 px, 3 columns gives (1080 - 4*24) / 3 = 328.
		float padding = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, Constant.GRID_PADDING, getResources()
						.getDisplayMetrics());
		columnWidth = (int) ((util.getScreenWidth() - ((MyApp
				.getNoOfGridColumns() + 1) * padding)) / MyApp
				.getNoOfGridColumns());

		grid.setNumColumns(MyApp.getNoOfGridColumns());
		grid.setColumnWidth(columnWidth);
		grid.setStretchMode(GridView.NO_STRETCH);
		grid.setPadding((int) padding, (int) padding, (int) padding,
				(int) padding);
		grid.setHorizontalSpacing((int) padding);
		grid.setVerticalSpacing((int) padding);
	}

	void finishLoading() {
		// The full-screen bar covers only the first load. Later pages use the footer spinner.
		if (page == 1) {
			pbar.setVisibility(View.GONE);
		}

		progressLoading.setVisibility(View.GONE);
		bIsIdle = true;
	}

	public void setAdapterToListview() {
		int nColumns = MyApp.getNoOfGridColumns();
		// The adapter is built once over arrayOfLatestImage itself. Later pages append to that
		// same list and only notify the adapter.
		if (page == 1) {
			objAdapter = new LatestGridAdapter(this, R.layout.row_single_item,
					arrayOfLatestImage, columnWidth, nColumns);
			grid.setAdapter(objAdapter);
		} else {
			objAdapter.notifyDataSetChanged();
		}

		if (page == 1) {
			grid.setSelection(0);
		} else {
			int v = grid.getCount();
			grid.setSelection(v - 43);
		}

	}

	/**
	 * Fetches one page of JSON off the main thread and applies it on the main thread. Requests are
	 * kept one at a time by bIsIdle.
	 */
	private class MyTask extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			bIsIdle = false;
			progressLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			return JsonUtils.getJSONString(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null or empty body goes to the else branch at the end.
			if (result != null && result.length() != 0) {
				int nColumns = MyApp.getNoOfGridColumns();
				try {
					JSONObject mainJson = new JSONObject(result);
					JSONArray jsonArray = null;
					// Any value other than "1" is taken as the end of the results.
					if (mainJson.getString("success").equals("1")) {
						jsonArray = mainJson.getJSONArray("HD_wallpaper");
						m_nCached = 0;
						m_nImages = jsonArray.length();

						// Pending targets from the previous page are cancelled. Otherwise their
						// late callbacks would add to m_nCached, which was just reset for this
						// page.
						if (imageCaches != null) {
							for (ImageCache imageCache : imageCaches) {
								MyApp.mPicasso.cancelRequest(imageCache);
							}

							imageCaches.clear();
							imageCaches = null;
						}
						imageCaches = new ArrayList<ImageCache>(m_nImages);

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject objJson = jsonArray.getJSONObject(i);
							ItemLatest objItem = new ItemLatest();
							objItem.setImageurl(objJson.getString("image"));
							objItem.setThumbUrl(objJson.getString("thumbUrl"));
							arrayOfLatestImage.add(objItem);

							// Thumbnails are prefetched only for 2 or 3 columns; with 1 column or
							// no images the page is shown at once below.
							if (nColumns == 2 || nColumns == 3) {
								ImageCache imageCache = new ImageCache();
								// Index i matches the list size here, because targets are added in
								// loop order.
								imageCaches.add(i, imageCache);

								// The bitmap goes to the target rather than a view, so the
								// callback count decides when the page appears.
								MyApp.mPicasso.load(objItem.getThumbUrl()).resize(250, 250)
								.priority(Picasso.Priority.HIGH)
								.into(imageCache);
							}
						}

						for (int j = 0; j < arrayOfLatestImage.size(); j++) {
							ItemLatest objAllBean = arrayOfLatestImage.get(j);
							allListImage.add(objAllBean.getImageurl());
							allArrayImage = allListImage.toArray(allArrayImage);
						}

						// With one column no target is created. With zero images no callback would
						// ever arrive, so the page is shown here.
						if (nColumns == 1 || m_nImages == 0) {
							finishLoading();
							setAdapterToListview();
						}
					} else {
						
						if (page == 1) {
							
							showToast("No hay mas imagenes");
							relativeLayout.setVisibility(View.GONE);
							finishLoading();
							isLoadMore = false;
							
						}else{
							
							showToast("No hay mas imagenes");
							relativeLayout.setVisibility(View.GONE);
							finishLoading();
							isLoadMore = false;
							
						}
					}

				} catch (JSONException e) {
					// A malformed reply ends loading and steps the page back, so the same page can
					// be requested again.
					e.printStackTrace();
					finishLoading();
					page = page - 1;
				}

			} else {
				// An empty or null response also allows loading again and takes the page back, so
				// the next scroll or tap asks for the same page.
				finishLoading();
				page = page - 1;
				showToast("No se encontraron resultados !!!");
			}

		}
	}

	/**
	 * Long toast on this activity.
	 */
	public void showToast(String msg) {
		Toast.makeText(SearchActivity.this, msg, Toast.LENGTH_LONG).show();

	}

	/**
	 * The action bar home button acts as back.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels pending thumbnail loads, so no callback updates the grid after the activity is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (imageCaches != null) {
			for (ImageCache imageCache : imageCaches) {
				MyApp.mPicasso.cancelRequest(imageCache);
			}

			imageCaches.clear();
			imageCaches = null;
		}
	}

	/**
	 * Starts the analytics session for this screen. The stop in onStop pairs with it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Both success and failure count toward m_nCached, so a broken thumbnail cannot hold the page
	 * back. Example: with 20 images, the twentieth callback of either kind shows the page.
	 */
	private class ImageCache implements Target {

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
			m_nCached++;
			// Only the final callback of the page shows it; a page with zero images is shown by
			// onPostExecute.
			if (m_nCached == m_nImages) {
				finishLoading();
				setAdapterToListview();
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// A failed load counts the same as a loaded one.
			m_nCached++;
			if (m_nCached == m_nImages) {
				finishLoading();
				setAdapterToListview();
			}
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	}
}
