package jaldenor.todoimagenes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.WrapperListAdapter;

import com.android.internal.view.menu.MenuBuilder;
import com.example.item.ItemLatest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import imagesite.ImageSite;

/**
 * What the tests share: the image site's stand-in as the app's proxy for each test (a rule), and
 * waiting for the app.
 */
class Harness extends ExternalResource {

    /** An answer of the API that holds no images. */
    static final String NO_IMAGES = "{\"success\":\"1\",\"HD_wallpaper\":[]}";

    ImageSite site;
    private final List<HttpServer> answering = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        site = new ImageSite();
        // Each test starts with the site answering.
        site.useAsProxy();
    }

    @Override
    protected void after() {
        site.stop();
        for (HttpServer server : answering)
            server.stop(0);
    }

    /**
     * Answers the API's requests with the body instead of the site, until the site is the proxy
     * again; other requests find nothing. Returns how many it has answered.
     */
    AtomicInteger answerApiWith(String body) throws IOException {
        AtomicInteger answered = new AtomicInteger();
        // Port 0 takes any free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only paths under /Apiapp/ count as the API; any other path gets a 404.
            boolean api = exchange.getRequestURI().getPath().startsWith("/Apiapp/");
            if (api)
                answered.incrementAndGet();
            // A length of -1 sends no body, so "" gives a 200 with an empty body rather than a
            // chunked one.
            exchange.sendResponseHeaders(api ? 200 : 404, api && bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (api)
                    out.write(bytes);
            }
        });
        server.start();
        // Kept so that after() stops every server the test started.
        answering.add(server);
        // From here on, requests go to this server until useAsProxy points them back at the site.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return answered;
    }

    /** Taps the button until the condition holds; a tap while a page loads does nothing. */
    static void tapUntil(View button, Supplier<Boolean> condition) {
        waitFor(() -> {
            // Checked before each tap, so no tap is made once the condition holds.
            if (condition.get())
                return true;
            button.performClick();
            return false;
        });
    }

    /**
     * Shows page 1; the requests for page 2 are answered with each body in turn, then the footer's
     * button, tapped again, loads page 2 and not a later one.
     */
    void failedPageLoadsAgain(GridView grid, RelativeLayout footer, List<ImageSite.Image> images, String... bodies)
            throws IOException {
        List<String> pages = page(images, 1);
        assertEquals(pages, shown(grid, 1));
        View button = footer.getChildAt(0);
        for (String body : bodies) {
            AtomicInteger answered = answerApiWith(body);
            // Tapped until this body has been served at least once, which is one failed load of
            // page 2.
            tapUntil(button, () -> answered.get() > 0);
        }
        site.useAsProxy();
        pages.addAll(page(images, 2));
        // The count comes from the wrapped adapter, so footer rows aren't counted.
        tapUntil(button, () -> cells(grid).getCount() >= pages.size());
        // Exactly pages 1 and 2, in order: the failed loads skipped no page.
        assertEquals(pages, shown(grid, pages.size()));
    }

    /** The device has no network. */
    static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes JsonUtils.isNetworkAvailable return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** The grid shows its page with no images, and its spinner is gone. */
    static void showsNoImages(GridView grid, ProgressBar pbar) {
        // Waits for an adapter first, since a grid without one has no count to check.
        assertEquals(0, waitFor(() -> cells(grid)).getCount());
        assertEquals(View.GONE, pbar.getVisibility());
    }

    /**
     * Loads page 2 of the tab, drops the tab's view as a tap on a far tab does, and opens the tab
     * again: it shows page 1 once more.
     */
    static void opensAgainOnPageOne(FragmentActivity activity, int tab, int farTab, Supplier<GridView> grid,
            RelativeLayout footer, List<String> pageOne) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // No smooth scroll, so the page changes at once.
        pager.setCurrentItem(tab, false);
        GridView first = grid.get();
        shown(first, 1);
        footer.getChildAt(0).performClick();
        // One more than page 1 means page 2 has begun to show.
        shown(first, pageOne.size() + 1);
        pager.setCurrentItem(farTab, false);
        pager.setCurrentItem(tab, false);
        // The supplier reads the field again; a different grid means the view was built again.
        waitFor(() -> grid.get() != first);
        assertEquals(pageOne, shown(grid.get(), 1));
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
            // Advances Robolectric's clock 20 ms and runs what fell due on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T result = value.get();
            // null and false both mean the value isn't there yet.
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                // Real time in which background threads, such as the HTTP requests, can go on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The grid's own adapter, without the footer around it; null until the first page shows. */
    static ListAdapter cells(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        // The grid's adapter is the footer wrapper that GridViewWithHeaderAndFooter puts around
        // the fragment's adapter.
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
        // This is the tag FragmentPagerAdapter gives the fragment of each page.
        String tag = "android:switcher:" + R.id.pager + ":" + index;
        // Waits, because the fragment is added only when the pager populates.
        return (T) waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** Chooses the options menu's item with that title, as a tap in the action bar does. */
    static void clickMenu(Activity activity, String title) {
        Menu menu = new MenuBuilder(activity);
        // Lets the activity fill a fresh menu, as it would for the action bar.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // getTitle is a CharSequence, so contentEquals compares the text.
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
