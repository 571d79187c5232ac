/*
 * Shows the like count of one wallpaper. newInstance stores the image ID in the arguments, and
 * onCreateView reads it back and starts MyTask to fetch the vote JSON. onPostExecute hides the
 * spinner and writes the count into txt_count.
 */
package jaldenor.todoimagenes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the image ID and onCreateView reads it.
     */
    private static final String bundleImageId = "ID";
    ProgressBar bar;
    TextView txt_count;
    String count;

    public static CountFragment newInstance(String ID) {

        CountFragment f = new CountFragment();
        Bundle args = new Bundle();
        args.putString(bundleImageId, ID);
        f.setArguments(args);
        return f;


    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_count, container, false);

        txt_count = rootView.findViewById(R.id.menu_count);
        bar = rootView.findViewById(R.id.progressBar);

        // The arguments are set only by newInstance, so the fragment must be created through it.
        String ImageId = getArguments().getString(bundleImageId);

        if (JsonUtils.isNetworkAvailable(getActivity())) {
            new MyTask().execute("http://wallpaper-api.example/get_vote_api.php?id=" + ImageId);
        } else {
            showToast("Sin conexion de red !!");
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
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the count while the request runs.
            bar.setVisibility(View.VISIBLE);
            txt_count.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            return JsonUtils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
            bar.setVisibility(View.INVISIBLE);
            txt_count.setVisibility(View.VISIBLE);

            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject mainJson = new JSONObject(result);
                    JSONArray jsonArray = mainJson.getJSONArray("HD_wallpaper");

                    // Each entry overwrites count, so the last "like" wins. Entries of 5 then 7
                    // show 7.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objJson = jsonArray.getJSONObject(i);
                        count = objJson.getString("like");

                    }
                }
                else
                {
                    // An empty or missing response shows 0.
                    count = "0";
                }
                txt_count.setText(count);
            } catch (JSONException e) {
                // A parse error leaves the text as it was, because setText is skipped.
                e.printStackTrace();

            }
        }
    }

    /**
     * Nothing is written to the bundle, so this fragment saves no state of its own.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {



    }
}
