/*
 * Robolectric tests of the search screen and of the grid-column setting. Expected results come
 * from harness.site.search, which gives the newest images whose name holds the lower-cased text.
 * search(text) opens SearchActivity from an intent that carries the query in the "search" extra,
 * the same extra the main screen's search dialog sends. The settings test links two screens: the
 * column count chosen in SettingActivity is stored in MyApplication and must be used by the
 * MainActivity that leaving the settings starts.
 */
package jaldenor.todoimagenes;

import static jaldenor.todoimagenes.Harness.NO_IMAGES;
import static jaldenor.todoimagenes.Harness.offline;
import static jaldenor.todoimagenes.Harness.page;
import static jaldenor.todoimagenes.Harness.shown;
import static jaldenor.todoimagenes.Harness.showsNoImages;
import static jaldenor.todoimagenes.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import imagesite.ImageSite;

@RunWith(RobolectricTestRunner.class)
public class SearchAndSettingsTest {

    @Rule
    public final Harness harness = new Harness();

    private static SearchActivity search(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("search", text);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    @Test
    public void searchShowsTheMatchesAndTheFooterLoadsTheNextPage() {
        SearchActivity search = search("nocturno");
        List<ImageSite.Image> matches = harness.site.search("nocturno");
        assertEquals(page(matches, 1), shown(search.grid, 1));

        search.relativeLayout.getChildAt(0).performClick();
        List<String> both = new ArrayList<>(page(matches, 1));
        both.addAll(page(matches, 2));
        // Comparing against matches.size() holds only while "nocturno" matches at most 40 images,
        // so that the two pages are all of them.
        assertEquals(both, shown(search.grid, matches.size()));
    }

    @Test
    public void aPageThatFailsLoadsOnTheNextTap() throws IOException {
        // Page 2 finds no answer, then one that isn't JSON.
        SearchActivity search = search("e");
        // A single letter is used so the matches run past one page and there is a page 2 to fail.
        harness.failedPageLoadsAgain(search.grid, search.relativeLayout, harness.site.search("e"), "", "{");
    }

    @Test
    public void aPageWithNoImagesShowsAnEmptyGrid() throws IOException {
        harness.answerApiWith(NO_IMAGES);
        SearchActivity search = search("lago");
        showsNoImages(search.grid, search.pbar);
    }

    @Test
    public void withoutNetworkNoSpinnerIsLeft() {
        offline();
        assertEquals(View.GONE, search("lago").pbar.getVisibility());
    }

    @Test
    public void aSearchThatMatchesNothingSaysSo() {
        // A search with no matches is expected to show its own toast, different from the main
        // screen's, and to hide the footer.
        SearchActivity search = search("nada que buscar");
        waitFor(() -> ShadowToast.showedToast("No hay mas imagenes"));
        assertEquals(View.GONE, search.relativeLayout.getVisibility());
    }

    @Test
    public void oneColumnChosenInSettingsIsSavedAndTheGridsUseIt() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.st_ll_fontSize).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the dialog's list is one column. The choice must be stored at once and echoed
        // in the label.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(1, MyApplication.getAppInstance().getNoOfGridColumns());
        assertEquals("1", ((TextView) setting.findViewById(R.id.tv_viewFontSize)).getText().toString());

        // Going back starts MainActivity, and the screen built from that intent must lay out
        // Recientes in one column.
        setting.onBackPressed();
        Intent back = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        LatestFragment latest = page(Robolectric.buildActivity(MainActivity.class, back).setup().get(), 0);
        assertEquals(page(harness.site.images("recientes", null), 1), shown(latest.grid, 1));
        assertEquals(1, latest.grid.getNumColumns());
    }

    @Test
    public void searchWithOneColumnShowsItsResults() {
        // The count is set on the application object before the search is built, so its grid has
        // one column from the start.
        MyApplication.getAppInstance().setNoOfGridColumns(1);
        SearchActivity search = search("azul");
        assertEquals(page(harness.site.search("azul"), 1), shown(search.grid, 1));
    }
}
