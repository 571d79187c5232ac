package com.example.util;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network and screen helpers shared by the grids: the body of an API answer, whether a network
 * is up, and the screen width that the columns are cut from.
 */
public class JsonUtils {

	private final Context context;

	public JsonUtils(Context context) {
		this.context = context;
	}

	/** Returns the body of a GET on the URL, or null when the request fails. */
	public static String getJSONString(String url) {
		try {
			// A non-2xx answer throws IOException from getInputStream and so returns null. An
			// empty body returns "", not null.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				// The body is decoded as UTF-8 whatever charset the response declares.
				return body.toString("UTF-8");
			} finally {
				// Runs after the stream is closed, on success and on failure alike.
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives a null info.
		return info != null && info.isConnected();
	}

	public int getScreenWidth() {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		manager.getDefaultDisplay().getSize(size);
		return size.x;
	}
}
