/*
 * Polls AppFlags.progressVal every 500 ms with a Runnable that reposts itself on the main Handler,
 * only while the screen is resumed. It reads no progress from the service itself. Cancel only
 * raises the AppFlags cancel flag and closes the screen.
 */
package com.fenrevel.slowfastmotionvideo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the running export's progress, refreshed twice a second, with a Cancel button.
 */
public class ActivityProgressShow extends Activity {

    private static final long REFRESH_MS = 500;

    private TextView txtProgress;
    private final Handler handler = new Handler();
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            txtProgress.setText(getString(R.string.exporting, AppFlags.progressVal));
            // This repost keeps the loop alive; only the removeCallbacks in onPause ends it, so
            // the text stops updating while the screen is hidden and restarts in onResume.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    public void actCancel(View v) {
        AppFlags.isVideoDeleteConversionProgress = true;
        finish();
    }
}
