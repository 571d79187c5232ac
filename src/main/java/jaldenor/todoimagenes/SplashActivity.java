/*
 * Shows the splash layout while a background thread waits briefly. The thread then starts
 * MainActivity and finishes the splash.
 */
package jaldenor.todoimagenes;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;

public class SplashActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Must come before setContentView, or the window refuses the feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Thread splashThread = new Thread() {

			@Override
			public void run() {
				int waited = 0;
				try {
					// The counter rises by 100 while each sleep is 20 ms. This gives 10 passes,
					// about 200 ms in all.
					while (waited < 1000) {
						sleep(20);
						waited += 100;
					}
				} catch (InterruptedException e) {
					// an interrupted wait still opens the main screen below
				} finally {
					
					Intent i = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivity(i);
					finish();
				}
			}
		};
		splashThread.start();
	}

}
