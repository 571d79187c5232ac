package jaldenor.todoimagenes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.android.internal.view.menu.MenuBuilder;
import com.example.item.ItemLatest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;

import imagesite.ImageSite;

/**
 * What the tests share: the image site's stand-in as the app's proxy for each test (a rule), and
 * waiting for the app.
 */
class Harness extends ExternalResource {

    ImageSite site;

    @Override
    protected void before() throws Exception {
        site = new ImageSite();
        site.useAsProxy();
    }

    @Override
    protected void after() {
        site.stop();
    }

    /** The image URLs of page p of the images, as the site sends them. */
    static List<String> page(List<ImageSite.Image> images, int p) {
        List<String> urls = new ArrayList<>();
        for (ImageSite.Image image : ImageSite.page(images, p))
            urls.add(image.imageUrl());
        return urls;
    }

    /**
     * Runs the main looper and the clock until the value is there (not null, not false), for ten
     * seconds at most. Picasso's dispatcher waits on the clock, which only moves when told to.
     */
    static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The grid's own adapter, without the footer around it; null until the first page shows. */
    static ListAdapter cells(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        return adapter == null ? null : ((WrapperListAdapter) adapter).getWrappedAdapter();
    }

    /**
     * The image URLs in the grid's cells once it shows at least that many: the grid has been told
     * of them, which the fragments do when the page has loaded.
     */
    static List<String> shown(GridView grid, int atLeast) {
        waitFor(() -> cells(grid) != null && cells(grid).getCount() >= atLeast
                && grid.getCount() == grid.getAdapter().getCount());
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < cells(grid).getCount(); i++)
            urls.add(((ItemLatest) cells(grid).getItem(i)).getImageurl());
        return urls;
    }

    /** Turns the pager to the page and returns its fragment. */
    @SuppressWarnings("unchecked")
    static <T> T page(FragmentActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        String tag = "android:switcher:" + R.id.pager + ":" + index;
        return (T) waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** Chooses the options menu's item with that title, as a tap in the action bar does. */
    static void clickMenu(Activity activity, String title) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
