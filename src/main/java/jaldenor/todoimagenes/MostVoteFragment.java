/*
 * Shows a paged grid of top-voted wallpapers fetched as JSON, adding each new page below the ones
 * already loaded. onCreateView builds the grid with a footer holding a button and a spinner, then
 * starts MyTask for page 1. Scrolling to the end while idle, or tapping the footer button, raises
 * page and fetches the next one. MyTask.onPostExecute appends the items and rebuilds the
 * full-image URL array handed to the slider. With 2 or 3 columns it waits for ImageCache targets
 * to count every thumbnail before finishLoading and setAdapterToListview run. bIsIdle lets only
 * one fetch run at a time.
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

import com.example.adapter.MostVoteAdapter;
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

public class MostVoteFragment extends Fragment {

    /**
     * Every item loaded so far, across all pages and in order; the adapter is built on this same
     * list, so later pages appear by appending and calling notifyDataSetChanged.
     */
    List<ItemLatest> arrayOfLatestImage;
    private int columnWidth;

    /**
     * Page most recently requested: raised before each fetch and lowered again when the answer is
     * empty or malformed, so the same page is asked for next time.
     */
    int page = 1;
    /**
     * Cleared once the server stops reporting success; after that, reaching the end of the grid no
     * longer loads.
     */
    boolean isLoadMore = true;
    ProgressBar pbar;
    RelativeLayout relativeLayout;

    MostVoteAdapter objAdapter;

    Context mcontext;

    JsonUtils util;

    GridViewWithHeaderAndFooter grid;
    MyApplication MyApp;
    InterstitialAd interstitial;
    /**
     * Scratch list, cleared before each fetch and refilled with the full-image URL of every loaded
     * item; allArrayImage is its array form, sent to the slider.
     */
    ArrayList<String> allListImage;
    String[] allArrayImage;
    /**
     * True only between finishLoading and the next onPreExecute, so scroll and button requests are
     * ignored while a fetch or thumbnail prefetch is running, and before the first load ends.
     */
    private Boolean bIsIdle = false;
    private ProgressBar progressLoading;
    /**
     * One Picasso target per thumbnail of the latest page, kept so a newer page or onDestroy can
     * cancel them.
     */
    private ArrayList<ImageCache> imageCaches = null;
    /**
     * m_nImages is the item count of the latest page; m_nCached counts how many of its thumbnail
     * loads have ended, successfully or not.
     */
    int m_nImages;
    int m_nCached;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        MyApp = MyApplication.getAppInstance();
        setHasOptionsMenu(true);

        // Footer built in code: a full-size button with a centred spinner that stays hidden until
        // a fetch starts.
        relativeLayout = new RelativeLayout(getActivity());

        Button btnLoadMore = new Button(getActivity());
        btnLoadMore.setText(getString(R.string.loading_image));
        btnLoadMore.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        RelativeLayout.LayoutParams layoutParams_Button = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(btnLoadMore, layoutParams_Button);

        progressLoading = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams layoutParams_progress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams_progress.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(progressLoading, layoutParams_progress);
        progressLoading.setVisibility(View.GONE);

        pbar = rootView.findViewById(R.id.progressBar1);
        pbar.setVisibility(View.VISIBLE);

        grid = rootView.findViewById(R.id.latest_grid);
        // Three times the normal friction, so a fling stops sooner.
        grid.setFriction(ViewConfiguration.getScrollFriction() * 3);
        arrayOfLatestImage = new ArrayList<>();
        // A view made again, as the pager does for a far tab, starts over from page 1 with its
        // new list.
        page = 1;
        isLoadMore = true;

        allListImage = new ArrayList<>();
        // Zero-length array, so toArray later allocates one sized to the list.
        allArrayImage = new String[allListImage.size()];

        // The footer is added as not selectable.
        grid.addFooterView(relativeLayout, null, false);

        // Application context, used for the custom toast shown while more images load.
        mcontext = getActivity().getApplicationContext();

        util = new JsonUtils(getActivity());
        InitilizeGridLayout();

        // A tap opens the slider with the tapped position, the current full-image URL array and
        // the current page.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Intent intslider = new Intent(getActivity(), SlideImageActivityNew.class);
                intslider.putExtra("POSITION_ID", position);
                intslider.putExtra("IMAGE_ARRAY", allArrayImage);
                intslider.putExtra("page", page);
                startActivity(intslider);
            }

        });

        // Without a network the loading state ends at once, so bIsIdle turns true and a later
        // scroll or tap can retry.
        if (JsonUtils.isNetworkAvailable(getActivity())) {
            new MyTask().execute("http://wallpapers.example/Apiapp/Api_1_0.php?o=top&p=" + page);
        } else {
            showToast("Sin conexión de red !!");
            finishLoading();

        }

        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads when the last visible position is at least count minus 1; e.g. with count
                // 40, position 39 or more triggers it, but only when scrolling has stopped.
                int threshold = 1;
                int count = grid.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (grid.getLastVisiblePosition() >= count
                            - threshold && isLoadMore && bIsIdle) {

                        if (JsonUtils.isNetworkAvailable(getActivity())) {
                            // Cleared because onPostExecute refills it with every item's URL, not
                            // just the new page's.
                            allListImage.clear();
                            page++;

                            AdsDisplay(page);
                            new MyTask().execute("http://wallpapers.example/Apiapp/Api_1_0.php?o=top&p=" + page);

                            // Custom toast inflated from the toast layout, shown at the bottom 25
                            // pixels up while the next page loads.
                            LayoutInflater inflater = getActivity().getLayoutInflater();

                            // Call toast.xml file for toast layout
                            View layout = inflater.inflate(R.layout.toast, getActivity().findViewById(R.id.toast_layout_root));

                            Toast toast = new Toast(mcontext);
                            toast.setGravity(Gravity.BOTTOM, 0, 25);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(layout);
                            toast.show();

                        } else {
                            showToast("Sin conexion de red !!");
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
                // Same request as the scroll trigger; after the last page the footer holding this
                // button is hidden.
                if (bIsIdle) {
                    if (JsonUtils.isNetworkAvailable(getActivity())) {
                        allListImage.clear();
                        page++;

                        AdsDisplay(page);
                        new MyTask().execute("http://wallpapers.example/Apiapp/Api_1_0.php?o=top&p=" + page);
                    } else
                        showToast("Sin conexion de red !!");
                }
            }
        });

        return rootView;
    }

    /**
     * Fixed-width cells with equal gaps: width = (screen − (columns + 1) × padding) / columns;
     * e.g. 1080 px, 3 columns, 15 px padding gives (1080 − 60) / 3 = 340 px.
     */
    private void InitilizeGridLayout() {
        Resources r = getResources();
        // 5dp gap around and between grid cells
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Constant.GRID_PADDING, r.getDisplayMetrics());

        grid.setNumColumns(MyApp.getNoOfGridColumns());
        columnWidth = (int) ((util.getScreenWidth() - ((MyApp.getNoOfGridColumns() + 1) * padding)) / MyApp.getNoOfGridColumns());

        grid.setColumnWidth(columnWidth);
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);

        grid.setHorizontalSpacing((int) padding);
        grid.setVerticalSpacing((int) padding);
    }

    /**
     * Ends every fetch: hides the full-screen spinner only after page 1, reopens requests via
     * bIsIdle and hides the footer spinner.
     */
    void finishLoading() {
        if (page == 1) {
            pbar.setVisibility(View.GONE);
        }
        bIsIdle = true;
        progressLoading.setVisibility(View.GONE);
    }

    /**
     * Page 1 creates the adapter on arrayOfLatestImage and attaches it; later pages only notify
     * it. Then it scrolls: page 1 to the top, later pages to count minus a fixed offset per column
     * count, e.g. 3 columns and count 80 selects position 40. Other column counts leave the
     * position unchanged.
     */
    public void setAdapterToListview() {
        int nColumns = MyApp.getNoOfGridColumns();
        if (page == 1) {
            if (getActivity() != null) {
                objAdapter = new MostVoteAdapter(getActivity(), R.layout.row_mostvote_item, arrayOfLatestImage, columnWidth, nColumns);
            }
            grid.setAdapter(objAdapter);
        } else {
            objAdapter.notifyDataSetChanged();
        }

        if (page == 1) {
            grid.setSelection(0);
        } else if (nColumns == 0 || nColumns == 1) {
            int v = grid.getCount();
            grid.setSelection(v - 32);
        } else if (nColumns == 2) {
            int v = grid.getCount();
            grid.setSelection(v - 35);
        } else if (nColumns == 3) {
            int v = grid.getCount();
            grid.setSelection(v - 40);
        }
    }

    public void showToast(String msg) {
        Context context = getActivity();
        if (context != null)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an interstitial on pages that are multiples of number_of_loadmore_ad; e.g. with 3,
     * pages 3, 6 and 9. show() is tried right after loadAd, and the listener shows it again once
     * loading ends.
     */
    public void AdsDisplay(int pageNumber) {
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

            // Call show() to show the ad when it's ready
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });
        }
    }

    /**
     * Counts finished thumbnail loads for the latest page; the callback that brings m_nCached up
     * to m_nImages shows the page. Failures count too, so one bad thumbnail cannot hold the page
     * back.
     */
    private class ImageCache implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            m_nCached++;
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

    /**
     * Fetches the JSON on a background thread and parses it on the UI thread in onPostExecute.
     */
    private class MyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks a fetch as running, blocking further requests, and shows the footer spinner.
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

            if ((result == null) || (result.length() == 0)) {
                finishLoading();
                // The page is asked for again on the next request.
                page--;
                showToast("No se encontraron resultados!!");
            } else {
                int nColumns = MyApp.getNoOfGridColumns();
                try {
                    JSONObject mainJson = new JSONObject(result);
                    JSONArray jsonArray = null;

                    // Only "1" in success is parsed as a page of HD_wallpaper items; any other
                    // value is taken as the end of the list.
                    if (mainJson.getString("success").equals("1")) {
                        jsonArray = mainJson.getJSONArray("HD_wallpaper");

                        // Counters are reset before any target is created, so callbacks count only
                        // this page.
                        m_nCached = 0;
                        m_nImages = jsonArray.length();
                        // Pending targets of the previous page are cancelled so their late
                        // callbacks cannot raise the new page's counter.
                        if (imageCaches != null) {
                            for (ImageCache imageCache : imageCaches)
                                MyApp.mPicasso.cancelRequest(imageCache);

                            imageCaches.clear();
                            imageCaches = null;
                        }
                        imageCaches = new ArrayList<>(m_nImages);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objJson = jsonArray.getJSONObject(i);

                            ItemLatest objItem = new ItemLatest();
                            objItem.setImageurl(objJson.getString("image"));
                            objItem.setThumbUrl(objJson.getString("thumbUrl"));
                            objItem.setLike(objJson.getString("like"));
                            arrayOfLatestImage.add(objItem);

                            // With 2 or 3 columns, the grid waits until every thumbnail is in
                            // Picasso's cache; with 1 column or no images it is shown at once below.
                            if (nColumns == 2 || nColumns == 3) {
                                ImageCache imageCache = new ImageCache();
                                // Index i matches the list size at each step, so this is an
                                // append.
                                imageCaches.add(i, imageCache);
                                MyApp.mPicasso.load(objItem.getThumbUrl()).resize(250, 250).priority(Picasso.Priority.HIGH).into(imageCache);
                            }

                        }

                        // Rebuilds the URL list from all items; e.g. after two pages of 20 it
                        // holds 40 URLs, and the last toArray leaves an array of that length.
                        for (int j = 0; j < arrayOfLatestImage.size(); j++) {
                            ItemLatest objAllBean = arrayOfLatestImage.get(j);
                            allListImage.add(objAllBean.getImageurl());
                            allArrayImage = allListImage.toArray(allArrayImage);
                        }

                        // With 1 column nothing is prefetched, and an empty array would start no
                        // target, so no callback would ever finish the load; both cases finish
                        // here.
                        if (nColumns == 1 || m_nImages == 0) {
                            finishLoading();
                            setAdapterToListview();
                        }
                    } else {

                        // Hiding the footer and clearing isLoadMore stops both triggers; page
                        // keeps its value.
                        showToast("No hay mas imagenes");
                        relativeLayout.setVisibility(View.GONE);
                        isLoadMore = false;
                        finishLoading();
                    }


                } catch (JSONException e) {
                    // Malformed JSON ends the load as an empty answer does, so the page is asked
                    // for again.
                    e.printStackTrace();
                    finishLoading();
                    page--;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels pending thumbnail targets so their callbacks no longer reach this fragment's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageCaches != null) {
            for (ImageCache imageCache : imageCaches)
                MyApp.mPicasso.cancelRequest(imageCache);

            imageCaches.clear();
            imageCaches = null;
        }
    }
}
