package jaldenor.todoimagenes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.time.Duration;
import java.util.function.Supplier;

import imagesite.ImageSite;

/** What the tests share: the image site's stand-in as the app's proxy, and waiting for the app. */
class Harness {

    ImageSite site;

    void start() throws Exception {
        site = new ImageSite();
        site.useAsProxy();
    }

    void stop() {
        site.stop();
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
}
