/*
 * Lets the user pick 1, 2 or 3 grid columns, stored through MyApplication. Tapping the row opens a
 * single-choice dialog preset to the current value. A choice saves the new value, updates the
 * label and closes the dialog. Back reopens MainActivity with CLEAR_TOP.
 */
package jaldenor.todoimagenes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingActivity extends SherlockActivity implements View.OnClickListener{
	private TextView tvColumns;
	public static final int Column_1 = 1;
	public static final int Column_2 = 2;
	public static final int Column_3 = 3;
	MyApplication MyApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(android.R.color.transparent);
		ImageView view = (ImageView) findViewById(android.R.id.home);
		if (view != null) {
			view.setPadding(20, 0, 0, 0);
		}
		
		MyApp = MyApplication.getAppInstance();
		
		tvColumns = (TextView) findViewById(R.id.tv_viewFontSize);
		LinearLayout llColumns = (LinearLayout) findViewById(R.id.st_ll_fontSize);
		llColumns.setOnClickListener(this);
		
		int columns = MyApp.getNoOfGridColumns();
		// A stored 0 is shown as one column. Values outside 0 to 3 leave the label unchanged.
		if (columns == 0 || columns == 1) {
			tvColumns.setText("1");
		} else if (columns == 2) {
			tvColumns.setText("2");
		} else if (columns == 3) {
			tvColumns.setText("3");
		}
	}

		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}

		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.st_ll_fontSize:
				final CharSequence[] columnChoices={"1 Columna","2 Columnas","3 Columnas"};
				// Defaults to index 1, so an unexpected stored value presets the dialog to "2
				// Columnas".
				int pos = 1;
				int size = MyApp.getNoOfGridColumns();
				if (size == 0 || size == 1) {
					pos = 0;
				} else if (size == 2) {
					pos = 1;
				} else if (size == 3) {
					pos = 2;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Seleccionar Columna:");
				builder.setSingleChoiceItems(columnChoices, pos, onclickdialog);
				builder.create().show();
				break;
			}
			
		}
		
		/**
		 * Dialog index 0, 1, 2 maps to 1, 2, 3 columns. The value is saved before the dialog
		 * closes.
		 */
		DialogInterface.OnClickListener onclickdialog=new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				if (pos == 0) {
					MyApp.setNoOfGridColumns(Column_1);
					tvColumns.setText("1");
					dialog.dismiss();
				} else if (pos == 1) {
					MyApp.setNoOfGridColumns(Column_2);
					tvColumns.setText("2");
					dialog.dismiss();
				} else if (pos == 2) {
					MyApp.setNoOfGridColumns(Column_3);
					tvColumns.setText("3");
					dialog.dismiss();
				}
			}
		};
		
		@Override
		public void onBackPressed() {
			// CLEAR_TOP returns to an existing MainActivity, clearing activities above it. super
			// then finishes this screen.
			Intent setting = new Intent(getApplicationContext(), MainActivity.class);
			setting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(setting);
			super.onBackPressed();
		}
}
