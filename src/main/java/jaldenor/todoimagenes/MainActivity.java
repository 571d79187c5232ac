/*
 * Opens the app on five tabs through showTabs, which CategoryActivity also uses. showTabs puts the
 * adapter in the layout's ViewPager, switches the action bar to tab navigation and keeps the
 * selected tab and page in step both ways. The options menu's Buscar item asks for text in a
 * dialog and starts SearchActivity with it; Configuración starts SettingActivity.
 */
package jaldenor.todoimagenes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The main screen: the pages of TabsPagerAdapter in a ViewPager, one action-bar tab each, and a
 * menu that opens search and settings.
 */
public class MainActivity extends SherlockFragmentActivity {

	private static final int MENU_SEARCH = 1;
	private static final int MENU_SETTINGS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The five titles must match TabsPagerAdapter's pages in count and order, because tab i
		// selects page i.
		showTabs(this, new TabsPagerAdapter(getSupportFragmentManager()),
				"Recientes", "Categorías", "Más votadas", "Top", "Favoritos");
	}

	/** Shows the adapter's pages in the layout's pager, with a tab each that follows the page. */
	static void showTabs(SherlockFragmentActivity activity, FragmentPagerAdapter adapter, String... titles) {
		// Requires the current layout to hold a ViewPager with id pager; both callers set
		// activity_main before calling this.
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		final ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener listener = new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				pager.setCurrentItem(tab.getPosition());
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		// Tabs are added in the given order, so a tab's position equals its title's index, and
		// onTabSelected passes that position to the pager.
		for (String title : titles) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(listener));
		}
		// Completes the loop: a swipe selects the matching tab, whose listener then sets the pager
		// to the page it already shows.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Buscar").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Configuración");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			final EditText text = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Buscar").setView(text)
					.setPositiveButton("Buscar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent search = new Intent(getApplicationContext(), SearchActivity.class);
							// The text is sent exactly as typed, even when the field is left
							// empty.
							search.putExtra("search", text.getText().toString());
							startActivity(search);
						}
					})
					.setNegativeButton("Cancelar", null)
					.show();
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(getApplicationContext(), SettingActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
