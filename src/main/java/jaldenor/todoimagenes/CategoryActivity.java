/*
 * Builds the category screen on MainActivity.showTabs. The pager adapter makes a new fragment for
 * each of three pages by index, and the action bar's up arrow acts as Back.
 */
package jaldenor.todoimagenes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The images of the category in Constant.CATEGORY_NAME, in the tabs Recientes, Populares and
 * Top; titled with the category's name, given as extra "category".
 */
public class CategoryActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(getIntent().getStringExtra("category"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		MainActivity.showTabs(this, new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int index) {
				switch (index) {
				case 0:
					return new CategoryRecentFragment();
				case 1:
					return new CategoryPopularFragment();
				// Any index from 2 upward gets the Top fragment, but getCount limits the pager to
				// indexes 0, 1 and 2.
				default:
					return new CategoryTopFragment();
				}
			}

			@Override
			public int getCount() {
				// Must equal the number of titles given to showTabs, because each title becomes
				// one tab that selects the page at the same index.
				return 3;
			}
		}, "Recientes", "Populares", "Top");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
