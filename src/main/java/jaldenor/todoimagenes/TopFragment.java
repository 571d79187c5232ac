/*
 * Shows a paged grid of images fetched as JSON from a remote endpoint, one page per request, and
 * opens a full-screen slider when an image is tapped. onCreateView builds the grid and a footer
 * holding a load-more button and a spinner, then starts MyTask for page 1. Scrolling to the bottom
 * or tapping the footer raises page and starts MyTask again, but only while bIsIdle is true.
 * MyTask parses the reply, appends items to arrayOfLatestImage and rebuilds the URL array passed
 * to the slider. It then either shows the page at once or waits until ImageCache targets have
 * counted every thumbnail preload, after which finishLoading and setAdapterToListview close the
 * cycle.
 */
package jaldenor.todoimagenes;

import android.content.Context;
import android.content.Intent;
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

public class TopFragment extends Fragment {

    GridViewWithHeaderAndFooter grid;
    LatestGridAdapter objAdapter;
    /**
     * Every item loaded so far, across all pages; the adapter is built on this list for page 1,
     * and later pages append to the same list.
     */
    List<ItemLatest> arrayOfLatestImage;
    /**
     * URLs of every loaded image in grid order, handed to the slider on tap; MyTask replaces it
     * with a larger array as items arrive.
     */
    String[] allArrayImage;
    /**
     * Scratch list used to rebuild allArrayImage; it is cleared before each next-page request
     * because MyTask re-adds the URL of every item loaded so far.
     */
    ArrayList<String> allListImage;

    /**
     * Footer spinner shown while any page request is running.
     */
    private ProgressBar progressLoading;
    /**
     * Full-screen spinner shown only until the first page finishes.
     */
    ProgressBar pbar;

    /**
     * Number of the page last requested; it is raised before each next request and lowered again
     * when a request fails.
     */
    int page = 1;
    JsonUtils util;
    MyApplication MyApp;

    InterstitialAd interstitial;
    Context mcontext;
    /**
     * Cleared for good once the server reports no more images, which stops scroll-triggered loads.
     */
    boolean isLoadMore = true;
    RelativeLayout relativeLayout;
    private int columnWidth;
    /**
     * True means idle and ready for the next page. MyTask.onPreExecute sets it
     * false and finishLoading sets it back to true, so a request is only started while none is in
     * flight.
     */
    private Boolean bIsIdle = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);

        MyApp = MyApplication.getAppInstance();
        setHasOptionsMenu(true);

        // The footer is built in code: the button fills the layout and the spinner sits centred on
        // top of it.
        relativeLayout = new RelativeLayout(getActivity());
        Button btnLoadMore = new Button(getActivity());
        btnLoadMore.setText(getString(R.string.loading_image));
        btnLoadMore.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        RelativeLayout.LayoutParams layoutParams_Button = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(btnLoadMore, layoutParams_Button);

        progressLoading = new ProgressBar(getActivity(), null,
                android.R.attr.progressBarStyle);

        RelativeLayout.LayoutParams layoutParams_progress = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams_progress.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(progressLoading, layoutParams_progress);

        progressLoading.setVisibility(View.GONE); // hide progress bar

        pbar = rootView.findViewById(R.id.progressBar1);
        pbar.setVisibility(View.VISIBLE);

        grid = rootView.findViewById(R.id.latest_grid);
        // Triple the default scroll friction so flings stop sooner.
        grid.setFriction(ViewConfiguration.getScrollFriction() * 3);

        arrayOfLatestImage = new ArrayList<>();
        // A view made again, as the pager does for a far tab, starts over from page 1 with its
        // new list.
        page = 1;
        isLoadMore = true;
        allListImage = new ArrayList<>();
        // A zero-length array; toArray returns a new array of the right size once the list holds
        // more elements than this.
        allArrayImage = new String[allListImage.size()];

        // Passing false makes the footer row not selectable as a grid item.
        grid.addFooterView(relativeLayout, null, false);

        // The application context is used for the custom toast in the scroll listener.
        mcontext = getActivity().getApplicationContext();

        // utility methods
        util = new JsonUtils(getActivity());
        // Must run before any MyTask result arrives, because setAdapterToListview passes
        // columnWidth to the adapter.
        InitilizeGridLayout(); // Gridview dimensions
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The slider receives the tapped position, the URLs of all loaded images and the
                // current page number.
                Intent intslider = new Intent(getActivity(), SlideImageActivityNew.class);
                intslider.putExtra("POSITION_ID", position);
                intslider.putExtra("IMAGE_ARRAY", allArrayImage);
                intslider.putExtra("page", page);
                startActivity(intslider);

            }
        });




        // Get data from server
        if (JsonUtils.isNetworkAvailable(getActivity())) {
            // bIsIdle stays false until finishLoading runs, so neither the scroll listener nor the
            // button can start a second request meanwhile.
            new MyTask().execute("http://images.example/Apiapp/Api_1_0.php?o=populares&p=" + page);
        } else {
            showToast("Sin conexión de red !!");
            // Without a network, this still hides the full-screen spinner, because page is 1, and
            // sets bIsIdle so that a later scroll or tap can start a request.
            finishLoading();
        }
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // What is the bottom item that is visible
                int threshold = 1;
                int count = grid.getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    // With threshold 1 and a grid of 40 entries, this passes once position 39, the
                    // last one, is visible after scrolling stops.
                    if (grid.getLastVisiblePosition() >= count - threshold) {
                        if (isLoadMore) {
                            if (bIsIdle) {
                                // Get data from server
                                if (JsonUtils.isNetworkAvailable(getActivity())) {
                                    // Cleared because MyTask rebuilds the URL list from every item
                                    // in arrayOfLatestImage, so keeping it would duplicate the
                                    // earlier URLs.
                                    allListImage.clear();

                                    page++;
                                    // The ad check uses the page number that is about to be
                                    // requested.
                                    AdsDisplay(page);

                                    new MyTask().execute("http://images.example/Apiapp/Api_1_0.php?o=populares&p=" + page);

                                    LayoutInflater inflater = getActivity().getLayoutInflater();
                                    View layout = inflater.inflate(R.layout.toast, getActivity().findViewById(R.id.toast_layout_root));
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
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        // Load More Data
        btnLoadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the scroll path, isLoadMore is not checked here; the footer holding this
                // button is hidden when isLoadMore turns false.
                if (bIsIdle) {
                    // Get data from server
                    if (JsonUtils.isNetworkAvailable(getActivity())) {
                        allListImage.clear();
                        page++;
                        AdsDisplay(page);

                        new MyTask().execute("http://images.example/Apiapp/Api_1_0.php?o=populares&p=" + page);
                    } else {
                        showToast("Sin conexión de red !!");
                    }
                }
            }
        });
        return rootView;
    }

    private void InitilizeGridLayout() {

        // Converts the dp padding constant to pixels for the current screen.
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                Constant.GRID_PADDING, getResources().getDisplayMetrics());

        grid.setNumColumns(MyApp.getNoOfGridColumns());
        // Splits the screen width, minus one padding gap per column plus one, evenly among the
        // columns; for example, a 1080 px screen with 10 px padding and 3 columns gives (1080 -
        // 40) / 3, truncated to 346.
        columnWidth = (int) ((util.getScreenWidth() - ((MyApp
                .getNoOfGridColumns() + 1) * padding)) / MyApp
                .getNoOfGridColumns());
        grid.setColumnWidth(columnWidth);
        // NO_STRETCH keeps each column at exactly the computed width.
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        grid.setHorizontalSpacing((int) padding);
        grid.setVerticalSpacing((int) padding);
    }

    /**
     * The full-screen spinner only belongs to the first load, while the footer spinner covers
     * later pages. Setting bIsIdle to true here reopens loading.
     */
    void finishLoading() {
        if (page == 1) {
            pbar.setVisibility(View.GONE);
        }
        progressLoading.setVisibility(View.GONE);
        bIsIdle = true;

    }

    /**
     * Attaches a new adapter over arrayOfLatestImage on page 1, and on later pages only notifies
     * the existing adapter, since those pages append to the same list. It then jumps to the top on
     * page 1, or otherwise moves the selection back from the end by a fixed count for each column
     * setting. With 2 columns and 100 entries, the selection becomes 65. Column counts above 3
     * leave the position unchanged.
     */
    public void setAdapterToListview() {
        int nColumns = MyApp.getNoOfGridColumns();
        if (page == 1) {
            if (getActivity() != null) {
                objAdapter = new LatestGridAdapter(getActivity(),
                        R.layout.row_single_item, arrayOfLatestImage,
                        columnWidth, nColumns);
            }
            grid.setAdapter(objAdapter);
        } else {
            objAdapter.notifyDataSetChanged();
        }

        if (page == 1) {
            grid.setSelection(0);
        } else {
            int v = grid.getCount();
            if (nColumns == 0 || nColumns == 1) {
                grid.setSelection(v - 32);
            } else if (nColumns == 2) {
                grid.setSelection(v - 35);
            } else if (nColumns == 3) {
                grid.setSelection(v - 40);
            }
        }
    }

    /**
     * A reply that arrives after the fragment is detached finds no activity and shows nothing.
     */
    public void showToast(String msg) {
        Context context = getActivity();
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Targets for the current page's thumbnail preloads; Picasso holds Target objects only weakly,
     * so this list keeps them referenced until their callbacks run.
     */
    private ArrayList<ImageCache> imageCaches = null;
    /**
     * Callbacks received so far and thumbnails expected for the current page; MyTask resets both
     * before starting preloads.
     */
    int m_nCached, m_nImages;
    /**
     * Each callback, whether success or failure, counts one thumbnail, and the callback that makes
     * m_nCached equal m_nImages ends loading and shows the page. With 4 thumbnails, the fourth
     * callback triggers this, whatever order they arrive in.
     */
    private class ImageCache implements Target{

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            m_nCached++;
            if(m_nCached == m_nImages){
                finishLoading();
                setAdapterToListview();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            m_nCached++;
            if(m_nCached == m_nImages){
                finishLoading();
                setAdapterToListview();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Fetches one page on a background thread and handles the reply on the main thread. An empty
     * or unparsable reply undoes the page step, and a success flag other than "1" ends paging.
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

            return JsonUtils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ((null != result) && (0 != result.length())) {

                int nColumns = MyApp.getNoOfGridColumns();
                try {
                    JSONObject mainJson = new JSONObject(result);
                    if (mainJson.getString("success").equals("1")) {
                        JSONArray jsonArray = mainJson
                                .getJSONArray("HD_wallpaper");

                        // Counters restart at zero for this page, before any of its preloads can
                        // report back.
                        m_nCached = 0;
                        m_nImages = jsonArray.length();

                        // Preloads left from an earlier page are cancelled so their late callbacks
                        // cannot raise the new counter.
                        if (imageCaches != null) {
                            for(ImageCache imageCache : imageCaches) {
                                MyApp.mPicasso.cancelRequest(imageCache);
                            }

                            imageCaches.clear();
                            imageCaches = null;
                        }
                        imageCaches = new ArrayList<>(m_nImages);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objJson = jsonArray
                                    .getJSONObject(i);
                            ItemLatest objItem = new ItemLatest();
                            objItem.setImageurl(objJson
                                    .getString("image"));
                            objItem.setThumbUrl(objJson
                                    .getString("thumbUrl"));
                            arrayOfLatestImage.add(objItem);

                            // Thumbnails are preloaded only for 2 or 3 columns, and those pages
                            // show once every target reports back. With 1 column or no images the
                            // page is shown immediately below.
                            if(nColumns == 2 || nColumns == 3) {
                                ImageCache imageCache = new ImageCache();
                                // Every iteration on this path adds one target, so index i equals
                                // the list size and the call appends.
                                imageCaches.add(i, imageCache);

                                MyApp.mPicasso
                                        .load(objItem.getThumbUrl())
                                        .resize(250, 250)
                                        .priority(Picasso.Priority.HIGH)
                                        .into(imageCache);
                            }
                        }

                        // Walks every item loaded so far, not only this page, so that URL
                        // positions match grid positions; after two pages of 20 items, the list
                        // holds 40 URLs.
                        for (int j = 0; j < arrayOfLatestImage.size(); j++) {

                            ItemLatest objAllBean = arrayOfLatestImage.get(j);
                            allListImage.add(objAllBean.getImageurl());
                            //adding images to array
                            allArrayImage = allListImage
                                    .toArray(allArrayImage);

                        }

                        if(nColumns == 1 || m_nImages == 0){
                            finishLoading();
                            setAdapterToListview();
                        }

                    } else {
                        showToast("No hay mas imagenes");
                        // Hiding the footer removes the load-more button, and clearing isLoadMore
                        // stops the scroll path.
                        relativeLayout.setVisibility(View.GONE);
                        isLoadMore = false;

                        finishLoading();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishLoading();
                    // Undoing the page step makes the next request ask for this same page again;
                    // finishLoading runs first, so on page 1 it still hides the full-screen
                    // spinner.
                    page--;
                }

            } else {
                finishLoading();
                // The failed page is asked for again on the next request.
                page--;
                showToast("No se encontraron resultados!!");
            }

        }
    }

    /**
     * Shows an interstitial on every page number divisible by a count read from a string resource;
     * if that count were 3, pages 3, 6 and 9 would qualify. The listener also shows the ad once it
     * finishes loading.
     */
    public void AdsDisplay(int pageNumber) {

        if (pageNumber % Integer.parseInt(getString(R.string.number_of_loadmore_ad)) == 0) {
            interstitial = new InterstitialAd(getActivity());
            interstitial.setAdUnitId(getString(R.string.admob_intertestial_id));

            AdRequest areq = new AdRequest.Builder().build();
            interstitial.loadAd(areq);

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels outstanding thumbnail preloads so their targets stop reporting to a destroyed
        // fragment.
        if (imageCaches != null) {
            for (ImageCache imageCache : imageCaches) {
                MyApp.mPicasso.cancelRequest(imageCache);
            }
            imageCaches.clear();
            imageCaches = null;
        }

    }

}
