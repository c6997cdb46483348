/*
 * A screen panel that shows a two-column grid of items fetched as paged JSON through the
 * activity's json_post.List call with category "M", under one of two sort codes, "T" or "P".
 * InitView and onRefresh reset to page 1 and replace json_array from a worker thread, posting the
 * reply back through mHandler. Scrolling to the end runs LoadDataTask, which appends the next
 * page. json_array, total, page and mIsLoadingMore are shared by these paths and by the adapter,
 * which reads two entries per row. Tapping an item opens its detail only when the "InApp"
 * preference is true.
 */
package com.norbevia.engsaying;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiumLayout extends RelativeLayout implements OnClickListener, OnRefreshListener {
	LayoutInflater mInflater;
	Activity mActivity;
	ListView list_View;
	JSONArray json_array;
	ListAdapter adapter;
	/**
	 * Last state reported by onScrollStateChanged. Paging starts only when it is not idle, so a
	 * list that merely fits on screen after a data change does not start a load by itself.
	 */
	int mCurrentScrollState;
	Handler mHandler = new Handler();
	/**
	 * Blocks a second LoadDataTask while one is running. onPostExecute also leaves it true once
	 * every item is loaded, which stops paging until InitView or onRefresh clears it.
	 */
	boolean mIsLoadingMore = false;
	SwipeRefreshLayout swipe_refresh_layout;
	RelativeLayout sort_layout_01, sort_layout_02;
	ImageView sort_img_01, sort_img_02;
	SharedPreferences preference, preference_inapp;
	SharedPreferences.Editor editor;
	/**
	 * Current sort code, "T" or "P". InitView's reply compares its captured argument with this
	 * field to drop answers for a tab the user has since left.
	 */
	String sort = "T";
	/**
	 * total is the server's item count from "Count", and page is the last page held, so the next
	 * load asks for page + 1.
	 */
	int total = 0, page = 1;
	boolean tablet = false;
	public PremiumLayout(Activity tabHostActivity) {
		super(tabHostActivity);
		mActivity = tabHostActivity;
		mInflater = LayoutInflater.from(tabHostActivity);
		mInflater.inflate(R.layout.m_main_item, this, true);
		preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
		preference_inapp = mActivity.getSharedPreferences("InApp", Context.MODE_PRIVATE);
		// Large and extra-large screens count as tablets, which makes the adapter inflate the
		// item2 row layout instead of item.
		int screenLayout = getResources().getConfiguration().screenLayout;
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			tablet = true;
		else if(screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
			tablet = true;
		else
			tablet = false;
		sort_layout_01 = (RelativeLayout)findViewById(R.id.sort_layout_01);
		sort_layout_02 = (RelativeLayout)findViewById(R.id.sort_layout_02);
		sort_img_01 = (ImageView)findViewById(R.id.sort_img_01);
		sort_img_02 = (ImageView)findViewById(R.id.sort_img_02);
		sort_layout_01.setOnClickListener(this);
		sort_layout_02.setOnClickListener(this);
		
		json_array = new JSONArray();
		swipe_refresh_layout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);
		
		list_View = (ListView)findViewById(R.id.list_View);
		list_View.setCacheColorHint(Color.alpha(0));
		list_View.setSelector(android.R.color.transparent);
		list_View.setDividerHeight(0);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);
		list_View.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Swipe-to-refresh is enabled only when the first row is showing and its top is
				// not scrolled above the list, so pulling down in mid-list scrolls instead of
				// refreshing.
				int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
				swipe_refresh_layout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
				
				// Counts are adapter rows, not items. Example: first 5, visible 4, total 9 gives 9
				// >= 9, so the last row is on screen.
				boolean lastItemVisible = (firstVisibleItem + visibleItemCount >= totalItemCount);
				// Requires a non-empty first page, so an empty list never starts paging, and the
				// loading dialog opens before the task is queued.
				if ((json_array.length() != 0) && !mIsLoadingMore && lastItemVisible && (mCurrentScrollState != SCROLL_STATE_IDLE)) {
					mIsLoadingMore = true;
					((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
					new LoadDataTask().execute();
				}
			}
		});
	}
	
	/**
	 * Resets paging and loads page 1 for the given sort on a new thread, then applies the reply on
	 * mHandler. Clearing mIsLoadingMore also reopens paging after an end-of-list stop.
	 */
	public void InitView(final String sort) {
		total = 0;
		page = 1;
		mIsLoadingMore = false;
		list_View.setSelection(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject json_object = ((MainActivity)mActivity).json_post.List("M", page, sort);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try{
							// A null response, or one for a sort that another tab has since replaced,
							// leaves the previous list in place.
							if (json_object == null || !sort.equals(PremiumLayout.this.sort)) return;
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							// Only for sort "T", the first item's "creation" value is committed
							// under "premium" in the SaveLast preferences, and sort "P" leaves it
							// unchanged.
							if(json_array.length() > 0 && sort.equals("T")){
								editor = preference.edit();
								editor.putString("premium", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}
							
							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
						}catch (JSONException e){
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		// Each tab highlights itself, dims the other, and stores its code in sort before calling
		// InitView, so the reply check in InitView accepts only this tab's answer.
		switch (v.getId()) {
		case R.id.sort_layout_01:
			sort_layout_01.setBackgroundResource(R.drawable.item_tab_select_l);
			sort_layout_02.setBackgroundResource(0);
			sort_img_01.setImageResource(R.drawable.item_tab01);
			sort_img_02.setImageResource(R.drawable.item_tab02_no);
			sort = "T";
			InitView(sort);
			break;
		case R.id.sort_layout_02:
			sort_layout_01.setBackgroundResource(0);
			sort_layout_02.setBackgroundResource(R.drawable.item_tab_select_r);
			sort_img_01.setImageResource(R.drawable.item_tab01_no);
			sort_img_02.setImageResource(R.drawable.item_tab02);
			sort = "P";
			InitView(sort);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRefresh() {
		total = 0;
		page = 1;
		mIsLoadingMore = false;
		if(json_array.length() == 0)
			((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject json_object = ((MainActivity)mActivity).json_post.List("M", page, sort);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(json_array.length() == 0)
							((MainActivity)mActivity).json_post.LoadDialog_stop();
						// The spinner is cleared before the null check, so a failed request does
						// not leave it running.
						swipe_refresh_layout.setRefreshing(false);
						// A null response leaves the previous list in place.
						if (json_object == null) return;
						try{
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							if(json_array.length() > 0 && sort.equals("T")){
								editor = preference.edit();
								editor.putString("premium", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}

							adapter.notifyDataSetChanged();
						}catch (JSONException e){
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Finds entries by their "index" with equals, so only a stored value equal to the given String
	 * matches. It rewrites their like and share counts in place and redraws.
	 */
	public void ItemRefresh(String index, String like_yn, String like_count, String share_yn, String share_count){
		for(int i = 0; i < json_array.length(); i++){
			try {
				if(json_array.getJSONObject(i).get("index").equals(index)){
					json_array.getJSONObject(i).put("like_count", like_count);
					json_array.getJSONObject(i).put("share_count", share_count);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches the next page off the UI thread; onPostExecute appends it to json_array and
	 * refreshes the total from that response.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Nothing to fetch when the list is empty or already holds total items. Returning null
			// still reaches onPostExecute, which closes the dialog.
			if(json_array.length() == 0 || json_array.length() >= total) return null;
			
			try {
				// Waits one second before asking for the next page. An interrupt stops the dialog
				// here and falls through to return null.
				Thread.sleep(1000);
				return ((MainActivity)mActivity).json_post.List("M", page + 1, sort);
			} catch (InterruptedException e) {
				((MainActivity)mActivity).json_post.LoadDialog_stop();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			((MainActivity)mActivity).json_post.LoadDialog_stop();
			mIsLoadingMore = false;
			// The page advances only with an answer, so after a failure the next attempt asks for
			// the same page again.
			try {
				if (result != null) {
					adapter.Add_list(result.getJSONArray("List"));
					total = result.getInt("Count");
					page += 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
			// all items loaded: stop further paging
			if(json_array.length() != 0 && json_array.length() >= total)
				mIsLoadingMore = true;
		}
	}
	/**
	 * Each adapter row binds two consecutive entries of json_array, at indexes 2 * position and 2
	 * * position + 1.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(mActivity);
		
		private ImageView item_img_01, item_img_02;
		private TextView item_text_01, item_text_02;
		private LinearLayout item_01, item_02;
		private TextView like_count_1, like_count_2;
		private TextView re_count_1, re_count_2;
		
		public ListAdapter(){
			inflater = (LayoutInflater)mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * Appends to the shared json_array in order, so the next notifyDataSetChanged shows the
		 * new entries after the existing ones.
		 */
		public void Add_list(JSONArray array) throws JSONException {
    		for(int i = 0; i < array.length(); i++)
    			json_array.put(array.get(i));
		}
		@Override
		public int getCount() {
			// two items per row
			return (int)Math.ceil((double)json_array.length() / (double)2);
		}
		@Override
		public Object getItem(int position) {
			// Returns the row number itself, not entry data.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are. Rows are never mixed across layouts, because
			// tablet is fixed for the layout's lifetime.
			if(convertView == null){
				if(tablet)
					convertView = inflater.inflate(R.layout.item2, parent, false);
				else
					convertView = inflater.inflate(R.layout.item, parent, false);
			}
			
			// Child views are looked up again on every call and kept in adapter fields, which
			// therefore refer only to the row bound most recently.
			item_img_01 = (ImageView)convertView.findViewById(R.id.item_img_01);
			item_img_02 = (ImageView)convertView.findViewById(R.id.item_img_02);
			item_text_01 = (TextView)convertView.findViewById(R.id.item_text_01);
			item_text_02 = (TextView)convertView.findViewById(R.id.item_text_02);
			item_01 = (LinearLayout)convertView.findViewById(R.id.item_01);
			item_02 = (LinearLayout)convertView.findViewById(R.id.item_02);
			
			like_count_1 = (TextView)convertView.findViewById(R.id.like_count_1);
			like_count_2 = (TextView)convertView.findViewById(R.id.like_count_2);
			re_count_1 = (TextView)convertView.findViewById(R.id.re_count_1);
			re_count_2 = (TextView)convertView.findViewById(R.id.re_count_2);
			try {
				item_01.setTag(json_array.getJSONObject(position * 2).getString("index"));
				Picasso.with(mActivity).load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject(position * 2).getString("img")).into(item_img_01);
				item_text_01.setText(json_array.getJSONObject(position * 2).getString("title"));
				like_count_1.setText(json_array.getJSONObject(position * 2).getString("like_count"));
				re_count_1.setText(json_array.getJSONObject(position * 2).getString("share_count"));
				// isNull is also true past the end of the array, so an odd final entry hides the
				// second cell instead of reading beyond the list. INVISIBLE keeps its space, so
				// the single item stays in its column.
				if(!json_array.isNull((position * 2) + 1)){
					item_02.setVisibility(View.VISIBLE);
					item_02.setTag(json_array.getJSONObject((position * 2) + 1).getString("index"));
					Picasso.with(mActivity).load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject((position * 2) + 1).getString("img")).into(item_img_02);
					item_text_02.setText(json_array.getJSONObject((position * 2) + 1).getString("title"));
					like_count_2.setText(json_array.getJSONObject((position * 2) + 1).getString("like_count"));
					re_count_2.setText(json_array.getJSONObject((position * 2) + 1).getString("share_count"));
				} else {
					item_02.setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			item_01.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The tag set while binding supplies the item index. Without the InApp flag,
					// the activity's ad_block_layout is shown instead of the detail view.
					if(preference_inapp.getBoolean("InApp", false)){
						((MainActivity)mActivity).DetailView(v.getTag().toString(), "M", false);
					}else{
						((MainActivity)mActivity).ad_block_layout.setVisibility(View.VISIBLE);
					}
				}
			});
			
			if(!json_array.isNull((position * 2)+1)){
				item_02.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(preference_inapp.getBoolean("InApp", false)){
							((MainActivity)mActivity).DetailView(v.getTag().toString(), "M", false);
						}else{
							((MainActivity)mActivity).ad_block_layout.setVisibility(View.VISIBLE);
						}
					}
				});
			} else {
				// A recycled row may still carry the listener from a full row, so it is cleared
				// when the second cell is empty.
				item_02.setOnClickListener(null);
			}
			return convertView;
		}
	}
}
