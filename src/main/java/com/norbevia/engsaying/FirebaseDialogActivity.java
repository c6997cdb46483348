/*
 * Shows a push message as a non-cancelable dialog that appears over the lock screen and, when
 * confirmed, opens MainActivity with the push's board type and index. The intent extras title,
 * msg, push_img, board_type, board_index and screen_off drive it. When push_img is non-empty, a
 * worker thread first fetches a count through JSON_POST using values saved in the SaveLast
 * preferences; the main thread then shows the dialog and sets the launcher badge from that count.
 * Otherwise the dialog is shown at once and the badge is left alone. The static mContext lets the
 * messaging service finish a dialog still open when a newer push arrives.
 */
package com.norbevia.engsaying;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDialogActivity extends Activity {
    String domain = "http://app-server.example/eng2/";

    /**
     * Set in onCreate and never cleared, so it refers to the latest instance even after that one
     * has finished.
     */
    public static Context mContext;
    JSON_POST json_post;
    String push_img;
    Bitmap push_img_bitmap;
    String board_type;
    String board_index;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread, where the dialog must be shown.
     */
    Handler mHandler = new Handler();
    Intent intent_noti;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = this;

        json_post = new JSON_POST(this);

        push_img = getIntent().getStringExtra("push_img");
        board_type = getIntent().getStringExtra("board_type");
        board_index = getIntent().getStringExtra("board_index");


        //잠금 화면 위에 표시하고 키가드를 해제한다.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        //screen_off가 falase라면 화면이 켜진다.
        if (!getIntent().getBooleanExtra("screen_off", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Built once here and handed to Alert, so the confirm button restarts MainActivity on top
        // of a cleared stack with the push's board extras.
        intent_noti = new Intent();
        intent_noti.setClassName("com.norbevia.engsaying", "com.norbevia.engsaying.MainActivity");
        intent_noti.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent_noti.putExtra("board_type", board_type);
        intent_noti.putExtra("board_index", board_index);

        if (push_img.length() != 0) {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    SharedPreferences save_last = getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
                    // The request runs off the main thread. A null result, or one without an
                    // integer Count, falls back to a badge of 1.
                    final JSONObject json_object = json_post.NoViewCount(save_last.getString("word", ""),
                            save_last.getString("premium", ""), save_last.getString("prayer", ""));

                    mHandler.post(new Runnable() {
                        public void run() {

                            // Closed by back or by a newer push while the count was fetched: no dialog.
                            if (!isFinishing())
                                Alert(intent_noti);

                            if (json_object == null) {
                                BadgeSet(1);
                            } else {
                                try {
                                    BadgeSet(json_object.getInt("Count"));
                                } catch (JSONException e) {
                                    BadgeSet(1);
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                }
            });
            t.start();
        } else {
            Alert(intent_noti);
        }
    }

    /**
     * Sends the launcher badge broadcast, naming LoadingActivity as the badged component. From API
     * 12 on, FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped apps get it.
     */
    public void BadgeSet(int num) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", num);
        intent.putExtra("badge_count_package_name", "com.norbevia.engsaying");
        intent.putExtra("badge_count_class_name", "com.norbevia.engsaying.LoadingActivity");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        sendBroadcast(intent);
    }

    public void Alert(final Intent intent_noti) {
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(getIntent().getStringExtra("title"));
        builder.setMessage(getIntent().getStringExtra("msg"));

        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                startActivity(intent_noti);
                // Clears every notification of this app, including the one posted for this push,
                // since its target has now been opened.
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();
            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        final AlertDialog dialog = builder.create();

        // Back and outside taps cannot dismiss the dialog. Both buttons finish the activity.
        dialog.setCancelable(false);
        dialog.show();
    }

}
