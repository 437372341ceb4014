package com.syvoria.unica;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

import java.io.IOException;

/**
 * Shows one photo over the whole screen, zoomable: the base64 file named by the extra
 * "filePath" (the same cache files PhotoFragment decodes).
 */
public class FullScreenViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This hides the status bar, so the image gets the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.activity_full_screen_view);

        ImageView imageView = findViewById(R.id.fullScreenImage);
        String filePath = getIntent().getStringExtra("filePath");

        Bitmap bitmap = null;
        try {
            if (filePath != null) {
                // The file holds base64 text, not image bytes. A malformed body throws
                // IllegalArgumentException, which is caught below.
                byte[] decodedString = Base64.decode(PhotoFragment.readFileText(filePath), Base64.DEFAULT);
                // Returns null for bytes that are not a decodable image, so that case also lands
                // in the check below.
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A missing file or a malformed body is reported below like an undecodable image.
        }

        // Every failure ends here: a toast is shown and the screen closes rather than showing an
        // empty view.
        if (bitmap == null) {
            Toast.makeText(this, R.string.decodingImageError, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        imageView.setImageBitmap(bitmap);
    }
}
