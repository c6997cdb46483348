/*
 * Shows the notices. onCreate fetches page one of board "N" on a worker thread and posts the
 * result through mHandler to the UI thread. There each entry's title and text become a two-line
 * row of a SimpleAdapter. Back, from the button or the key, finishes with the slide-out animation.
 */
package com.norbevia.engsaying;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Notices from the server's "N" board, each with its title and text.
 */
public class NoticActivity extends Activity implements OnClickListener {
	JSON_POST json_post;
	ListView notic_list;
	/**
	 * Created during field setup on the UI thread, so its posts run on the main looper.
	 */
	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notic);
		json_post = new JSON_POST(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		notic_list = (ListView)findViewById(R.id.notic_list);
		new Thread(new Runnable() {
			public void run() {
				final JSONObject json_object = json_post.List("N", 1, "T");
				mHandler.post(new Runnable() {
					public void run() {
						// After a failed call the list stays empty.
						if (json_object == null) return;
						try {
							JSONArray json_array = json_object.getJSONArray("List");
							ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
							for (int i = 0; i < json_array.length(); i++) {
								Map<String, String> row = new HashMap<String, String>();
								row.put("title", json_array.getJSONObject(i).getString("title"));
								row.put("text", json_array.getJSONObject(i).getString("text"));
								rows.add(row);
							}
							// The from and to arrays pair title with text1 and text with text2.
							notic_list.setAdapter(new SimpleAdapter(NoticActivity.this, rows, android.R.layout.simple_list_item_2,
									new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}

	public void onBackPressed() {
		NoticActivity.this.finish();
		// Set right after finish, so the leaving screen slides out left while the one below stays
		// still.
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}
}
