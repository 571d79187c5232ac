/*
 * Shows a paged grid of the newest images for the category in Constant.CATEGORY_NAME, fetched page
 * by page as JSON from an HTTP API. onCreateView builds the grid and a footer holding a load-more
 * button and a spinner, then starts MyTask for page 1. Scrolling to the bottom or pressing the
 * button raises page and starts another MyTask, gated by bIsIdle. MyTask appends the parsed items
 * and rebuilds the URL array handed to the slide activity. With two or three columns it waits
 * until every thumbnail has been preloaded through Picasso ImageCache targets before finishLoading
 * and setAdapterToListview run; otherwise it calls them at once.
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

/**
 * The listeners, the AsyncTask's onPreExecute and onPostExecute, and the Picasso target callbacks
 * all run on the main thread, and doInBackground touches no field, so the shared counters and
 * flags need no locking.
 */
@SuppressWarnings("ResourceType")
public class CategoryRecentFragment extends Fragment {

    GridViewWithHeaderAndFooter grid;
    JsonUtils util;
    LatestGridAdapter objAdapter;

    Context mcontext;
    List<ItemLatest> arrayOfLatestImage;
    /**
     * Number of the last page requested. It is raised before each request and lowered again when a
     * response is empty or cannot be parsed, so the next attempt asks for the same page.
     */
    int page = 1;
    /**
     * Cleared once the server answers without success "1"; from then on scrolling starts no more
     * requests.
     */
    boolean isLoadMore = true;
    MyApplication MyApp;

    ProgressBar pbar;
    RelativeLayout relativeLayout;
    private ProgressBar progressLoading;

    private int columnWidth;
    InterstitialAd interstitial;

    /**
     * Full-image URLs for every item loaded so far, in grid order. It is cleared before each fetch
     * and refilled from arrayOfLatestImage afterwards.
     */
    ArrayList<String> allListImage;
    /**
     * Array form of allListImage passed to the slide activity; a grid position indexes straight
     * into it because both follow arrayOfLatestImage's order.
     */
    String[] allArrayImage;
    /**
     * True means no request is running and another page may be fetched.
     * MyTask.onPreExecute clears it and finishLoading sets it again, so the scroll listener and
     * the button cannot start overlapping page requests.
     */
    private Boolean bIsIdle = false;

    /**
     * Targets for the current page's thumbnail preloads. Keeping them in this list keeps them
     * reachable while their requests run, and they are cancelled before the next page's targets
     * are made and in onDestroy.
     */
    private ArrayList<ImageCache> imageCaches = null;

    /**
     * m_nImages is the item count of the latest page; m_nCached counts how many of its thumbnail
     * loads have ended, either loaded or failed. When the two match, the page is shown.
     */
    int m_nImages, m_nCached;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        MyApp = MyApplication.getAppInstance();
        setHasOptionsMenu(true);

        // set load more button and progress bar
        relativeLayout = new RelativeLayout(getActivity());
        Button btnLoadMore = new Button(getActivity());
        btnLoadMore.setText(getString(R.string.loading_image));
        btnLoadMore.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        RelativeLayout.LayoutParams layoutParams_Button = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(btnLoadMore, layoutParams_Button); // added load more button in relative layout


        // added progress bar to the layout
        progressLoading = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams layoutParams_progress = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams_progress.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(progressLoading, layoutParams_progress);
        progressLoading.setVisibility(View.GONE);

        pbar = rootView.findViewById(R.id.progressBar1);
        pbar.setVisibility(View.VISIBLE);

        grid = rootView.findViewById(R.id.latest_grid);
        // Triples the platform scroll friction so flings stop sooner.
        grid.setFriction(ViewConfiguration.getScrollFriction() * 3);

        arrayOfLatestImage = new ArrayList<ItemLatest>();
        // A view made again, as the pager does for a far tab, starts over from page 1 with its
        // new list.
        page = 1;
        isLoadMore = true;

        allListImage = new ArrayList<String>();
        // Starts as a zero-length array, so a click before any data arrives passes an empty array.
        allArrayImage = new String[allListImage.size()];

        grid.addFooterView(relativeLayout, null, false);

        mcontext = getActivity().getApplicationContext();
        util = new JsonUtils(getActivity());

        // Must run before the first MyTask finishes, because the adapter built in
        // setAdapterToListview takes columnWidth.
        InitilizeGridLayout();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                Intent intslider = new Intent(getActivity(), SlideImageActivityNew.class);
                intslider.putExtra("POSITION_ID", position);
                intslider.putExtra("IMAGE_ARRAY", allArrayImage);
                // The current page number goes along with the position and the URL array of all
                // pages loaded so far.
                intslider.putExtra("page", page);
                startActivity(intslider);
            }

        });
        if (JsonUtils.isNetworkAvailable(getActivity())) {
            new MyTask()
                    .execute("http://imagehost.example/Apiapp/Api_1_0.php?o=recientes&a=" + Constant.CATEGORY_NAME + "&p=" + page);
        } else {
            showToast("Sin conexión de red !!");
            // Without a network the first request is skipped, but finishLoading still hides the
            // full-screen spinner and marks the fragment idle, so the button or scrolling can
            // start a request later.
            finishLoading();
        }

        grid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                int threshold = 1;
                int count = grid.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    // With threshold 1 and a count of 40, loading starts once position 39, the
                    // last one, is visible and the list has stopped scrolling.
                    if (grid.getLastVisiblePosition() >= count
                            - threshold && isLoadMore && bIsIdle) {
                        if (JsonUtils.isNetworkAvailable(getActivity())) {
                            // Cleared because MyTask rebuilds the list from every item in
                            // arrayOfLatestImage, not just the new page.
                            allListImage.clear();
                            page = page + 1;
                            AdsDisplay(page);
                            new MyTask()
                                    .execute("http://imagehost.example/Apiapp/Api_1_0.php?o=recientes&a=" + Constant.CATEGORY_NAME + "&p=" + page);

                            // Shows a custom toast inflated from R.layout.toast, 25 pixels above
                            // the bottom edge.
                            LayoutInflater inflater = getActivity().getLayoutInflater();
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

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        btnLoadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only bIsIdle gates the button. Once no pages remain, the footer holding the
                // button is hidden instead.
                if (bIsIdle) {
                    if (JsonUtils.isNetworkAvailable(getActivity())) {
                        allListImage.clear();
                        page = page + 1;
                        AdsDisplay(page);
                        new MyTask()
                                .execute("http://imagehost.example/Apiapp/Api_1_0.php?o=recientes&a=" + Constant.CATEGORY_NAME + "&p=" + page);

                    } else {

                        showToast("Sin conexión de red !!");

                    }
                }
            }
        });


        return rootView;
    }

    private void InitilizeGridLayout() {
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Constant.GRID_PADDING,
                getResources().getDisplayMetrics());
        // Column count plus one padding gaps are taken off the screen width because the grid pads
        // both edges and spaces every column. With a 1080 px screen, 3 columns and 12 px padding,
        // the width is (1080 − 48) / 3 = 344.
        columnWidth = (int) ((util.getScreenWidth() - ((MyApp
                .getNoOfGridColumns() + 1) * padding)) / MyApp.getNoOfGridColumns());

        grid.setNumColumns(MyApp.getNoOfGridColumns());
        grid.setColumnWidth(columnWidth);
        // NO_STRETCH keeps each column at exactly columnWidth, so the sizes the adapter receives
        // match the drawn cells.
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        grid.setHorizontalSpacing((int) padding);
        grid.setVerticalSpacing((int) padding);
    }

    void finishLoading() {

        // The full-screen spinner is used only for the first page; later pages show only the
        // footer spinner.
        if (page == 1) {
            pbar.setVisibility(View.GONE);
        }

        progressLoading.setVisibility(View.GONE);
        bIsIdle = true;
    }

    public void setAdapterToListview() {
        int column = MyApp.getNoOfGridColumns();
        // Page 1 creates and attaches the adapter over arrayOfLatestImage. Later pages have
        // already appended to that same list, so a change notification is enough.
        if (page == 1) {
            if (getActivity() != null) {
                objAdapter = new LatestGridAdapter(getActivity(),
                        R.layout.row_single_item, arrayOfLatestImage,
                        columnWidth, column);
            }
            grid.setAdapter(objAdapter);
        } else {
            objAdapter.notifyDataSetChanged();
        }

        if (page == 1) {
            grid.setSelection(0);
        } else {
            // Moves the selection back from the end by a fixed amount per column count. With 2
            // columns and a count of 60, the selection becomes 25. Column counts other than 0 to 3
            // leave the selection unchanged.
            int index = grid.getCount();
            switch (column) {
                case 0:
                    grid.setSelection(index - 32);
                    break;
                case 1:
                    grid.setSelection(index - 32);
                    break;
                case 2:
                    grid.setSelection(index - 35);
                    break;
                case 3:
                    grid.setSelection(index - 40);
                    break;
            }
        }
    }

    public void showToast(String msg) {
        Context context = getActivity();
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public void AdsDisplay(int pageNumber) {

        // The divisor comes from a string resource. If it were 3, pages 3, 6, 9 and so on would
        // show an ad; page 1 never reaches here because this is called only after page is raised.
        if (pageNumber % Integer.parseInt(getString(R.string.number_of_loadmore_ad)) == 0) {
            interstitial = new InterstitialAd(getActivity());
            interstitial.setAdUnitId(getString(R.string.admob_intertestial_id));

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
            // show is called straight after loadAd, and the listener set below calls show again
            // once the ad has loaded.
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
        // Cancelling the pending preloads stops their callbacks from running finishLoading and
        // setAdapterToListview after the fragment is destroyed.
        if (imageCaches != null) {
            for (ImageCache imageCache : imageCaches)
                MyApp.mPicasso.cancelRequest(imageCache);
            imageCaches.clear();
            imageCaches = null;
        }
    }

    /**
     * Picasso target used only to count finished thumbnail preloads. A failure counts the same as
     * a success, so one broken thumbnail cannot hold the page back.
     */
    private class ImageCache implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            m_nCached++;
            // Equality is reached once per page, so the adapter is set or notified only once per
            // page.
            if (m_nCached == m_nImages) {
                finishLoading();
                setAdapterToListview();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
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


    private class MyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared here, on the main thread before the fetch starts, so a second scroll or
            // click cannot start an overlapping request.
            bIsIdle = false;
            progressLoading.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs off the main thread and only fetches the text; all parsing and view work waits
            // for onPostExecute.
            return JsonUtils.getJSONString(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // An empty or missing response still calls finishLoading, which hides the spinners and
            // allows another attempt at the same page.
            if (null == result || result.length() == 0) {
                finishLoading();
                // finishLoading runs before the decrement, so a failed first page hides the
                // full-screen spinner and leaves page at 0; the next request then raises it back
                // to 1.
                page = page - 1;
                showToast("No se encontraron resultados!!");
            } else {
                int nColumns = MyApp.getNoOfGridColumns();
                try {
                    JSONObject mainJson = new JSONObject(result);

                    // Any success value other than "1" is read as the end of the list.
                    if (mainJson.getString("success").equals("1")) {
                        JSONArray jsonArray = mainJson.getJSONArray("HD_wallpaper");
                        // Load images to the cache
                        m_nCached = 0;
                        m_nImages = jsonArray.length();
                        // Earlier targets are cancelled once the counters are reset, so callbacks
                        // left over from the previous page cannot advance the new page's count.
                        if (imageCaches != null) {
                            for (ImageCache imageCache : imageCaches)
                                MyApp.mPicasso.cancelRequest(imageCache);
                            imageCaches.clear();
                            imageCaches = null;
                        }
                        imageCaches = new ArrayList<ImageCache>(m_nImages);
                        JSONObject objJson;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            objJson = jsonArray.getJSONObject(i);

                            ItemLatest objItem = new ItemLatest();
                            objItem.setImageurl(objJson.getString("image"));
                            objItem.setThumbUrl(objJson.getString("thumbUrl"));
                            arrayOfLatestImage.add(objItem);

                            // Load images to the cache

                            if (nColumns == 2 || nColumns == 3) {
                                ImageCache imageCache = new ImageCache();

                                // Index i always equals the list size here, because the column
                                // test gives the same result for every item on the page.
                                imageCaches.add(i, imageCache);

                                int Width_preload = 250;
                                int Height_preload = 250;

                                // Thumbnails are fetched at 250 by 250 with high priority, so they
                                // are likely ready when the grid draws them.
                                MyApp.mPicasso
                                        .load(objItem.getThumbUrl())
                                        .resize(Width_preload, Height_preload)
                                        .priority(Picasso.Priority.HIGH)
                                        .into(imageCache);
                            }
                        }

                        // allListImage was cleared before the request, so this loop refills it
                        // with every item from every page, keeping URL indexes aligned with grid
                        // positions.
                        for (int i = 0; i < arrayOfLatestImage.size(); i++) {
                            ItemLatest objAllBean = arrayOfLatestImage.get(i);
                            allListImage.add(objAllBean.getImageurl());

                            // toArray allocates a new array whenever the one passed in is too
                            // small, so after the loop allArrayImage holds every URL.
                            allArrayImage = allListImage.toArray(allArrayImage);
                        }

                        // set Adapter here only for 1 column view or a page with no images
                        if (nColumns == 1 || m_nImages == 0) {
                            finishLoading();
                            setAdapterToListview();
                        }
                    } else {
                        showToast("No hay mas imagenes");
                        // Hiding the footer also hides the load-more button, so no further pages
                        // can be requested.
                        relativeLayout.setVisibility(View.GONE);
                        isLoadMore = false;

                        finishLoading();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishLoading();
                    // A malformed response counts like an empty one: the page number is lowered so
                    // the next attempt asks for the same page.
                    page = page - 1;
                }

            }

        }

    }
}
