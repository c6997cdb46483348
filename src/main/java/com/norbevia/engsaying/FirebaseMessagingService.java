/*
 * Handles each incoming data message. It clears existing notifications, then posts one
 * high-priority notification that opens MainActivity at the pushed board entry. It also closes any
 * push dialog still open and, unless push_type is "B", launches FirebaseDialogActivity with the
 * same content. The message text arrives URL-encoded and is decoded as EUC-KR for both the
 * notification and the dialog. isApplicationInBackground decides whether the dialog is started
 * from the application's stored context or from the service in a new task.
 */
package com.norbevia.engsaying;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Cancelling first, together with the fixed tag and id used in Noti, keeps at most one
            // push notification visible at a time.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();

            Log.i("---------", "onMessageReceived");

            String pushtitle = getText(R.string.app_name).toString();
            String pushmessage = URLDecoder.decode(message.getData().get("message").toString(), "EUC-KR");
            String board_type = message.getData().get("board_type").toString();
            String board_index = message.getData().get("board_index").toString();

            Noti(pushtitle, pushmessage, board_type, board_index);

            // Finishes a dialog from an earlier push so the new one does not stack above it. The
            // dialog checks isFinishing before showing, so an instance still waiting on its count
            // shows nothing.
            if (FirebaseDialogActivity.mContext!=null){
                ((FirebaseDialogActivity) FirebaseDialogActivity.mContext).finish();
            }

            // A missing push_type counts as not "B", so the dialog is shown unless the sender
            // marks the push as type B.
            if (!message.getData().containsKey("push_type") || !message.getData().get("push_type").equals("B")) {
                // While this app is on top and Application.mContext is set, the dialog starts from
                // that context. The backgroud extra records which path was taken: N here, Y below.
                if (!isApplicationInBackground(this) && Application.mContext != null) {
                    Intent mdialog = new Intent(Application.mContext, FirebaseDialogActivity.class);
                    mdialog.putExtra("title", getText(R.string.app_name));
                    mdialog.putExtra("msg", URLDecoder.decode(message.getData().get("message").toString(), "EUC-KR"));
                    mdialog.putExtra("push_img", message.getData().get("push_img").toString());
                    mdialog.putExtra("board_type", message.getData().get("board_type").toString());
                    mdialog.putExtra("board_index", message.getData().get("board_index").toString());
                    mdialog.putExtra("backgroud", "N");
                    Application.mContext.startActivity(mdialog);
                } else {
                    Intent mdialog = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to
                    // start an activity into.
                    mdialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mdialog.setComponent(new ComponentName(
                            "com.norbevia.engsaying",
                            "com.norbevia.engsaying.FirebaseDialogActivity"));
                    mdialog.putExtra("title", getText(R.string.app_name));
                    mdialog.putExtra("msg", URLDecoder.decode(message.getData().get("message").toString(), "EUC-KR"));
                    mdialog.putExtra("push_img", message.getData().get("push_img").toString());
                    mdialog.putExtra("board_type", message.getData().get("board_type").toString());
                    mdialog.putExtra("board_index", message.getData().get("board_index").toString());
                    mdialog.putExtra("backgroud", "Y");
                    startActivity(mdialog);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks only at the top task. It returns false when that task's top activity belongs to this
     * package or when no task is returned, and true otherwise.
     */
    public static boolean isApplicationInBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            return !topActivity.getPackageName().equals(context.getPackageName());
        }

        return false;
    }

    public void Noti(String pushtitle, String bodyText, String board_type, String board_index) {
        Intent intent = new Intent();
        intent.setClassName("com.norbevia.engsaying", "com.norbevia.engsaying.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("board_type", board_type);
        intent.putExtra("board_index", board_index);
        int requestID = (int) (Math.random() * 10000);

        String id = "engsaying_Noti";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.addLine(bodyText);

        // Channels exist from Android O on. Creating a channel whose id already exists does not
        // reset its importance or the settings the user changed, so this can run on every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(id, "초간단생활영어\u0080", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(getApplicationContext(), id)
                    .setVibrate(new long[]{0, 100})
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setLights(Color.BLUE, 3000, 3000)
                    .setAutoCancel(true)
                    .setContentTitle(pushtitle)
                    .setSmallIcon(R.drawable.ic_launcher_s)
                    .setStyle(style)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setContentText(bodyText);

        // FLAG_IMMUTABLE exists only from API 23. FLAG_CANCEL_CURRENT with request code 0 drops
        // the previous pending intent, so a tap carries this push's board extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            mBuilder.setContentIntent(PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        }
        else
        {
            mBuilder.setContentIntent(PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(id);
        }
        // The fixed tag and id 1 make every push replace the previous notification instead of
        // adding another.
        mNotificationManager.notify(id, 1, mBuilder.build());
    }
}
