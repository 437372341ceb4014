package com.syvoria.unica;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syvoria.almaroma.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Countdown of an on-demand alarm notification. The countdown runs from the notification's
 * "event_time"; the screen shows the notification text and the time left.
 * It reports back to MainActivity: "on_demand_closed" (then "closed_count_down") when the user
 * closes the alarm or the time runs out, or "current_time_value" (end time, epoch ms) with
 * "closed_count_down" when the screen is only left, so the action bar keeps counting.
 */
public class CountDownActivity extends AppCompatActivity {

    /**
     * Three minutes (180000 ms), counted from the event time, or from now when the event time is
     * missing or unreadable.
     */
    private static final long COUNT_DOWN_MS = 180000;

    /**
     * Used both to create the channel and in the builder. Creating a channel that already exists
     * does not add a second one.
     */
    private static final String CHANNEL_ID = "on_demand";

    private long endTime;
    private TextView timeLeftView;
    private Handler handler;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // This is recomputed from the clock on every tick, so a late or skipped tick does not
            // make the countdown drift.
            long left = endTime - System.currentTimeMillis();
            if (left <= 0) {
                // Running out of time counts as closing the alarm, the same as the Close button.
                reportClosed();
                return;
            }
            // Rounds up, so 00:00 never shows while time is left. For example, left = 1500 gives 2
            // seconds (00:02), and left = 60000 gives 01:00.
            long seconds = (left + 999) / 1000;
            // Locale.US keeps the digits ASCII. Minutes are not capped, so an event time far ahead
            // shows more than two digits.
            timeLeftView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Reposts every second until onPause or one of the report methods removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down);

        Intent intent = getIntent();
        String intro = intent.getStringExtra("intro");
        String body = intent.getStringExtra("body");
        String eventTime = intent.getStringExtra("event_time");

        ((TextView) findViewById(R.id.countDownIntro)).setText(intro != null ? intro : "");
        ((TextView) findViewById(R.id.countDownBody)).setText(body != null ? body : "");
        ((TextView) findViewById(R.id.countDownEventTime)).setText(eventTime != null ? eventTime : "");
        timeLeftView = findViewById(R.id.countDownTimeLeft);

        // Same pattern MainActivity uses for "event_time"; an unreadable time starts the
        // countdown now.
        endTime = System.currentTimeMillis() + COUNT_DOWN_MS;
        if (eventTime != null) {
            try {
                // With no zone or locale given, this pattern reads the time as device-local. A
                // past event time leaves endTime already passed, so the first tick closes the
                // alarm at once.
                Date eventDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(eventTime);
                endTime = eventDate.getTime() + COUNT_DOWN_MS;
            } catch (ParseException e) {
            }
        }

        findViewById(R.id.countDownClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClosed();
            }
        });

        findViewById(R.id.countDownHide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportHidden();
            }
        });

        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post runs the first tick at once, so the time shows without a one-second wait. It also
        // restarts the ticks after a pause.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        // Removed before super, so no tick runs while the screen is paused.
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back counts as Hide: the countdown keeps running in MainActivity's action bar.
        reportHidden();
    }

    /**
     * The alarm is over: MainActivity drops its countdown. It stops reading extras after
     * "on_demand_closed", so the screen's closing goes in a second intent, after which
     * MainActivity goes on (to the login when not logged in yet).
     */
    private void reportClosed() {
        // This stops a tick that is already posted from reporting a second time.
        handler.removeCallbacks(tick);
        Intent intent = mainIntent();
        intent.putExtra("on_demand_closed", true);
        startActivity(intent);

        intent = mainIntent();
        intent.putExtra("closed_count_down", true);
        startActivity(intent);
        finish();
    }

    /**
     * The screen is left while the time still runs: MainActivity shows it in the action bar.
     */
    private void reportHidden() {
        handler.removeCallbacks(tick);
        Intent intent = mainIntent();
        // Passed as a long, in epoch milliseconds.
        intent.putExtra("current_time_value", endTime);
        intent.putExtra("closed_count_down", true);
        startActivity(intent);
        finish();
    }

    private Intent mainIntent() {
        // Brings back the MainActivity underneath, which gets the extras in onNewIntent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Posts the notification of a push (NotificationService, while the app is closed) or posts
     * it again (for example while the app is locked). Tapping it opens
     * MainActivity with the notification extras, which starts the countdown once logged in.
     * id is the notification id, requestCode the request code of its PendingIntent.
     */
    public static void showNotification(Context ctx, int id, int requestCode, String source,
                                        String notificationId, String body, String intro, String eventTime)
    {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the service, nothing is posted.
        if (manager == null)
            return;

        // Notification channels exist only from Android O; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.on_demand_channel), NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(ctx, MainActivity.class);
        // These are the same flags as mainIntent, so a tap reuses a running MainActivity instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("source", source);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("body", body);
        intent.putExtra("intro", intro);
        intent.putExtra("event_time", eventTime);

        // An existing PendingIntent with the same request code gets these new extras rather than
        // keeping its old ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, requestCode, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(intro)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Posting again with the same id replaces the earlier notification.
        manager.notify(id, builder.build());
    }
}
