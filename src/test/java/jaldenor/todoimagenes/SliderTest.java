/*
 * Robolectric tests of the full-screen slider, opened the way a grid tap opens it. IMAGE_ARRAY
 * holds page 1 of the recientes list as URLs, and POSITION_ID is the index to start at. The like
 * count in the menu must follow the current page. The Favorito menu item must add the image to,
 * and remove it from, the Favoritos tab of a MainActivity that runs alongside.
 */
package jaldenor.todoimagenes;

import static jaldenor.todoimagenes.Harness.cells;
import static jaldenor.todoimagenes.Harness.clickMenu;
import static jaldenor.todoimagenes.Harness.page;
import static jaldenor.todoimagenes.Harness.shown;
import static jaldenor.todoimagenes.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import imagesite.ImageSite;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {

    @Rule
    public final Harness harness = new Harness();
    private List<ImageSite.Image> images;

    @Before
    public void start() {
        // JUnit applies the rule around @Before methods, so harness.site is ready here.
        images = harness.site.images("recientes", null);
    }

    private SlideImageActivityNew slider(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideImageActivityNew.class)
                .putExtra("IMAGE_ARRAY", Harness.page(images, 1).toArray(new String[0]))
                .putExtra("POSITION_ID", position);
        return Robolectric.buildActivity(SlideImageActivityNew.class, intent).setup().get();
    }

    private static String likeCount(SlideImageActivityNew slider) {
        TextView count = (TextView) slider.findViewById(R.id.menu_count);
        // The menu view may not exist until the options menu is built. The null it then gives
        // makes the tests' comparisons false instead of throwing.
        return count == null ? null : count.getText().toString();
    }

    @Test
    public void opensOnTheTappedImageWithItsLikeCountAndFollowsASwipe() {
        SlideImageActivityNew slider = slider(2);
        assertEquals(2, slider.viewpager.getCurrentItem());
        waitFor(() -> String.valueOf(images.get(2).likes).equals(likeCount(slider)));
        // Every page view the pager holds must have a drawable, that is, a loaded picture. The
        // cast takes each child to be an ImageView.
        waitFor(() -> {
            for (int i = 0; i < slider.viewpager.getChildCount(); i++) {
                if (((ImageView) slider.viewpager.getChildAt(i)).getDrawable() == null)
                    return false;
            }
            return true;
        });

        slider.viewpager.setCurrentItem(3);
        waitFor(() -> String.valueOf(images.get(3).likes).equals(likeCount(slider)));
    }

    @Test
    public void anImageAddedShowsInFavoritosAndGoesWhenTakenOut() {
        // The controller is kept so the main screen can be paused and resumed after each change,
        // the point at which Favoritos is expected to show the new list.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        FavoriteFragment favorites = page(main.get(), 4);
        assertEquals(0, cells(favorites.grid).getCount());

        SlideImageActivityNew slider = slider(1);
        clickMenu(slider, "Favorito");
        assertTrue(ShadowToast.showedToast("Añadida a favoritos"));
        main.pause().resume();
        assertEquals(Collections.singletonList(images.get(1).imageUrl()), shown(favorites.grid, 1));

        // The same item removes the image it added, as the second toast shows.
        clickMenu(slider, "Favorito");
        assertTrue(ShadowToast.showedToast("Eliminada de favoritos"));
        main.pause().resume();
        assertEquals(0, cells(favorites.grid).getCount());
    }
}
