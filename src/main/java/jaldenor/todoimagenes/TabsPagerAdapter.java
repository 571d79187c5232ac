/*
 * Supplies the five tab fragments for a pager, by position from 0 to 4.
 */
package jaldenor.todoimagenes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class TabsPagerAdapter extends FragmentPagerAdapter {

	TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {

		// Any index outside 0 to 4 returns null.
		Fragment fragment = null;

		switch (index) {
		case 0:
			fragment = new LatestFragment();
			break;
		case 1:
			fragment = new CategoryFragment();
			break;
		case 2:
			fragment = new MostVoteFragment();
			break;
		case 3:
			fragment = new TopFragment();
			break;
		case 4:
			fragment = new FavoriteFragment();
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {

		// Must match the number of cases in getItem.
		return 5;
	}

}
