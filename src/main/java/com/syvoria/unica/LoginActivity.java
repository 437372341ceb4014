package com.syvoria.unica;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.almaroma.R;

/**
 * Unlocks the app: the PIN typed here must match the one MainActivity passes as "loginpin". With
 * the fingerprint option on, a recognised finger unlocks it as well (FingerprintAuthCallback).
 * MainActivity finished itself before opening this screen, so it is started again with "loginok".
 */
public class LoginActivity extends AppCompatActivity {

    private String pin;
    private EditText pinEdit;
    private FingerprintAuthCallback fingerprintCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // This is null when the extra is missing. Then no typed PIN matches, because equals(null)
        // is always false.
        pin = getIntent().getStringExtra("loginpin");

        pinEdit = findViewById(R.id.loginPin);
        findViewById(R.id.loginOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is a plain string comparison. An empty field matches only an empty PIN.
                if (pinEdit.getText().toString().equals(pin))
                    goToMain();
                else {
                    // The wrong entry is cleared, so the next try starts from an empty field.
                    pinEdit.setText("");
                    Toast.makeText(LoginActivity.this, R.string.login_wrong_pin, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fingerprint is listened to only while this screen is in front.
        boolean fingerprintEnabled = getSharedPreferences("device_data_", Context.MODE_PRIVATE)
                .getBoolean("key_fingerprint", false);
        // FingerprintManager exists only from API 23, hence the version check.
        if (fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // Without the hardware or an enrolled finger, only the PIN unlocks.
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()) {
                fingerprintCallback = new FingerprintAuthCallback(this);
                fingerprintCallback.startAuthentication(fingerprintManager, null);
            }
        }
    }

    @Override
    protected void onPause() {
        if (fingerprintCallback != null) {
            // This stops listening, so a touch on the sensor while another screen is in front does
            // not unlock. Nulling it lets the next onResume start a fresh callback.
            fingerprintCallback.cancel();
            fingerprintCallback = null;
        }
        super.onPause();
    }

    /**
     * Starts MainActivity again as logged in and closes this screen.
     */
    public void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("loginok", true);
        startActivity(intent);
        finish();
    }
}
