/*
 * Shows a paged grid of top wallpapers for the category in Constant.CATEGORY_NAME, fetched as JSON
 * one page at a time. onCreateView builds the grid with a footer button and spinner, then starts
 * MyTask for page 1. The footer click and a scroll to the end both raise page and start MyTask
 * again, but only while bIsIdle is true. MyTask appends each page to arrayOfLatestImage. With two
 * or three columns it pre-fetches the thumbnails through ImageCache targets, whose callbacks count
 * up to m_nImages before finishLoading and setAdapterToListview show the page. onPreExecute clears
 * bIsIdle and finishLoading sets it again, so a new page request waits for the current one to end.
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

public class CategoryTopFragment extends Fragment {
    /**
     * False from MyTask.onPreExecute until finishLoading runs. The load-more button and the scroll
     * listener do nothing while it is false.
     */
    private Boolean bIsIdle = false;
    RelativeLayout relativeLayout;
    private int columnWidth;
    Context mcontext;
    JsonUtils util;
    ProgressBar pbar;
    private ProgressBar progressLoading;
    GridViewWithHeaderAndFooter grid;
    LatestGridAdapter objAdapter;
    MyApplication MyApp;
    InterstitialAd interstitial;
    /**
     * URLs of the full-size images across every loaded page. They are rebuilt after each page and
     * passed as an array to the slider activity.
     */
    ArrayList<String> allListImage;
    String[] allArrayImage;
    List<ItemLatest> arrayOfLatestImage;
    /**
     * The 1-based page number sent as the p parameter. It is taken back by one when a request
     * fails, so the same page is asked for again.
     */
    int page = 1;
    /**
     * Set to false once the server reports no more images, which stops scroll-triggered loading
     * for this view.
     */
    boolean isLoadMore = true;
    /**
     * Targets for the current page's thumbnail requests. They are kept in this list so they stay
     * referenced while Picasso loads, and are cancelled when a new page arrives or the fragment is
     * destroyed.
     */
    private ArrayList<ImageCache> imageCaches = null;
    /**
     * m_nCached counts thumbnail callbacks, whether loaded or failed, against m_nImages, the
     * number of entries in the current page.
     */
    int m_nCached, m_nImages;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container,
                false);

        MyApp = MyApplication.getAppInstance();
        setHasOptionsMenu(true);
        relativeLayout = new RelativeLayout(getActivity());

        Button btnLoadMore = new Button(getActivity());
        btnLoadMore.setText(getString(R.string.loading_image));
        btnLoadMore.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        RelativeLayout.LayoutParams layoutParams_Button = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        relativeLayout.addView(btnLoadMore, layoutParams_Button);

        progressLoading = new ProgressBar(getActivity(), null,
                android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams layoutParams_progress = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_progress.addRule(RelativeLayout.CENTER_IN_PARENT);

        relativeLayout.addView(progressLoading, layoutParams_progress);
        progressLoading.setVisibility(View.GONE);

        pbar = rootView.findViewById(R.id.progressBar1);
        pbar.setVisibility(View.VISIBLE);
        grid = rootView.findViewById(R.id.latest_grid);
        // Tripling the scroll friction makes flings stop sooner.
        grid.setFriction(ViewConfiguration.getScrollFriction() * 3f);

        arrayOfLatestImage = new ArrayList<>();
        // A view made again, as the pager does for a far tab, starts over from page 1 with its
        // new list.
        page = 1;
        isLoadMore = true;
        allListImage = new ArrayList<>();
        // Starts as a zero-length array. The toArray call in onPostExecute allocates a larger one
        // once URLs exist.
        allArrayImage = new String[allListImage.size()];
        // The button-and-spinner layout becomes a non-selectable footer under the grid.
        grid.addFooterView(relativeLayout, null, false);
        mcontext = getActivity().getApplicationContext();
        util = new JsonUtils(getActivity());
        InitilizeGridLayout();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The slider gets the tapped position, all loaded image URLs and the current page.
                // Positions line up with the URLs because both follow the order of
                // arrayOfLatestImage.
                Intent intslider = new Intent(getActivity(), SlideImageActivityNew.class);
                intslider.putExtra("POSITION_ID", position);
                intslider.putExtra("IMAGE_ARRAY", allArrayImage);
                intslider.putExtra("page", page);
                startActivity(intslider);
            }
        });
        if (JsonUtils.isNetworkAvailable(getActivity())) {
            new MyTask().execute("http://wallpaper-api.example/Apiapp/Api_1_0.php?o=top&a=" + Constant.CATEGORY_NAME + "&p=" + page);
        } else {
            showToast("Sin conexión de red !!");
            finishLoading();
        }
        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                if (bIsIdle) {
                    if (JsonUtils.isNetworkAvailable(getActivity())) {
                        // Cleared before each request because onPostExecute refills it from the
                        // whole of arrayOfLatestImage, not only the new page.
                        allListImage.clear();
                        page = page + 1;
                        AdsDisplay(page);
                        new MyTask().execute("http://wallpaper-api.example/Apiapp/Api_1_0.php?o=top&a=" + Constant.CATEGORY_NAME + "&p=" + page);
                    } else {
                        showToast("Sin conexión de red !!");
                    }
                }
            }
        });

        grid.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = grid.getCount();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // With threshold 1, a grid whose getCount is 31 triggers loading once position
                    // 30 or later is visible after scrolling stops.
                    if (grid.getLastVisiblePosition() >= count
                            - threshold) {


                        if (isLoadMore) {

                            if (bIsIdle) {
                                if (JsonUtils
                                        .isNetworkAvailable(getActivity())) {
                                    allListImage.clear();
                                    page = page + 1;
                                    AdsDisplay(page);
                                    new MyTask().execute("http://wallpaper-api.example/Apiapp/Api_1_0.php?o=top&a=" +
                                            Constant.CATEGORY_NAME + "&p=" + page);
                                    // A custom toast from R.layout.toast appears at the bottom, 25
                                    // pixels up, each time a scroll starts a load.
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
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        return rootView;
    }

    private void InitilizeGridLayout() {
        // Converts the grid padding from dp to pixels for the current screen density.
        final float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Constant.GRID_PADDING,
                getResources().getDisplayMetrics());

        // Spreads the screen width over the columns after n+1 padding gaps. For example, width
        // 1080, 3 columns and 10 px padding give (1080 - 40) / 3 = 346.
        columnWidth = (int) ((util.getScreenWidth() - ((MyApp
                .getNoOfGridColumns() + 1) * padding)) / MyApp
                .getNoOfGridColumns());

        grid.setNumColumns(MyApp.getNoOfGridColumns());
        grid.setColumnWidth(columnWidth);
        // NO_STRETCH keeps each column at exactly columnWidth, matching the width given to the
        // adapter.
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        grid.setHorizontalSpacing((int) padding);
        grid.setVerticalSpacing((int) padding);

    }

    void finishLoading()
    {
        // The full-screen progress bar covers only the first page. Later pages use the footer
        // spinner.
        if(page==1)
        {
            pbar.setVisibility(View.GONE);
        }
        progressLoading.setVisibility(View.GONE);
        bIsIdle = true;
    }

    public void setAdapterToListview() {
        int nColumn = MyApp.getNoOfGridColumns();
        // The adapter is built once, on page 1, around arrayOfLatestImage. Later pages add to that
        // same list, so notifying the adapter is enough.
        if (page == 1) {
            if (getActivity() != null) {
                objAdapter = new LatestGridAdapter(getActivity(),R.layout.row_single_item, arrayOfLatestImage, columnWidth,nColumn);
            }
            grid.setAdapter(objAdapter);
        } else {
            objAdapter.notifyDataSetChanged();
        }
        if (page == 1) {
            grid.setSelection(0);
        } else {
            // Moves the selection back a fixed amount that depends on the column count. With 2
            // columns and a count of 100, the selection goes to 100 - 30 - 5 = 65.
            int nNumber = grid.getCount();
            if(nColumn==0 || nColumn == 1) {
                grid.setSelection(nNumber - 28 - 4);
            }
            else if(nColumn == 2)
            {
                grid.setSelection(nNumber - 30 - 5);
            }
            else if(nColumn == 3)
            {
                grid.setSelection(nNumber - 30 - 10);
            }
        }
    }

    public void showToast(String msg) {
        Context context = getActivity();
        if (context != null) {
            Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
        }

    }

    public void AdsDisplay(int pageNumber) {
        // An interstitial is requested only on pages that are multiples of
        // R.string.number_of_loadmore_ad. If that value is 3, this happens on pages 3, 6, 9 and so
        // on.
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
            // The listener shows the interstitial once its load completes.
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

        // Cancels pending thumbnail requests so no callback reaches this fragment after it is
        // destroyed.
        if (imageCaches != null) {
            for (ImageCache imageCache : imageCaches) {
                MyApp.mPicasso.cancelRequest(imageCache);
            }

            imageCaches.clear();
            imageCaches = null;
        }
    }

    /**
     * A Picasso target used only to count finished thumbnail loads. Its bitmap is not kept.
     */
    private class ImageCache implements Target
    {
        public ImageCache ()
        {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            m_nCached ++;
            // Uses equality, so it fires once per page when the last callback arrives. It never
            // fires if the page had zero images; onPostExecute shows such a page.
            if(m_nCached == m_nImages)
            {
                finishLoading();
                setAdapterToListview();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed thumbnail counts the same as a loaded one, so one bad URL cannot hold back
            // the page.
            m_nCached ++;
            if(m_nCached == m_nImages)
            {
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
            bIsIdle = false;
            progressLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns the raw response text. An empty or null result is handled in onPostExecute.
            return JsonUtils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result != null && result.length() != 0) {
                int nColumns = MyApp.getNoOfGridColumns();

                try {
                    JSONObject mainJson = new JSONObject(result);
                    // Only a success value of "1" means a page of images. Any other value is
                    // treated as the end of the list.
                    if (mainJson.getString("success").equals("1")) {
                        JSONArray jsonArray = mainJson
                                .getJSONArray("HD_wallpaper");

                        // The counters are reset before any request starts, so callbacks from this
                        // page compare against this page's size.
                        m_nCached = 0;
                        m_nImages = jsonArray.length();
                        // Cancels the previous page's targets so their late callbacks cannot raise
                        // the new count.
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
                            // Thumbnails are pre-fetched only for two or three columns. Other
                            // column counts rely on the direct display path below, or on none.
                            if (nColumns == 2 || nColumns == 3) {
                                ImageCache imageCache = new ImageCache();
                                imageCaches.add(i, imageCache);
                                // Each thumbnail is resized to 250 by 250 at high priority.
                                MyApp.mPicasso.load(objItem.getThumbUrl())
                                        .resize(250, 250)
                                        .priority(Picasso.Priority.HIGH)
                                        .into(imageCache);
                            }
                        }

                        // Goes over every page loaded so far, so index i in allArrayImage matches
                        // grid position i.
                        for (int i = 0; i < arrayOfLatestImage.size(); i++)
                        {
                            ItemLatest objAllBean = arrayOfLatestImage.get(i);
                            allListImage.add(objAllBean.getImageurl());
                            // toArray fills allArrayImage in place when it is large enough, and
                            // otherwise returns a new array of the right size.
                            allArrayImage = allListImage.toArray(allArrayImage);
                        }

                        // With one column or no images nothing waits on thumbnails, so the page
                        // is shown directly.
                        if (nColumns == 1 || m_nImages == 0) {
                            finishLoading();
                            setAdapterToListview();
                        }
                    } else {
                        // Hides the footer and turns off load-more, so no further pages are
                        // requested.
                        showToast("No hay mas imagenes");
                        relativeLayout.setVisibility(View.GONE);
                        isLoadMore = false;
                        finishLoading();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishLoading();
                    // A parse error takes the page back, so the next attempt asks for the same
                    // page again.
                    page = page - 1;
                }
            } else {
                // An empty or missing response releases the loading flag and takes the page
                // back, so a later attempt asks for the same page.
                finishLoading();
                page = page - 1;
                showToast("No se encontraron resultados!!");
            }
        }
    }

}
