/*
 * Lists the app's saved videos in a two-column grid, filtered by one of three speed tabs (slow,
 * normal, fast). A tab click sets the static viewFlag, then dataSetChanged re-queries MediaStore
 * through listOfSongs and attaches a fresh AdapterGridView_MyCreations. Most state is static
 * (activityContext, videolist, emptyLayout, handler, setting) so the adapter can call deleteVideo
 * and trigger refreshes, which means onCreate must run before any static method. Deleting removes
 * the MediaStore row, rescans the path, and the scan callback messages handler to rebuild the
 * grid.
 */
package com.fenrevel.slowfastmotionvideo.mycreations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.loader.content.CursorLoader;

import com.fenrevel.slowfastmotionvideo.ActivityMainLauncher;
import com.fenrevel.slowfastmotionvideo.AppFlags;
import com.fenrevel.slowfastmotionvideo.R;
import com.fenrevel.slowfastmotionvideo.SharedPrefsClass;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ActivityMyCreations extends Activity {

    public LinearLayout mSlowButton;
    public LinearLayout mNormalButton;
    public LinearLayout mFastButton;
    /**
     * Set in onCreate and dereferenced by listOfSongs, deleteVideo, deleteFileFromSDCard and
     * convertToDp, so none of them may run before onCreate.
     */
    public static ActivityMyCreations activityContext = null;
    static SharedPrefsClass setting;

    // Ads
    private AdView adView;

    View vSlow, vNormal, vFast;
    Button btnGrid_ListView, btnBackCreate;
    static LinearLayout emptyLayout;
    static GridView videolist;
    public static AdapterGridView_MyCreations videoAdapter;
    boolean refView = false;
    /**
     * First visible grid position saved by deleteVideo and restored by dataSetChanged, so a
     * refresh keeps the grid near where the user was; starts at 0.
     */
    public static int listFirstPos;
    /**
     * Selected tab: 1 is slow, 2 is normal, and any other value falls through to the fast query in
     * listOfSongs.
     */
    static int viewFlag = 1;

    /**
     * Columns requested by each query; only DATA is read when the list is built.
     */
    static String[] proj = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_TAKEN
    };

    /**
     * Size of the latest result, written both by listOfSongs and by its callers.
     */
    static int count;

    /**
     * Any message, whatever its code, causes a full re-query and grid rebuild; worker threads send
     * messages here so the view work runs on the looper this handler is bound to.
     */
    static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations);
        setting = SharedPrefsClass.getSettings(this);

        activityContext = this;
        refView = false;
        // viewFlag is static and keeps its value from an earlier instance, so each creation resets
        // it to match the slow indicator shown at the end.
        viewFlag = 1;

        mSlowButton = (LinearLayout) findViewById(R.id.btnSlowSpeed);
        mNormalButton = (LinearLayout) findViewById(R.id.btnNormalSpeed);
        mFastButton = (LinearLayout) findViewById(R.id.btnFastSpeed);

        buttonEffect(mSlowButton);
        buttonEffect(mNormalButton);
        buttonEffect(mFastButton);

        vSlow = findViewById(R.id.vSlow);
        vNormal = findViewById(R.id.vNormal);
        vFast = findViewById(R.id.vFast);

        // Each tab sets viewFlag before dataSetChanged because the re-query reads it, then shows
        // only that tab's indicator view.
        mSlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlag = 1;
                dataSetChanged();
                vSlow.setVisibility(View.VISIBLE);
                vNormal.setVisibility(View.GONE);
                vFast.setVisibility(View.GONE);
            }
        });

        mNormalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlag = 2;
                dataSetChanged();
                vSlow.setVisibility(View.GONE);
                vNormal.setVisibility(View.VISIBLE);
                vFast.setVisibility(View.GONE);
            }
        });

        mFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlag = 3;
                dataSetChanged();
                vSlow.setVisibility(View.GONE);
                vNormal.setVisibility(View.GONE);
                vFast.setVisibility(View.VISIBLE);
            }
        });

        // Ads appear only without a purchase; otherwise adView stays null, which the lifecycle
        // methods check before using it.
        if (!setting.getPurchaseFlag()) {
            if (ActivityMainLauncher.interstitial != null && ActivityMainLauncher.interstitial.isLoaded()) {
                ActivityMainLauncher.interstitial.show();
            }

            adView = (AdView) findViewById(R.id.mainadView);
            // The banner is requested only when online; offline it is hidden instead of left
            // blank.
            if (AppFlags.isOnline(this)) {
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }

        btnBackCreate = (Button) findViewById(R.id.btnFinish);
        buttonEffect(btnBackCreate);

        // Must be found before dataSetChanged, which reads emptyLayout.isShown().
        emptyLayout = (LinearLayout) findViewById(R.id.emptyView);
        init_phone_video_grid();
        // With no results init_phone_video_grid hid the grid, so the empty view takes its place.
        if (count < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Runs a second query that also resets the scroll selection and toggles the empty view
        // against the new count.
        dataSetChanged();

        vSlow.setVisibility(View.VISIBLE);
        vNormal.setVisibility(View.GONE);
        vFast.setVisibility(View.GONE);
    }

    public void onStart() {
        super.onStart();
        // Refreshes the grid each time the activity becomes visible so outside changes show up;
        // the thread only sends the message, and the re-query runs on the handler's thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }

    private void init_phone_video_grid() {
        System.gc();
        // The first load uses the viewFlag of 1 set in onCreate, so it shows slow-motion videos.
        ArrayList<MyCreationsMediaModel> arrayList = listOfSongs();
        count = arrayList.size();

        videolist = (GridView) findViewById(R.id.simpleListview);
        videolist.setVisibility(View.VISIBLE);
        // The adapter is attached only when there are results; with zero rows the grid is hidden.
        if (count > 0) {
            videoAdapter = new AdapterGridView_MyCreations(ActivityMyCreations.this, R.layout.adapter_gridview_my_creations, arrayList);
            videolist.setNumColumns(2);
            videolist.setAdapter(videoAdapter);
        } else {
            videolist.setVisibility(View.GONE);
        }
        videolist.setFastScrollEnabled(true);
    }

    public static ArrayList<MyCreationsMediaModel> listOfSongs() {
        System.gc();
        Cursor cursor = null;
        if (viewFlag == 1) {
            // The LIKE pattern has % on both sides, so it matches any DATA path containing that
            // folder segment; SIZE > 0 drops zero-byte entries and rows come newest first.
            // loadInBackground runs the query synchronously on the calling thread.
            cursor = new CursorLoader(activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Video.Media.DATA + " like ? AND " + MediaStore.Video.Media.SIZE + " > ?",
                    new String[]{"%CE_SlowFastMotion/SlowMotion%", "0"}, MediaStore.Video.Media.DATE_TAKEN + " DESC").loadInBackground();
        } else if (viewFlag == 2) {
            cursor = new CursorLoader(activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Video.Media.DATA + " like ? AND " + MediaStore.Video.Media.SIZE + " > ?",
                    new String[]{"%CE_SlowFastMotion/NormalMotion%", "0"}, MediaStore.Video.Media.DATE_TAKEN + " DESC").loadInBackground();
        } else {
            cursor = new CursorLoader(activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Video.Media.DATA + " like ? AND " + MediaStore.Video.Media.SIZE + " > ?",
                    new String[]{"%CE_SlowFastMotion/FastMotion%", "0"}, MediaStore.Video.Media.DATE_TAKEN + " DESC").loadInBackground();
        }

        ArrayList<MyCreationsMediaModel> listArray = new ArrayList<MyCreationsMediaModel>();
        if (cursor != null) {
            // Stores the row count in settings before the rows are read; a null cursor leaves
            // count and the stored value unchanged and returns an empty list.
            count = cursor.getCount();
            setting.setVideoCount(count);

            // Guards the do-while, which reads the first row before it tests for more.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int i = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    String url = cursor.getString(i).toString();
                    // Only the path is kept; each entry starts with status false.
                    listArray.add(new MyCreationsMediaModel(url, false));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listArray;
    }

    public static void deleteVideo(final String fileToDelete) {
        // Saved before the dialog opens so the refresh that follows a delete can scroll back here.
        listFirstPos = videolist.getFirstVisiblePosition();
        AlertDialog.Builder alertB = new AlertDialog.Builder(activityContext);
        alertB.setTitle("Delete");
        alertB.setMessage("Do you want to delete this video?");
        alertB.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removes the MediaStore row first, then rescans the path on a worker thread; only
                // the scan-complete callback triggers the refresh, so the grid updates after the
                // scan.
                deleteFileFromSDCard(fileToDelete);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        MediaScannerConnection.scanFile(activityContext.getApplicationContext(), new String[]{fileToDelete}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                        );
                    }
                });
                thread.start();
            }
        });
        alertB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertB.create().show();
    }

    public static void dataSetChanged() {
        ArrayList<MyCreationsMediaModel> arrayList = listOfSongs();
        count = arrayList.size();
        // Changes the empty view only when its current state disagrees with the count, e.g. shown
        // with 3 results becomes hidden.
        if (emptyLayout.isShown() && count > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else if (!emptyLayout.isShown() && count < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        videolist.setVisibility(View.VISIBLE);
        if (count > 0) {
            // A new adapter is built on every refresh instead of updating the old list.
            videoAdapter = new AdapterGridView_MyCreations(activityContext, R.layout.adapter_gridview_my_creations, arrayList);
            videolist.setNumColumns(2);
            videoAdapter.notifyDataSetChanged();
            videolist.setAdapter(videoAdapter);
        } else {
            videolist.setVisibility(View.GONE);
        }
        // Restores the saved position; with zero results the grid is already hidden.
        videolist.setSelection(listFirstPos);
    }

    protected void onStop() {
        super.onStop();
    }

    private static void deleteFileFromSDCard(String filename) {
        ContentResolver contentResolver = activityContext.getContentResolver();
        // The "=?" match on DATA targets only rows whose stored path equals the given string
        // exactly.
        contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filename});
    }

    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Alpha 0x4D is 77 of 255, about 30% black; SRC_ATOP darkens only the
                        // background's opaque pixels until ACTION_UP clears the filter.
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * Closes the screen; the View parameter is not used.
     */
    public void actFinish(View v) {
        finish();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Multiplies by display density and rounds half up, e.g. 10 at density 1.5 gives 15 + 0.5 =
     * 15.5, truncated to 15.
     */
    public static int convertToDp(int value) {
        Resources r = activityContext.getResources();
        return (int) (value * r.getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
