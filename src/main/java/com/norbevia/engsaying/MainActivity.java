/*
 * Builds the main screen: a PremiumLayout added into main_layout shows the list, and taps or a
 * push's extras lead to DetailView. DetailView fetches one item on a worker thread and fills the
 * detail views on the UI thread. The settings button opens SettingActivity, and back first closes
 * an open detail before leaving. The activity registers itself in Application.mContext for its
 * lifetime and clears it only if it is still the registered one.
 */
package com.norbevia.engsaying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the premium list. An item's detail is shown over the list, and ad_block_layout covers it
 * while the "InApp" flag is unset.
 */
public class MainActivity extends Activity implements OnClickListener {
	JSON_POST json_post;
	PremiumLayout premium_layout;
	View ad_block_layout, detail_layout;
	ImageView detail_img;
	TextView detail_title, detail_count, detail_text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The push service starts its dialog from this activity while it runs.
		Application.mContext = this;
		json_post = new JSON_POST(this);

		ad_block_layout = findViewById(R.id.ad_block_layout);
		ad_block_layout.setOnClickListener(this);
		findViewById(R.id.setting_btn).setOnClickListener(this);
		detail_layout = findViewById(R.id.detail_layout);
		detail_img = (ImageView)findViewById(R.id.detail_img);
		detail_title = (TextView)findViewById(R.id.detail_title);
		detail_count = (TextView)findViewById(R.id.detail_count);
		detail_text = (TextView)findViewById(R.id.detail_text);

		premium_layout = new PremiumLayout(this);
		((FrameLayout)findViewById(R.id.main_layout)).addView(premium_layout);
		premium_layout.InitView("T");

		// A push's board_type and board_index open that item through the same check as a tap.
		String board_index = getIntent().getStringExtra("board_index");
		if(board_index != null){
			// The purchase flag is read through PremiumLayout's preferences; with it unset, a push
			// only raises the overlay and fetches nothing.
			if(premium_layout.preference_inapp.getBoolean("InApp", false))
				DetailView(board_index, getIntent().getStringExtra("board_type"), true);
			else
				ad_block_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches the item and shows it over the list, then hands its fresh counts to the list's row.
	 * from_push tells whether a push opened it; the detail is the same either way.
	 */
	public void DetailView(final String index, final String type, boolean from_push) {
		// Shown before the thread starts and stopped on the UI thread whether or not the call
		// succeeded, so the dialog covers the whole call.
		json_post.LoadDialog_start("Loading..");
		new Thread(new Runnable() {
			public void run() {
				final JSONObject json_object = json_post.Detail(index, type);
				runOnUiThread(new Runnable() {
					public void run() {
						json_post.LoadDialog_stop();
						// A failed call leaves the screen as it was, with no detail and no
						// message.
						if (json_object == null) return;
						try {
							// img is a path on the server, so it is joined to domain_url; Picasso
							// loads it into detail_img without blocking.
							Picasso.with(MainActivity.this).load(json_post.domain_url + json_object.getString("img")).into(detail_img);
							detail_title.setText(json_object.getString("title"));
							detail_count.setText("좋아요 " + json_object.getString("like_count") + "  공유 " + json_object.getString("share_count"));
							detail_text.setText(json_object.getString("text"));
							detail_layout.setVisibility(View.VISIBLE);
							// Hands the fresh like and share values back, so the tapped row
							// matches the detail without reloading the list. A missing key throws
							// before this line, and then the row keeps its old values.
							premium_layout.ItemRefresh(index, json_object.getString("like_yn"), json_object.getString("like_count"),
									json_object.getString("share_yn"), json_object.getString("share_count"));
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
		switch (v.getId()) {
		case R.id.setting_btn:
			startActivity(new Intent(MainActivity.this, SettingActivity.class));
			overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
			break;
		case R.id.ad_block_layout:
			// Tapping the overlay only hides it; nothing opens.
			ad_block_layout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (detail_layout.getVisibility() == View.VISIBLE)
			detail_layout.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A newer MainActivity may have registered since, so only this activity's own entry is
		// cleared.
		if (Application.mContext == this) Application.mContext = null;
		super.onDestroy();
	}
}
