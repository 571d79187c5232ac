/*
 * Once the view exists, fetches the category list from Constant.CATEGORY_URL on an AsyncTask. It
 * parses the answer into arrayOfCategory and shows only the names in the ListView. A tap reads
 * arrayOfCategory at the tapped position and stores that category's URL name in the static
 * Constant.CATEGORY_NAME before starting CategoryActivity.
 */
package jaldenor.todoimagenes;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.item.ItemCategory;
import com.example.util.Constant;
import com.example.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the site's categories; a tap opens CategoryActivity on that category's images.
 */
public class CategoryFragment extends Fragment {

	ListView list;
	ProgressBar pbar;
	List<ItemCategory> arrayOfCategory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_category, container, false);
		pbar = rootView.findViewById(R.id.progressBar1);
		list = rootView.findViewById(R.id.category_list);
		// Filled only in onPostExecute, and the list has no adapter before then, so there are no
		// rows to tap.
		arrayOfCategory = new ArrayList<ItemCategory>();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemCategory category = arrayOfCategory.get(position);
				// The API takes the category's urlname in "a=".
				Constant.CATEGORY_NAME = category.getCategoryURL();
				Intent intcat = new Intent(getActivity(), CategoryActivity.class);
				intcat.putExtra("category", category.getCategoryName());
				startActivity(intcat);
			}
		});

		// Without a network, no request is made and the list stays empty.
		if (JsonUtils.isNetworkAvailable(getActivity())) {
			new MyTask().execute(Constant.CATEGORY_URL);
		} else {
			showToast("Sin conexión de red !!");
		}
		return rootView;
	}

	public void showToast(String msg) {
		Context context = getActivity();
		if (context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	private class MyTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return JsonUtils.getJSONString(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hidden before any check, so the spinner also goes away on an empty answer or a parse
			// error.
			pbar.setVisibility(View.GONE);
			if (result == null || result.length() == 0) {
				showToast("No se encontraron resultados!!");
				return;
			}
			try {
				// A JSONException, such as a missing key, leaves the list with no adapter, while
				// any items parsed before it stay in arrayOfCategory.
				JSONArray jsonArray = new JSONObject(result).getJSONArray(Constant.LATEST_ARRAY_NAME);
				List<String> names = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject objJson = jsonArray.getJSONObject(i);
					ItemCategory objItem = new ItemCategory();
					objItem.setCategoryName(objJson.getString(Constant.LATEST_IMAGE_CATEGORY_NAME));
					objItem.setCategoryURL(objJson.getString(Constant.LATEST_IMAGE_CATEGORY_URL));
					arrayOfCategory.add(objItem);
					names.add(objItem.getCategoryName());
				}
				// The names come from the same loop that fills arrayOfCategory, so list position i
				// matches arrayOfCategory.get(i) in the click listener.
				list.setAdapter(new ArrayAdapter<String>(list.getContext(),
						android.R.layout.simple_list_item_1, names));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
