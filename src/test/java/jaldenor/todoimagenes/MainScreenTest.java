/*
 * Robolectric tests that drive the main screen against the image site of harness.site. Each test
 * builds MainActivity, moves to a tab with page(), and compares the image URLs its grid shows with
 * pages of the list the site gives for that tab's order. Failure cases change the network or the
 * answer before main() runs, so the first page load of a tab already meets them. Results that may
 * arrive after the call that causes them are read through waitFor.
 */
package jaldenor.todoimagenes;

import static jaldenor.todoimagenes.Harness.NO_IMAGES;
import static jaldenor.todoimagenes.Harness.cells;
import static jaldenor.todoimagenes.Harness.clickMenu;
import static jaldenor.todoimagenes.Harness.offline;
import static jaldenor.todoimagenes.Harness.opensAgainOnPageOne;
import static jaldenor.todoimagenes.Harness.page;
import static jaldenor.todoimagenes.Harness.shown;
import static jaldenor.todoimagenes.Harness.showsNoImages;
import static jaldenor.todoimagenes.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import imagesite.ImageSite;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own harness, whose site
     * gives every expected list below.
     */
    @Rule
    public final Harness harness = new Harness();

    /**
     * setup() takes the activity through create, start and resume, so its views exist when it
     * returns.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void splashOpensTheMainScreenAndGoes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash's intent is awaited rather than read at once, since MainActivity can be
        // started after setup() returns.
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // finish() follows startActivity on the splash's own thread.
        assertTrue(waitFor(splash::isFinishing));
    }

    @Test
    public void theFiveTabsFollowThePager() {
        MainActivity main = main();
        ActionBar actionBar = main.getSupportActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < actionBar.getTabCount(); i++)
            tabs.add(actionBar.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("Recientes", "Categorías", "Más votadas", "Top", "Favoritos"), tabs);
        // Paging to 3 must select tab 3, which is Top, and selecting tab 2 must then move the
        // pager, so the link is checked in both directions.
        page(main, 3);
        assertEquals(3, actionBar.getSelectedNavigationIndex());
        actionBar.getTabAt(2).select();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theMenuOpensSearchWithItsTextAndSettings() {
        MainActivity main = main();
        clickMenu(main, "Buscar");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("lago");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent search = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("lago", search.getStringExtra("search"));

        clickMenu(main, "Configuración");
        // The settings screen is expected to start at once, so it is read without waitFor.
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recientesShowsPageOneAndTheFooterAddsPageTwo() {
        LatestFragment latest = page(main(), 0);
        List<ImageSite.Image> recientes = harness.site.images("recientes", null);
        // A null category filters nothing, so page 1 here is the newest 20 images of all
        // categories.
        assertEquals(page(recientes, 1), shown(latest.grid, 1));
        // 20 cells, 1 filler that ends the row of 3, and the footer's row
        assertEquals(24, latest.grid.getCount());

        // The footer's first child loads more. One tap must append page 2 after page 1 rather than
        // replace it, so the grid then holds 40 images in order.
        latest.relativeLayout.getChildAt(0).performClick();
        List<String> both = new ArrayList<>(page(recientes, 1));
        both.addAll(page(recientes, 2));
        assertEquals(both, shown(latest.grid, 40));
    }

    @Test
    public void masVotadasShowsEachImagesLikeCount() {
        MostVoteFragment mostVote = page(main(), 2);
        List<ImageSite.Image> top = harness.site.images("top", null);
        // Más votadas is compared with the "top" list, which the site orders by likes, most first.
        assertEquals(page(top, 1), shown(mostVote.grid, 1));
        for (int i = 0; i < 3; i++) {
            // Each of the first three cells is built straight from the adapter, and its like label
            // must read that image's count, so likes 57 must show as "57".
            View cell = cells(mostVote.grid).getView(i, null, mostVote.grid);
            assertEquals(String.valueOf(top.get(i).likes), ((TextView) cell.findViewById(R.id.item_like)).getText().toString());
        }
    }

    @Test
    public void topShowsItsFirstPage() {
        TopFragment top = page(main(), 3);
        // The Top tab takes the "populares" order, sorted by views, so the tab and order names do
        // not match.
        assertEquals(page(harness.site.images("populares", null), 1), shown(top.grid, 1));
    }

    @Test
    public void anEmptyAnswerSaysNothingWasFound() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with nothing listening.
        // Pointing the HTTP proxy there makes the page request fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        LatestFragment latest = page(main(), 0);
        // A request that cannot connect is expected to end with the same toast as an empty answer,
        // a hidden spinner and no adapter.
        waitFor(() -> ShadowToast.showedToast("No se encontraron resultados!!"));
        assertEquals(View.GONE, latest.pbar.getVisibility());
        assertNull(latest.grid.getAdapter());
    }

    @Test
    public void aPageThatFailsLoadsOnTheNextTap() throws IOException {
        MainActivity main = main();
        // Page 2 finds no answer, then one that isn't JSON.
        LatestFragment latest = page(main, 0);
        harness.failedPageLoadsAgain(latest.grid, latest.relativeLayout, harness.site.images("recientes", null), "", "{");
        MostVoteFragment mostVote = page(main, 2);
        harness.failedPageLoadsAgain(mostVote.grid, mostVote.relativeLayout, harness.site.images("top", null), "", "{");
        TopFragment top = page(main, 3);
        harness.failedPageLoadsAgain(top.grid, top.relativeLayout, harness.site.images("populares", null), "", "{");
    }

    @Test
    public void aPageWithNoImagesShowsAnEmptyGrid() throws IOException {
        // The empty answer is set before main(), so the first page of every tab gets it.
        harness.answerApiWith(NO_IMAGES);
        MainActivity main = main();
        LatestFragment latest = page(main, 0);
        showsNoImages(latest.grid, latest.pbar);
        MostVoteFragment mostVote = page(main, 2);
        showsNoImages(mostVote.grid, mostVote.pbar);
        TopFragment top = page(main, 3);
        showsNoImages(top.grid, top.pbar);
    }

    @Test
    public void aTabOpenedAgainStartsFromItsFirstPage() {
        MainActivity main = main();
        LatestFragment latest = page(main, 0);
        // The grid is passed as a lambda, which reads the fragment's field each time it runs, so a
        // GridView assigned when the tab reopens is the one checked. The footer is passed as the
        // current view.
        opensAgainOnPageOne(main, 0, 3, () -> latest.grid, latest.relativeLayout,
                page(harness.site.images("recientes", null), 1));
        MostVoteFragment mostVote = page(main, 2);
        opensAgainOnPageOne(main, 2, 0, () -> mostVote.grid, mostVote.relativeLayout,
                page(harness.site.images("top", null), 1));
        TopFragment top = page(main, 3);
        opensAgainOnPageOne(main, 3, 0, () -> top.grid, top.relativeLayout,
                page(harness.site.images("populares", null), 1));
    }

    @Test
    public void withoutNetworkTheGridSaysSo() {
        // offline() comes before main() so the first load already finds no network. The toast is
        // then checked with no waiting.
        offline();
        MainActivity main = main();
        LatestFragment latest = page(main, 0);
        assertTrue(ShadowToast.showedToast("Sin conexión de red !!"));
        assertNull(latest.grid.getAdapter());
        MostVoteFragment mostVote = page(main, 2);
        TopFragment top = page(main, 3);
        for (ProgressBar spinner : Arrays.asList(latest.pbar, mostVote.pbar, top.pbar))
            assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void aTapOpensTheSliderAtThatImage() {
        MainActivity main = main();
        LatestFragment latest = page(main, 0);
        List<String> urls = shown(latest.grid, 1);
        // Tapping position 4 (the fifth cell) must open the slider at index 4, with all of page
        // 1's URLs, in grid order, as IMAGE_ARRAY.
        latest.grid.performItemClick(null, 4, 4);
        Intent slider = shadowOf(main).getNextStartedActivity();
        assertEquals(SlideImageActivityNew.class.getName(), slider.getComponent().getClassName());
        assertEquals(4, slider.getIntExtra("POSITION_ID", -1));
        assertEquals(urls, Arrays.asList(slider.getStringArrayExtra("IMAGE_ARRAY")));
    }
}
