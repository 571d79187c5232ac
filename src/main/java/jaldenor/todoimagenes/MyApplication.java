/*
 * Application object that stores itself in a static field in its constructor, so getAppInstance
 * returns it even before onCreate, though mPicasso stays null until onCreate runs. onCreate sets
 * up Universal Image Loader and a shared Picasso with a disk-backed downloader and an LRU memory
 * cache. Grid column count and favourite image URLs are kept in the private "lastposition"
 * preferences file.
 */
package jaldenor.todoimagenes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.example.util.Constant;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    /**
     * 1024 × 1024 × 250 = 262,144,000 bytes, which still fits in int arithmetic before widening.
     */
    private static final long PICASSO_DISK_CACHE_SIZE = 1024 * 1024 * 250;
    public SharedPreferences LastPositionHolder;
    public Picasso mPicasso;
    public static MyApplication instance;

    public static MyApplication getAppInstance() {
        return instance;
    }

    public MyApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
        //**Image Caching Setup**//
        Downloader downloader = new OkHttpDownloader(getApplicationContext(), PICASSO_DISK_CACHE_SIZE);
        Cache memoryCache = new LruCache(getApplicationContext());
        // RGB_565 decodes at 2 bytes per pixel with no alpha channel.
        mPicasso = new Picasso.Builder(getApplicationContext()).downloader(downloader).memoryCache(memoryCache).defaultBitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * The argument is stored as the column count under "no_of_columns".
     */
    public void setNoOfGridColumns(int position) {
        LastPositionHolder = getSharedPreferences("lastposition", MODE_PRIVATE);
        SharedPreferences.Editor editor = LastPositionHolder.edit();
        editor.putInt("no_of_columns", position);
        editor.apply();
    }

    public int getNoOfGridColumns() {
        // Used when no count has been saved yet.
        int default_no_of_columns = Constant.NUM_OF_COLUMNS;
        LastPositionHolder = getSharedPreferences("lastposition", MODE_PRIVATE);
        if (LastPositionHolder != null)
            return LastPositionHolder.getInt("no_of_columns", default_no_of_columns);
        else
            return default_no_of_columns;
    }

    /**
     * The favourite image URLs, in the order they were added; kept one per line.
     */
    public List<String> getFavoriteImages() {
        LastPositionHolder = getSharedPreferences("lastposition", MODE_PRIVATE);
        List<String> images = new ArrayList<String>();
        // Splitting the empty default gives one empty string, which is skipped, so with no
        // favourites the list is empty; blank lines are skipped too.
        for (String image : LastPositionHolder.getString("favorite_images", "").split("\n")) {
            if (!image.isEmpty())
                images.add(image);
        }
        return images;
    }

    public void setFavoriteImages(List<String> images) {
        LastPositionHolder = getSharedPreferences("lastposition", MODE_PRIVATE);
        SharedPreferences.Editor editor = LastPositionHolder.edit();
        // An empty list is stored as "", which reads back as an empty list.
        editor.putString("favorite_images", TextUtils.join("\n", images));
        editor.apply();
    }

    /**
     * Thread priority NORM_PRIORITY − 2 (3); LIFO loads the most recently requested images first;
     * disk cache files are named by MD5.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
}
