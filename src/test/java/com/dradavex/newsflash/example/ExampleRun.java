package com.dradavex.newsflash.example;

import android.app.Activity;
import android.widget.ListView;

import com.dradavex.newsflash.R;
import com.dradavex.newsflash.ServerFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

/**
 * Starts the stand-in ad server and the example activity, and runs them until the ad list is on
 * screen: mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		AdServer server = ServerFixture.startServer();
		try {
			Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			ServerFixture.waitFor(() -> {
				ListView list = activity.findViewById(R.id.scrollviewselectfeature_portrait_listView);
				return list != null && list.getCheckedItemPosition() == 1;
			});
			ListView list = activity.findViewById(R.id.scrollviewselectfeature_portrait_listView);
			System.out.println("The ad list is on screen: " + (list.getCount() - 1) + " ads, the first selected.");
		} finally {
			server.stop();
		}
	}
}
