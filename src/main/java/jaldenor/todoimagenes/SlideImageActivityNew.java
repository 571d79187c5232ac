/*
 * Shows the images of the extra array one per page. Each ImageView is created when the pager asks
 * for that page and is filled by the Universal Image Loader. Every page change swaps in a
 * CountFragment for that image's URL, and the favourite action toggles the current image in
 * MyApplication's list.
 */
package jaldenor.todoimagenes;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Full-screen slider over the images of extra IMAGE_ARRAY, opened at POSITION_ID, with the like
 * count of the image shown under it and a menu action that adds it to the favourites or takes it
 * out.
 */
public class SlideImageActivityNew extends SherlockFragmentActivity {

	private static final int MENU_FAVORITE = 1;
	String[] mAllImages;
	ViewPager viewpager;
	MyApplication MyApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_image);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		MyApp = MyApplication.getAppInstance();
		// Must be present: getCount, showCount and the favourite action all read this array
		// without a null check.
		mAllImages = getIntent().getStringArrayExtra("IMAGE_ARRAY");

		viewpager = (ViewPager) findViewById(R.id.pager);
		viewpager.setAdapter(new ImagePagerAdapter());
		int position = getIntent().getIntExtra("POSITION_ID", 0);
		viewpager.setCurrentItem(position);
		// The page listener is added only after this line, so the count for the opening image is
		// shown directly here.
		showCount(position);
		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showCount(position);
			}
		});
	}

	/** Puts the like count of the image at the position under the pager. */
	void showCount(int position) {
		// replace removes the previous CountFragment, so the container holds only the count for
		// the current image.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.count_container, CountFragment.newInstance(mAllImages[position]))
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_FAVORITE, Menu.NONE, "Favorito").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case MENU_FAVORITE:
			String image = mAllImages[viewpager.getCurrentItem()];
			List<String> favorites = MyApp.getFavoriteImages();
			// remove returns true only when the image was already in the list, so tapping twice on
			// one image first adds it and then takes it out.
			if (favorites.remove(image)) {
				Toast.makeText(this, "Eliminada de favoritos", Toast.LENGTH_SHORT).show();
			} else {
				favorites.add(image);
				Toast.makeText(this, "Añadida a favoritos", Toast.LENGTH_SHORT).show();
			}
			// The changed list is passed back through setFavoriteImages, in both the add and the
			// remove case.
			MyApp.setFavoriteImages(favorites);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mAllImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the ImageView itself, so a view matches only the object
			// that instantiateItem returned for it.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(SlideImageActivityNew.this);
			ImageLoader.getInstance().displayImage(mAllImages[position], image);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
