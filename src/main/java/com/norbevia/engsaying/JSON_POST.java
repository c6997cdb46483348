/*
 * Each server call is a method that turns its arguments into alternating name and value strings
 * for Post. Post builds the urlencoded body, writes it and parses the whole reply as one JSON
 * object. One progress dialog per instance is shown on mContext, which therefore must be an
 * activity. LoadDialog_start replaces it and LoadDialog_stop dismisses it, so a caller starts it
 * before its worker thread and stops it when the result arrives.
 */
package com.norbevia.engsaying;

import android.app.ProgressDialog;
import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The app's only client of its server. Each call POSTs its form fields to domain_url plus the
 * call's name and returns the parsed JSON answer, or null when the call fails. The calls block, so
 * callers run them off the UI thread. The system property "domain_url" sets the server's address.
 */
public class JSON_POST {
	/**
	 * Read once, when the instance is built, so a property set later only reaches JSON_POST
	 * objects created afterwards.
	 */
	public String domain_url = System.getProperty("domain_url", "http://app-server.example/eng2/");
	Context mContext;
	ProgressDialog dialog;

	public JSON_POST(Context context) {
		mContext = context;
	}

	public JSONObject List(String type, int page, String sort) {
		return Post("List", "type", type, "page", String.valueOf(page), "sort", sort);
	}

	public JSONObject Detail(String index, String type) {
		return Post("Detail", "index", index, "type", type);
	}

	public JSONObject NoViewCount(String word, String premium, String prayer) {
		return Post("NoViewCount", "word", word, "premium", premium, "prayer", prayer);
	}

	public JSONObject AppPushSet() {
		// A missing setting counts as on, so a fresh install reports "Y".
		boolean push_yn = mContext.getSharedPreferences("PUSH", Context.MODE_PRIVATE).getBoolean("push_yn", true);
		return Post("AppPushSet", "push_yn", push_yn ? "Y" : "N");
	}

	/** fields holds name and value in turn. */
	JSONObject Post(String name, String... fields) {
		try {
			StringBuilder body = new StringBuilder();
			// Steps by pairs; an odd number of fields would index past the end, and the catch
			// turns that into null like any other failure.
			for (int i = 0; i < fields.length; i += 2)
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(domain_url + name).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// The \\A delimiter makes next() return the whole stream as one token; an empty reply
			// makes next() throw, which also ends in null.
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			JSONObject json_object = new JSONObject(in.next());
			in.close();
			return json_object;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void LoadDialog_start(String msg) {
		// Dismisses any earlier dialog first, so two never stack.
		LoadDialog_stop();
		dialog = ProgressDialog.show(mContext, null, msg, true, false);
	}

	/** Dialog.dismiss may be called from any thread. */
	public void LoadDialog_stop() {
		if (dialog != null) dialog.dismiss();
	}
}
