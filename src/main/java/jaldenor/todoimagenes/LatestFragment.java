/*
 * Shows a paged grid of recent wallpapers read from a JSON service, adds each new page to the list
 * it already holds, and opens a slider activity on tap. onCreateView builds the grid with a footer
 * button and starts MyTask for page 1. Scrolling to the end or pressing the footer raises page,
 * may show an interstitial ad and starts MyTask again. MyTask parses the answer, and with two or
 * three columns it prefetches thumbnails through ImageCache targets, showing the page only once
 * every target has reported. bIsIdle, cleared in onPreExecute and set in finishLoading, keeps a
 * second load from starting while one runs.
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

public class LatestFragment extends Fragment {
    /**
     * Every item from all loaded pages, in order; it backs the adapter and is never cleared.
     */
    List<ItemLatest> arrayOfLatestImage;
    LatestGridAdapter objAdapter;
    GridViewWithHeaderAndFooter grid;
    JsonUtils util;
    private ProgressBar progressLoading;
    RelativeLayout relativeLayout;
    ProgressBar pbar;
    Context mcontext;
    MyApplication MyApp;

    /**
     * allListImage is rebuilt after each page from arrayOfLatestImage, and allArrayImage is its
     * array form handed to the slider, so both cover all pages so far.
     */
    ArrayList<String> allListImage;
    String[] allArrayImage;
    InterstitialAd interstitial;
    /**
     * Number of the last page asked for; it starts at 1 and is stepped back when a load fails.
     */
    int page = 1;
    /**
     * Set false once the service reports no more images, which stops scroll-triggered loads.
     */
    boolean isLoadMore = true;
    private Boolean bIsIdle = false;

    /**
     * Targets for the current page's thumbnail prefetch; holding them here keeps them referenced
     * while Picasso loads into them.
     */
    private ArrayList<ImageCache> imageCaches = null;
    /**
     * m_nCached counts prefetch targets that have reported, loaded or failed; m_nImages is the
     * number of images in the current page.
     */
    int m_nCached=0, m_nImages=0;
    private int columnWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        MyApp = MyApplication.getAppInstance();


        setHasOptionsMenu(true);


        // Footer: a button filling the layout, with a centred spinner over it that stays hidden
        // until a load starts.
        relativeLayout = new RelativeLayout(getActivity());

        Button btnLoadMore = new Button(getActivity());
        btnLoadMore.setText(getString(R.string.loading_image));
        btnLoadMore.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        RelativeLayout.LayoutParams layoutParams_Button = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(btnLoadMore, layoutParams_Button);

        progressLoading = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams layoutParams_progress = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams_progress.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(progressLoading, layoutParams_progress);
        progressLoading.setVisibility(View.GONE);

        // Full-screen spinner for the first page only; finishLoading hides it just when page is 1.
        pbar = rootView.findViewById(R.id.progressBar1);
        pbar.setVisibility(View.VISIBLE);
        grid = rootView.findViewById(R.id.latest_grid);
        // Tripling the friction shortens flings, so a fling is less likely to skip far past the
        // footer.
        grid.setFriction(ViewConfiguration.getScrollFriction() * 3);

        arrayOfLatestImage = new ArrayList<ItemLatest>();
        // A view made again, as the pager does for a far tab, starts over from page 1 with its
        // new list.
        page = 1;
        isLoadMore = true;
        allListImage = new ArrayList<String>();
        // Starts as an empty array; toArray later returns a larger one as URLs are added.
        allArrayImage = new String[allListImage.size()];

        // The false flag makes the footer not selectable as a grid item.
        grid.addFooterView(relativeLayout, null, false);

        mcontext = getActivity().getApplicationContext();

        util = new JsonUtils(getActivity());

        // Must run after util and MyApp are set, since it reads the screen width and column count
        // from them.
        InitilizeGridLayout();

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                Intent intslider = new Intent(getActivity(),
                        SlideImageActivityNew.class);
                // With no header added, the clicked grid position is also the index of that
                // image's URL in allArrayImage.
                intslider.putExtra("POSITION_ID", position);
                intslider.putExtra("IMAGE_ARRAY", allArrayImage);
                intslider.putExtra("page", page);
                startActivity(intslider);
            }
        });

        if (JsonUtils.isNetworkAvailable(getActivity())) {
            // First page request; MyTask's onPreExecute clears bIsIdle before any scroll or click
            // can start another load.
            new MyTask().execute("http://wallpaper-api.example/Apiapp/Api_1_0.php?o=recientes&p="+page);
            Log.e("recent","http://wallpaper-api.example/Apiapp/Api_1_0.php?o=recientes&p="+page);


        } else {
            showToast("Sin conexión de red !!");
            // With no network, this hides the spinners and marks the fragment idle.
            finishLoading();
        }
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // With loadedItems at 1 the check passes once the last grid position is visible,
                // e.g. a count of 40 needs last visible position 39.
                int loadedItems = 1;
                int totalItems = grid.getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (grid.getLastVisiblePosition() >= totalItems
                            - loadedItems && isLoadMore) {
                        // bIsIdle gates a second request while MyTask or its thumbnail prefetch
                        // is still running.
                        if (isLoadMore && bIsIdle) {
                            if (JsonUtils
                                    .isNetworkAvailable(getActivity())) {
                                // Cleared because the parse loop adds the URL of every item in
                                // arrayOfLatestImage again, not only the new ones.
                                allListImage.clear();
                                page = page + 1;


                                // Called with the new page number, so the ad check sees the page
                                // about to load.
                                AdsDisplay(page);

                                new MyTask()
                                        .execute("http://wallpaper-api.example/Apiapp/Api_1_0.php?o=recientes&p="+page);
                                Log.e("recentmore","http://wallpaper-api.example/Apiapp/Api_1_0.php?o=recientes&p="+page);


                                LayoutInflater inflater = getActivity().getLayoutInflater();
                                // Builds a custom toast from R.layout.toast, shown at the bottom
                                // with a 25 pixel offset.
                                View layout = inflater.inflate(R.layout.toast,
                                        getActivity().findViewById(R.id.toast_layout_root));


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

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        // Same load path as the scroll listener, but without the isLoadMore check; once the end is
        // reached, the footer holding this button is hidden instead.
        btnLoadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bIsIdle) {
                    if (JsonUtils.isNetworkAvailable(getActivity())) {
                        allListImage.clear();
                        page = page + 1;


                        AdsDisplay(page);

                        new MyTask()
                                .execute("http://wallpaper-api.example/Apiapp/Api_1_0.php?o=recientes&p="+page);
                    } else {
                        showToast("Sin conexión de red !!");
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Sizes columns so that columns plus one padding gap fill the screen width, e.g. width 1080
     * px, padding 8 px and 3 columns give (1080 - 4 * 8) / 3 = 349 px.
     */
    private void InitilizeGridLayout() {
        Resources r = getResources();
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Constant.GRID_PADDING, r.getDisplayMetrics());

        // Padding is counted columns + 1 times: once on each outer side and once between each pair
        // of columns.
        columnWidth = (int) ((util.getScreenWidth() - ((MyApp.getNoOfGridColumns() + 1) * padding)) / MyApp.getNoOfGridColumns());

        grid.setNumColumns(MyApp.getNoOfGridColumns());
        grid.setColumnWidth(columnWidth);
        // NO_STRETCH keeps every column at the computed width rather than spreading leftover
        // pixels.
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
        grid.setHorizontalSpacing((int) padding);
        grid.setVerticalSpacing((int) padding);
    }

    /**
     * Ends any load: hides the spinners and sets bIsIdle so the next page can be asked for.
     */
    void finishLoading() {
        if (page == 1)
            pbar.setVisibility(View.GONE);
        progressLoading.setVisibility(View.GONE);
        bIsIdle = true;

    }

    /**
     * On page 1 a new adapter is made over arrayOfLatestImage; on later pages the same list has
     * grown, so only a change notice is needed.
     */
    public void setAdapterToListview() {
        int nColumns = MyApp.getNoOfGridColumns();
        if (page == 1) {
            if (getActivity() != null) {
                objAdapter = new LatestGridAdapter(getActivity(), R.layout.row_single_item, arrayOfLatestImage, columnWidth, nColumns);
            }
            grid.setAdapter(objAdapter);
        } else {
            objAdapter.notifyDataSetChanged();
        }
        if (page == 1) {
            grid.setSelection(0);
        } else {
            // After a later page the grid jumps to a fixed number of positions before the end: 32
            // for zero or one column, 35 for two, 40 for three, e.g. a count of 80 with 3 columns
            // selects 40; other counts keep the position.
            int v = grid.getCount();
            if (nColumns == 0 || nColumns == 1)
                grid.setSelection(v - 32);
            else if (nColumns == 2) {
                grid.setSelection(v - 35);
            } else if (nColumns == 3) {
                grid.setSelection(v - 40);
            }
        }
    }

    public void showToast(String msg) {
        Toast.makeText(mcontext, msg, Toast.LENGTH_LONG).show();
    }

    public void AdsDisplay(int pageNumber) {
        // Shows an ad only on pages that divide evenly by the configured number, e.g. 3 gives
        // pages 3, 6 and 9; parseInt throws if that string is not an integer.
        if (pageNumber % Integer.parseInt(getString(R.string.number_of_loadmore_ad)) == 0) {
            interstitial = new InterstitialAd(getActivity());
            interstitial.setAdUnitId(getString(R.string.admob_intertestial_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
            interstitial.show();
            if (!interstitial.isLoaded()) {
                AdRequest adRequest1 = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest1);
            }
            // The listener shows the ad as soon as a load completes, which covers the case where
            // show() above ran before it was ready.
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
     * Runs one page request: the fetch runs on a background thread, and parsing and view updates
     * run on the main thread in onPostExecute.
     */
    private class MyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bIsIdle = false;
            progressLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // params[0] is the page URL; a null or empty result is handled in onPostExecute as no
            // results.
            return JsonUtils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && result.length() != 0) {
                int nColumns = MyApp.getNoOfGridColumns();
                try {
                    JSONObject mainJson = new JSONObject(result);
                    JSONArray jsonArray = null;
                    // Any success value other than "1" is taken as the end of the list.
                    if (mainJson.getString("success").equals("1")) {
                        jsonArray = mainJson.getJSONArray("HD_wallpaper");

                        m_nCached = 0;
                        m_nImages = jsonArray.length();

                        // Cancels the previous page's unfinished prefetch, so its late callbacks
                        // cannot change the counters reset just above.
                        if (imageCaches != null) {
                            for( ImageCache imageCache : imageCaches ) {
                                MyApp.mPicasso.cancelRequest( imageCache );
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

                            // Prefetch runs only for two or three columns: 250 by 250 thumbnails
                            // at high priority, each with its own target counted in ImageCache.
                            if( nColumns == 2 || nColumns == 3 ) {
                                ImageCache imageCache = new ImageCache();
                                // Index i is always the current list size, since one target is
                                // added per item in this loop.
                                imageCaches.add(i, imageCache);

                                MyApp.mPicasso.load(objItem.getThumbUrl())
                                        .resize(250, 250)
                                        .priority(Picasso.Priority.HIGH)
                                        .into(imageCache);
                            }
                        }

                        for (int j = 0; j < arrayOfLatestImage.size(); j++) {
                            ItemLatest objAllBean = arrayOfLatestImage.get(j);
                            allListImage.add(objAllBean.getImageurl());
                            allArrayImage = allListImage.toArray(allArrayImage);
                        }

                        // No prefetch is pending for one column or a page with no images, so the
                        // page is shown immediately.
                        if (nColumns == 1 || m_nImages == 0) {
                            finishLoading();
                            setAdapterToListview();
                        }
                    } else {
                        showToast("No hay mas imagenes");
                        // End reached: hiding the footer removes the load button, and isLoadMore
                        // stops scroll loads.
                        relativeLayout.setVisibility(View.GONE);
                        isLoadMore = false;
                        finishLoading();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A page that can't be read is asked for again, as one with no answer is.
                    finishLoading();
                    page = page - 1;
                }
            } else {
                finishLoading();
                // Stepping page back means the next load asks for this same page number again.
                page = page - 1;
                showToast("No se encontraron resultados!!");
            }
        }
    }

    /**
     * Prefetch target shared by every thumbnail of a page; a success and a failure count the same,
     * so one bad thumbnail cannot hold back the page. With 20 images, the 20th callback of either
     * kind shows the page.
     */
    private class ImageCache implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            m_nCached++;
            if( m_nCached == m_nImages) {
                finishLoading();
                setAdapterToListview();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            m_nCached++;
            if( m_nCached == m_nImages) {
                finishLoading();
                setAdapterToListview();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

    }

    /**
     * Cancels pending prefetch targets so none reports back after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageCaches != null) {
            for( ImageCache imageCache : imageCaches ) {
                MyApp.mPicasso.cancelRequest( imageCache );
            }
            imageCaches.clear();
            imageCaches = null;
        }
    }
}
