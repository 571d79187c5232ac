/*
 * Shows one category's popular images in a paged grid and opens a slider on the tapped image.
 * onCreateView sizes the grid, builds a load-more footer and starts MyTask for page 1. Scrolling
 * to the end, or pressing the footer button, raises page and starts another MyTask. Each task
 * parses the JSON and appends entries to arrayOfLatestImage; with 2 or 3 columns it also
 * prefetches every thumbnail through ImageCache targets and binds the adapter only after all of
 * them have reported. bIsIdle, page and the m_nCached/m_nImages counters are shared by these
 * callbacks and let only one load run at a time.
 */
package jaldenor.todoimagenes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.adapter.LatestGridAdapter;
import com.example.item.ItemLatest;
import com.example.util.Constant;
import com.example.util.GridViewWithHeaderAndFooter;
import com.example.util.JsonUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryPopularFragment extends Fragment {

	GridViewWithHeaderAndFooter grid;

	LatestGridAdapter objAdapter;

	ProgressBar pbar;

	/**
	 * One-based page of the last request; it is raised before each load and lowered again when a
	 * load fails, so the retry asks for the same page.
	 */
	int page = 1;

	JsonUtils util;

	List<ItemLatest> arrayOfLatestImage;

	/**
	 * URLs of every loaded image in grid order, rebuilt after each successful page and passed to
	 * the slider on a tap.
	 */
	String[] allArrayImage;

	ArrayList<String> allListImage;

	RelativeLayout relativeLayout;

	/**
	 * Cleared once the server stops answering with success "1"; after that the scroll listener
	 * requests no more pages.
	 */
	boolean isLoadMore = true;

	Context mcontext;

	private int columnWidth;

	/**
	 * False while a MyTask or its thumbnail prefetch is running, and true after finishLoading;
	 * both load triggers check it, so only one page loads at a time.
	 */
	private Boolean bIsIdle = false;

	MyApplication MyApp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_latest, container,
				false);

		MyApp = MyApplication.getAppInstance();

		setHasOptionsMenu(true);

		/** Footer View For Load More */
		relativeLayout = new RelativeLayout(getActivity());

		// The footer button serves both as the loading label and as a manual trigger for the next
		// page; the progress bar added beside it stays hidden.
		Button btnLoadMore = new Button(getActivity());
		btnLoadMore.setText(getString(R.string.loading_image));
		btnLoadMore.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		RelativeLayout.LayoutParams layoutParams_Button = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		relativeLayout.addView(btnLoadMore, layoutParams_Button);

		ProgressBar progressLoading = new ProgressBar(getActivity(), null,
				android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams layoutParams_progress = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_progress.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.addView(progressLoading, layoutParams_progress);
		progressLoading.setVisibility(View.GONE);

		pbar = rootView.findViewById(R.id.progressBar1);
		pbar.setVisibility(View.VISIBLE);

		grid = rootView.findViewById(R.id.latest_grid);
		grid.setFriction(ViewConfiguration.getScrollFriction() * 3);

		arrayOfLatestImage = new ArrayList<ItemLatest>();

		// intial arraylist
		allListImage = new ArrayList<String>();
		// Starts as a zero-length array, so a tap before any load passes an empty array rather
		// than null.
		allArrayImage = new String[allListImage.size()];

		grid.addFooterView(relativeLayout, null, false);

		mcontext = getActivity().getApplicationContext();

		/** Create class object */
		util = new JsonUtils(getActivity());

		// Must run after util is created, because the column width is derived from
		// util.getScreenWidth().
		InitilizeGridLayout();

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The slider receives the tapped grid position, all image URLs loaded so far and
				// the current page.
				Intent intslider = new Intent(getActivity(),
						SlideImageActivityNew.class);
				intslider.putExtra("POSITION_ID", position);
				intslider.putExtra("IMAGE_ARRAY", allArrayImage);
				intslider.putExtra("page", page);
				startActivity(intslider);

			}
		});

		// The first request always asks for page 1 of the listing for Constant.CATEGORY_NAME;
		// without a network, finishLoading still hides the spinner and marks the fragment idle.
		if (JsonUtils.isNetworkAvailable(getActivity())) {
			new MyTask()
					.execute(Constant.CATEGORY_POPULAR_URL + "&a=" + Constant.CATEGORY_NAME + "&p="
							+ page);
		} else {
			showToast("Sin conexión de red !!");
			finishLoading();
		}

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

				final int threshold = 1;
				int count = grid.getCount();

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// With threshold 1 this fires once the last grid position is visible after
					// scrolling stops; for example, a count of 40 needs a last visible position of
					// 39 or more.
					if (grid.getLastVisiblePosition() >= count - threshold) {

						// Load the next page

						if (isLoadMore && bIsIdle) {
							if (JsonUtils.isNetworkAvailable(getActivity())) {
								// Emptied because onPostExecute rebuilds it from the whole of
								// arrayOfLatestImage, which holds every page.
								allListImage.clear();
								page = page + 1;

								AdsDisplay(page);
								new MyTask().execute(Constant.CATEGORY_POPULAR_URL
										+ "&a=" + Constant.CATEGORY_NAME + "&p=" + page);

								// show message
								LayoutInflater inflater = getActivity()
										.getLayoutInflater();
								View layout = inflater.inflate(
										R.layout.toast,
										getActivity()
												.findViewById(R.id.toast_layout_root));

								Toast toast = new Toast(mcontext);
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

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		btnLoadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the scroll path, this does not check isLoadMore; once no pages remain,
				// the footer holding this button is hidden instead.
				if (bIsIdle) {
					if (JsonUtils.isNetworkAvailable(getActivity())) {
						allListImage.clear();
						page = page + 1;

						AdsDisplay(page);
						new MyTask().execute(Constant.CATEGORY_POPULAR_URL + "&a=" + Constant.CATEGORY_NAME + "&p="
								+ page);
					} else {
						showToast("Sin conexión de red !!");
					}
				}

			}
		});

		return rootView;
	}

	/**
	 * Fits the column count to the screen, with equal dip padding at the edges and between cells;
	 * for example, a width of 1080 px, 5 dp as 15 px and 3 columns give (1080 - 4 * 15) / 3 = 340
	 * px per column.
	 */
	private void InitilizeGridLayout() {
		Resources r = getResources();
		float padding = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, Constant.GRID_PADDING,
				r.getDisplayMetrics());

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

	/**
	 * Fetches one page of JSON off the main thread, then parses it back on the main thread in
	 * onPostExecute.
	 */
	private class MyTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Marks a load as in progress before the request starts, so a second scroll or tap
			// cannot start another.
			bIsIdle = false;
		}

		@Override
		protected String doInBackground(String... params) {
			return JsonUtils.getJSONString(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty body counts as a failure: the fragment becomes idle and the page
			// number is rolled back.
			if (null == result || result.length() == 0) {
				finishLoading();
				// The failed page is asked for again on the next request.
				page = page - 1;
				showToast("No se encontraron resultados!!");

			} else {
				int nColumns = MyApp.getNoOfGridColumns();
				try {

					JSONObject mainJson = new JSONObject(result);
					JSONArray jsonArray = null;
					// Any success value other than "1" is treated as the end of the listing, not
					// as an error; a missing key throws JSONException, which is handled below.
					String success = mainJson.getString("success");
					if (success.equals("1")) {
						jsonArray = mainJson
								.getJSONArray(Constant.LATEST_ARRAY_NAME);

						// The counters restart for each page; m_nImages is how many thumbnails the
						// ImageCache callbacks must report before the grid is refreshed.
						m_nCached = 0;
						m_nImages = jsonArray.length();
						// Requests still pending from an earlier page are cancelled, so their
						// callbacks cannot count toward this page.
						if (imageCaches != null) {
							for (ImageCache imageCache : imageCaches) {
								MyApp.mPicasso.cancelRequest(imageCache);
							}
							imageCaches.clear();
							imageCaches = null;
						}
						imageCaches = new ArrayList<ImageCache>(m_nImages);

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject objJson = jsonArray
									.getJSONObject(i);

							ItemLatest objItem = new ItemLatest();
							objItem.setImageurl(objJson
									.getString(Constant.LATEST_IMAGE_URL));
							objItem.setThumbUrl(objJson.getString(Constant.LATEST_THUMB_URL));
							arrayOfLatestImage.add(objItem);
							//load images
							if(nColumns == 2 || nColumns == 3){
								ImageCache imageCache = new ImageCache();
								// Index i equals the list size here, so this appends; the list
								// keeps strong references because Picasso holds targets only
								// weakly.
								imageCaches.add(i, imageCache);
								// ImageCache does not keep the fetched 250x250 bitmap; it only
								// counts whether the load succeeded or failed.
								MyApp.mPicasso
										.load(objItem.getThumbUrl())
										.resize(250,250)
										.priority(Picasso.Priority.HIGH)
										.into(imageCache);
							}
						}

						// add image urls in array list
						for (int i = 0; i < arrayOfLatestImage.size(); i++) {

							ItemLatest objAllBean = arrayOfLatestImage.get(i);
							allListImage.add(objAllBean.getImageurl());
							// toArray reuses allArrayImage only while it is large enough, so after
							// the last pass the array is a fresh one holding every URL; for
							// example, 20 URLs from page 1 plus 20 from page 2 end as a 40-element
							// array.
							allArrayImage = allListImage
									.toArray(allArrayImage);
						}

						/*
						 * Set Json data in adapter
						 */
						if(nColumns==1 || m_nImages==0){
							finishLoading();
							setAdapterToListview();
						}
					} else {

						// The page number is kept here; the footer is hidden and isLoadMore is
						// cleared, so no further page is requested.
						showToast("No hay mas imagenes");
						relativeLayout.setVisibility(View.GONE);
						isLoadMore = false;
						finishLoading();
					}
				} catch (JSONException e) {
					// A malformed page is handled like an empty one: the fragment becomes idle
					// again and the page is rolled back for a retry.
					e.printStackTrace();
					finishLoading();
					page = page - 1;
				}
			} // end else
		}
	}

	/**
	 * Both counters are touched only from main-thread callbacks (onPostExecute and the Picasso
	 * target callbacks), so they need no locking.
	 */
	int m_nCached;
	int m_nImages;
	/**
	 * Ends a load: the central spinner is hidden only while page is 1, and bIsIdle is set so the
	 * next load may start.
	 */
	void finishLoading(){
		if(page ==1){
			pbar.setVisibility(View.GONE);
		}
		bIsIdle = true;
	}
	/**
	 * Page 1 creates the adapter over arrayOfLatestImage and scrolls to the top; later pages only
	 * notify the adapter, then jump back from the end by a fixed count for each column setting, so
	 * 3 columns and 60 cells select position 20.
	 */
	public void setAdapterToListview() {
		int nColumns = MyApp.getNoOfGridColumns();

		if (page == 1) {
			if (getActivity() != null) {
				objAdapter = new LatestGridAdapter(getActivity(),
						R.layout.row_single_item,
						arrayOfLatestImage, columnWidth, nColumns);
			}
			grid.setAdapter(objAdapter);
		} else {
			objAdapter.notifyDataSetChanged();
		}
		if (page == 1) {
			grid.setSelection(0);
		}else {
			int v = grid.getCount();
			if(nColumns ==0 || nColumns==1){
				grid.setSelection(v - 32);
			}else if(nColumns==2){
				grid.setSelection(v - 35);
			}else if(nColumns==3){
				grid.setSelection(v - 40);
			}
		}
	}

	/**
	 * Skips the toast when the fragment is detached, since a task may finish after the activity is
	 * gone.
	 */
	public void showToast(String msg) {
		Context context = getActivity();
		if (context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	/** Call Interstitial Ads */
	InterstitialAd interstitial;

	/**
	 * Shows an interstitial on every Nth page, with N read from the number_of_loadmore_ad string;
	 * with N = 3, pages 3, 6 and 9 qualify. A non-numeric value throws NumberFormatException, and
	 * N = 0 throws ArithmeticException. A new ad object is made each time, and the listener shows
	 * it once loading finishes.
	 */
	public void AdsDisplay(int pageNumber) {

		if (pageNumber
				% Integer.parseInt(getString(R.string.number_of_loadmore_ad)) == 0) {

			interstitial = new InterstitialAd(getActivity());
			interstitial
					.setAdUnitId(getString(R.string.admob_intertestial_id));
			AdRequest adRequestInters = new AdRequest.Builder().build();
			interstitial.loadAd(adRequestInters);
			interstitial.show();

			if (!interstitial.isLoaded()) {
				AdRequest adRequest1 = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest1);
			}
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					interstitial.show();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	/**
	 * Cancels every thumbnail request still pending, so no ImageCache callback runs
	 * setAdapterToListview on a destroyed fragment.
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
	private ArrayList<ImageCache> imageCaches= null;
	/**
	 * Picasso target that only counts outcomes; the last of the m_nImages callbacks, loaded or
	 * failed, ends loading and binds the grid, so one broken thumbnail cannot stall the page.
	 */
	private class ImageCache implements Target {

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			m_nCached++;
			if (m_nCached == m_nImages) { // every thumbnail has been handled
				finishLoading();
				setAdapterToListview();
			}
		}
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			m_nCached++;
			if (m_nCached == m_nImages) { // every thumbnail has been handled
				finishLoading();
				setAdapterToListview();
			}
		}
	}
}
