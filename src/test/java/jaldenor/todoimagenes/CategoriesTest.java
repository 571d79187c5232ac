/*
 * Robolectric tests of the category flow against ImageSite. They check that the Categorías page
 * lists the site's categories and that tapping one opens CategoryActivity, whose three tabs show
 * page 1 of that category's images. Other tests cover the last page, failed pages, empty answers,
 * reopened tabs and a missing network. Expected URLs come from the site's own data, and every
 * check waits through waitFor.
 */
package jaldenor.todoimagenes;

import static jaldenor.todoimagenes.Harness.NO_IMAGES;
import static jaldenor.todoimagenes.Harness.offline;
import static jaldenor.todoimagenes.Harness.opensAgainOnPageOne;
import static jaldenor.todoimagenes.Harness.page;
import static jaldenor.todoimagenes.Harness.shown;
import static jaldenor.todoimagenes.Harness.showsNoImages;
import static jaldenor.todoimagenes.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.example.util.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import imagesite.ImageSite;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Rule
    public final Harness harness = new Harness();

    private static CategoryFragment categorias(MainActivity main) {
        // Categorías is page 1 of MainActivity; the wait ends only once onPostExecute has parsed
        // the answer and set the list's adapter.
        CategoryFragment categories = page(main, 1);
        waitFor(() -> categories.list.getAdapter());
        return categories;
    }

    @Test
    public void categoriasListsTheSitesCategories() {
        ListAdapter list = categorias(Robolectric.buildActivity(MainActivity.class).setup().get()).list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add((String) list.getItem(i));
        assertEquals(harness.site.categories(), names);
    }

    @Test
    public void aCategoryOpensOnItsOwnImagesInEachTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 2 runs the fragment's click listener, which reads arrayOfCategory at index 2,
        // the site's third category.
        categorias(main).list.performItemClick(null, 2, 2);
        String category = harness.site.categories().get(2);
        String urlName = ImageSite.urlName(category);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        // The tap alone sets the static name, before CategoryActivity is even built.
        assertEquals(urlName, Constant.CATEGORY_NAME);

        // The activity is built from the started intent, so it receives the category extra that
        // becomes its title.
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, opened).setup().get();
        assertEquals(category, activity.getTitle().toString());
        CategoryRecentFragment recent = page(activity, 0);
        assertEquals(page(harness.site.images("recientes", urlName), 1), shown(recent.grid, 1));
        CategoryPopularFragment popular = page(activity, 1);
        assertEquals(page(harness.site.images("populares", urlName), 1), shown(popular.grid, 1));
        CategoryTopFragment top = page(activity, 2);
        assertEquals(page(harness.site.images("top", urlName), 1), shown(top.grid, 1));
    }

    private CategoryActivity firstCategory() {
        // Set by hand as the tap in CategoryFragment would do it, since this activity is built
        // without that tap.
        Constant.CATEGORY_NAME = ImageSite.urlName(harness.site.categories().get(0));
        return Robolectric.buildActivity(CategoryActivity.class).setup().get();
    }

    private List<ImageSite.Image> images(String o) {
        return harness.site.images(o, Constant.CATEGORY_NAME);
    }

    @Test
    public void pastTheLastPageTheFooterGoes() {
        CategoryActivity activity = firstCategory();
        CategoryRecentFragment recent = page(activity, 0);
        List<ImageSite.Image> images = images("recientes");
        shown(recent.grid, 1);
        // The footer's first child is its load button; a single tap shows every image, so here the
        // recent list ends on page 2.
        recent.relativeLayout.getChildAt(0).performClick();
        assertEquals(images.size(), shown(recent.grid, images.size()).size());

        // A tap past the last page must show the toast, hide the footer and clear isLoadMore.
        recent.relativeLayout.getChildAt(0).performClick();
        waitFor(() -> ShadowToast.showedToast("No hay mas imagenes"));
        assertEquals(View.GONE, recent.relativeLayout.getVisibility());
        assertFalse(recent.isLoadMore);
    }

    @Test
    public void aPageThatFailsLoadsOnTheNextTap() throws IOException {
        // Page 2, the last, finds no answer, then one that isn't JSON.
        CategoryActivity activity = firstCategory();
        CategoryRecentFragment recent = page(activity, 0);
        // Each tab receives the same two failing answers for page 2 and must still load page 2
        // afterwards, not page 3.
        harness.failedPageLoadsAgain(recent.grid, recent.relativeLayout, images("recientes"), "", "{");
        CategoryPopularFragment popular = page(activity, 1);
        harness.failedPageLoadsAgain(popular.grid, popular.relativeLayout, images("populares"), "", "{");
        CategoryTopFragment top = page(activity, 2);
        harness.failedPageLoadsAgain(top.grid, top.relativeLayout, images("top"), "", "{");
    }

    @Test
    public void aPageWithNoImagesShowsAnEmptyGrid() throws IOException {
        // Every API request in this test is answered with NO_IMAGES, since the site never becomes
        // the proxy again.
        harness.answerApiWith(NO_IMAGES);
        CategoryActivity activity = firstCategory();
        CategoryRecentFragment recent = page(activity, 0);
        showsNoImages(recent.grid, recent.pbar);
        CategoryPopularFragment popular = page(activity, 1);
        showsNoImages(popular.grid, popular.pbar);
        CategoryTopFragment top = page(activity, 2);
        showsNoImages(top.grid, top.pbar);
    }

    @Test
    public void aTabOpenedAgainStartsFromItsFirstPage() {
        CategoryActivity activity = firstCategory();
        CategoryRecentFragment recent = page(activity, 0);
        // Each tab is dropped by moving two pages away, beyond the one page a ViewPager keeps on
        // each side by default.
        opensAgainOnPageOne(activity, 0, 2, () -> recent.grid, recent.relativeLayout, page(images("recientes"), 1));
        CategoryTopFragment top = page(activity, 2);
        opensAgainOnPageOne(activity, 2, 0, () -> top.grid, top.relativeLayout, page(images("top"), 1));
    }

    @Test
    public void withoutNetworkNoSpinnerIsLeft() {
        // Set before the activity is built, so the network is already gone when the tabs'
        // fragments are created.
        offline();
        CategoryActivity activity = firstCategory();
        CategoryRecentFragment recent = page(activity, 0);
        CategoryPopularFragment popular = page(activity, 1);
        CategoryTopFragment top = page(activity, 2);
        // Each tab's spinner must be hidden even though no request was made.
        for (ProgressBar spinner : Arrays.asList(recent.pbar, popular.pbar, top.pbar))
            assertEquals(View.GONE, spinner.getVisibility());
    }
}
