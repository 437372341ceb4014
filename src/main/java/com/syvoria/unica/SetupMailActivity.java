package com.syvoria.unica;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.syvoria.almaroma.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Imports the account settings file (received by mail or stored on the phone). The file is a
 * plain "key=value" list; "uid" (account id), "sid" (its session id, as "mvsNetSid") and "ipco"
 * (account server, "host[:port]") are stored in "device_data_", then MainActivity is started with
 * the action "reload_list", which fetches the account's device list.
 * Opened from Settings ("showOptions"), the user picks the file.
 */
public class SetupMailActivity extends AppCompatActivity {

    /**
     * Only checked in onActivityResult. It must differ from any other request code this activity
     * uses.
     */
    private static final int PICK_FILE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_mail);

        View chooseButton = findViewById(R.id.setupMailChoose);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // The settings file has no fixed type. CATEGORY_OPENABLE limits the choice to
                // content that openInputStream can read.
                pickIntent.setType("*/*");
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(pickIntent, PICK_FILE_REQUEST);
            }
        });

        if (!getIntent().getBooleanExtra("showOptions", false)) {
            chooseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE_REQUEST) {
            // A cancelled pick or a missing Uri does nothing, and the screen stays open.
            if (resultCode == RESULT_OK && data != null && data.getData() != null)
                loadSettings(data.getData());
            // Our own request is handled here and not passed to super.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings closed MainActivity before opening this screen, so Back starts it again.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void loadSettings(Uri uri) {
        Properties settings = new Properties();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null)
                throw new IOException(uri.toString());
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            Toast.makeText(this, getString(R.string.setup_mail_read_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // A missing key gives "". Properties keeps trailing spaces of a value, and trim drops
        // them.
        String uid = settings.getProperty("uid", "").trim();
        String ipco = settings.getProperty("ipco", "").trim();
        // uid and ipco are required. sid may be missing and is then stored as "".
        if (uid.length() == 0 || ipco.length() == 0) {
            Toast.makeText(this, R.string.setup_mail_no_account, Toast.LENGTH_LONG).show();
            return;
        }

        // commit writes before MainActivity starts, so MainActivity reads the new values.
        getSharedPreferences("device_data_", Context.MODE_PRIVATE)
                .edit()
                .putString("uid", uid)
                .putString("mvsNetSid", settings.getProperty("sid", "").trim())
                .putString("ipco", ipco)
                .commit();

        Intent intent = new Intent(this, MainActivity.class);
        // The request to reload travels as the action, not as an extra.
        intent.setAction("reload_list");
        startActivity(intent);
        finish();
    }
}
