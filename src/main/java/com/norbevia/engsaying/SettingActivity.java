/*
 * Settings screen that shows the app version, toggles push notifications, opens the notice screen
 * and starts an e-mail compose intent. The push button's tag, "Y" or "N", mirrors the boolean
 * "push_yn" in the PUSH preferences, which defaults to on. onCreate sets the tag and image from
 * the stored value, and onPushSet flips them, commits the new value and sends it through
 * json_post.AppPushSet on a worker thread.
 */
package com.norbevia.engsaying;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingActivity extends Activity implements OnClickListener {
	JSON_POST json_post;
	CustomButton back_btn;
	LinearLayout setting_btn_01, setting_btn_02;
	TextView ver_text;
	ImageView push_btn;
	SharedPreferences preference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		json_post = new JSON_POST(this);
		preference = getSharedPreferences("PUSH", Context.MODE_PRIVATE);
		
		back_btn = (CustomButton)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		setting_btn_01 = (LinearLayout)findViewById(R.id.setting_btn_01);
		setting_btn_02 = (LinearLayout)findViewById(R.id.setting_btn_02);
		setting_btn_01.setOnClickListener(this);
		setting_btn_02.setOnClickListener(this);
		ver_text = (TextView)findViewById(R.id.ver_text);
		push_btn = (ImageView)findViewById(R.id.push_btn);
		push_btn.setOnClickListener(this);
		if(preference.getBoolean("push_yn", true)){
			push_btn.setTag("Y");
			push_btn.setImageResource(R.drawable.push_on);
		} else {
			push_btn.setTag("N");
			push_btn.setImageResource(R.drawable.push_off);
		}
		InitView();
	}
	public void InitView(){
		try {
			// The version name comes from this package's own PackageInfo. If the lookup fails, the
			// text keeps its layout value.
			PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
			ver_text.setText("현재 : " + i.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.push_btn:
			onPushSet(push_btn.getTag().toString());
			break;
		case R.id.setting_btn_01:
			Intent intent_01 = new Intent(SettingActivity.this, NoticActivity.class);
			intent_01.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent_01);
			overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
			break;
		case R.id.setting_btn_02:
			EmailSend();
			break;
		default:
			break;
		}
	}
	
	public void EmailSend(){
		try{
			// Sends a text/plain ACTION_SEND with recipient and subject. Any exception from
			// startActivity, such as no app that can handle it, shows a dialog instead.
			Intent i = new Intent(Intent.ACTION_SEND);
			String[] str = {"contact@mail.example"};
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, str);
			i.putExtra(Intent.EXTRA_SUBJECT, "[초간단생활영어 앱 문의]");
			startActivity(i);
		}catch (Exception e){
			Dialog("Email을 사용 불가능한 기기입니다.");
		}
	}
	
	public void onPushSet(String push_yn){
		SharedPreferences.Editor editor;
		// Tag "Y" means push is on now, so it turns off, and any other tag turns it on. The commit
		// finishes before PushSet starts its thread.
		if(push_yn.equals("Y")){
			push_btn.setTag("N");
			push_btn.setImageResource(R.drawable.push_off);
			editor = preference.edit();
			editor.putBoolean("push_yn", false);
			editor.commit();
			PushSet();
		} else {
			push_btn.setTag("Y");
			push_btn.setImageResource(R.drawable.push_on);
			editor = preference.edit();
			editor.putBoolean("push_yn", true);
			editor.commit();
			PushSet();
		}
	}
	
	public void PushSet(){
		new Thread(new Runnable() {
			public void run() {
				json_post.AppPushSet();
			}
		}).start();
	}
	
	/**
	 * Finishes this activity and sets the exit animation for the transition.
	 */
	public void onBackPressed() {
		SettingActivity.this.finish();
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}
	
	public void Dialog(String text){
		// The themed builder constructor needs API level 14, so older devices fall back to the
		// default builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setMessage(text).setPositiveButton("확인", null).show();
		else
			new AlertDialog.Builder(this).setMessage(text).setPositiveButton("확인", null).show();
	}
}
