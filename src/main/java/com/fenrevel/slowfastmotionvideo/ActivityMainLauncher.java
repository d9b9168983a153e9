/*
 * Start screen that is also the export entry point. Unless the ad-free purchase is recorded, it
 * creates and loads an interstitial into a static field. When the launch Intent carries a videoUri
 * extra, it hands every extra to ServiceVideoProcessingNew and opens the progress screen.
 */
package com.fenrevel.slowfastmotionvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenrevel.slowfastmotionvideo.mycreations.ActivityMyCreations;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Start screen. Loads the interstitial that My Creations shows, and starts an export when it is
 * launched with the extras that ServiceVideoProcessingNew reads.
 */
public class ActivityMainLauncher extends Activity {

    /**
     * This code only assigns the field and never clears it. It stays null until the first create
     * without the purchase, and after a purchase it keeps whatever instance an earlier screen
     * assigned.
     */
    public static InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);

        if (!SharedPrefsClass.getSettings(this).getPurchaseFlag()) {
            interstitial = new InterstitialAd(this);
            interstitial.loadAd(new AdRequest.Builder().build());
        }

        Intent launch = getIntent();
        if (launch != null && launch.hasExtra("videoUri")) {
            Intent export = new Intent(this, ServiceVideoProcessingNew.class);
            // putExtras copies every extra of the launch Intent, so the speed, range and sound
            // options reach the service under the same keys without being listed here.
            export.putExtras(launch);
            startService(export);
            startActivity(new Intent(this, ActivityProgressShow.class));
        }
    }

    public void openMyCreations(View v) {
        startActivity(new Intent(this, ActivityMyCreations.class));
    }
}
