package com.syvoria.unica;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.syvoria.almaroma.R;

/**
 * Branded start screen (package com.luxsecurity.luxsecur only): shown for a moment, then
 * MainActivity is started again with "skipsplash" so it does not come back here.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Two seconds.
     */
    private static final int SPLASH_TIME_MS = 2000;

    private Handler handler;

    private Runnable startMain = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.putExtra("skipsplash", true);
            startActivity(intent);
            // Finishing here means Back from MainActivity does not return to the splash.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        handler = new Handler();
        // A recreated splash (on rotation, for example) removes this in onDestroy and waits the
        // full time again.
        handler.postDelayed(startMain, SPLASH_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash with Back does not start MainActivity afterwards.
        handler.removeCallbacks(startMain);
        super.onDestroy();
    }
}
