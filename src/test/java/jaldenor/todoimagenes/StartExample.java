/*
 * Launches the app as a user would and saves what the main screen draws. The main activity is
 * built from the very intent the splash started, so it gets whatever that intent carries. NATIVE
 * graphics mode makes Robolectric render real pixels, so the bitmap holds the screen as it was
 * laid out.
 */
package jaldenor.todoimagenes;

import static jaldenor.todoimagenes.Harness.cells;
import static jaldenor.todoimagenes.Harness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the launcher would do it: the image site's stand-in, the splash, then the main
 * screen's first page. Prints the tabs and the cells, and writes target/screen.png.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Rule
    public final Harness harness = new Harness();

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        ActionBar actionBar = main.getSupportActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++)
            System.out.println("Tab: " + actionBar.getTabAt(i).getText());
        GridView grid = (GridView) main.findViewById(R.id.latest_grid);
        // The adapter is awaited first, so the printed count is that of a loaded page.
        waitFor(() -> cells(grid));
        System.out.println("Recientes shows " + cells(grid).getCount() + " images");

        // Thumbnails arrive in the cells after the page shows.
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                // Only ImageView children need a drawable. Requiring at least one child keeps an
                // empty grid from passing at once.
                if (cell instanceof ImageView && ((ImageView) cell).getDrawable() == null)
                    return false;
            }
            return grid.getChildCount() > 0;
        });
        View screen = main.getWindow().getDecorView();
        // The bitmap has the size of the whole window, decor included.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which Maven sets to the project root,
        // where target/ exists.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
