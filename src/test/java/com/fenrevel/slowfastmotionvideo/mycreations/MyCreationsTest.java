/*
 * Robolectric tests of My Creations, opened the way a user opens it, through the launcher's
 * button. Videos are recorded straight into the Slow, Normal and FastMotion folders with chosen
 * modification times. The tests then check the grid, each cell's buttons, the delete dialog, the
 * MediaStore share Uri and the ad views. The ads test changes the static launcher interstitial and
 * the network state, which are shared with other tests.
 */
package com.fenrevel.slowfastmotionvideo.mycreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrevel.slowfastmotionvideo.ActivityMainLauncher;
import com.fenrevel.slowfastmotionvideo.R;
import com.fenrevel.slowfastmotionvideo.SharedPrefsClass;
import com.fenrevel.slowfastmotionvideo.device.AppHost;
import com.fenrevel.slowfastmotionvideo.device.CameraClip;
import com.fenrevel.slowfastmotionvideo.device.MediaStoreProvider;
import com.fenrevel.slowfastmotionvideo.device.ShadowMediaScanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class MyCreationsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File movies;

    @Before
    public void setUp() throws Exception {
        File device = folder.newFolder("device");
        MediaStoreProvider.install(device.toPath());
        // The same folder the export writes to, under the installed device root.
        movies = new File(device, "Movies/CE_SlowFastMotion");
    }

    private File video(String folder, String name, long time) throws Exception {
        // A tiny clip, which the listing test expects to read in KB.
        File file = CameraClip.record(new File(movies, folder + "/" + name), 64, 64, 1, 0.2);
        // The grid orders videos by modification time, newest first. Times are ms since the epoch.
        file.setLastModified(time);
        return file;
    }

    /**
     * Opens My Creations the way a user does: the launcher's button.
     */
    private ActivityMyCreations open() {
        // A launch without extras only loads the ad and exports nothing. The click records the
        // start of My Creations, which follow() then builds.
        Robolectric.buildActivity(ActivityMainLauncher.class).setup().get().findViewById(R.id.btnMyCreations).performClick();
        ActivityMyCreations screen = (ActivityMyCreations) AppHost.follow();
        // Idling runs any work that the new screen posted to the main thread before the test reads
        // the grid.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static View cell(ActivityMyCreations screen, int position) {
        GridView grid = screen.findViewById(R.id.simpleListview);
        // Passing no recycled view makes the adapter build a fresh cell from its current data on
        // every call.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String name(View cell) {
        return ((TextView) cell.findViewById(R.id.videoName)).getText().toString();
    }

    @Test
    public void launcherOpensMyCreations() {
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        launcher.findViewById(R.id.btnMyCreations).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMyCreations.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachTabListsItsFolderNewestFirstOrTheEmptyView() throws Exception {
        // MyVideo_2 is 100 s newer than MyVideo_1, so it must come first in SlowMotion. MyVideo_3
        // is checked only after switching to the fast tab.
        video("SlowMotion", "MyVideo_1.mp4", 1_000_000_000_000L);
        video("SlowMotion", "MyVideo_2.mp4", 1_000_000_100_000L);
        video("FastMotion", "MyVideo_3.mp4", 1_000_000_050_000L);
        // The screen opens on the SlowMotion tab, as the first count of 2 shows.
        ActivityMyCreations screen = open();
        GridView grid = screen.findViewById(R.id.simpleListview);

        assertEquals(2, grid.getAdapter().getCount());
        View first = cell(screen, 0);
        assertEquals("MyVideo_2.mp4", name(first));
        // The size must be a plain number followed by KB.
        assertTrue(((TextView) first.findViewById(R.id.videoSize)).getText().toString().matches("[0-9.]+ KB"));
        assertEquals(View.GONE, screen.findViewById(R.id.emptyView).getVisibility());

        // NormalMotion has no files, so the grid is hidden and the empty view is shown instead.
        screen.findViewById(R.id.btnNormalSpeed).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        screen.findViewById(R.id.btnFastSpeed).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.emptyView).getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("MyVideo_3.mp4", name(cell(screen, 0)));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheVideoAndRefreshes() throws Exception {
        File kept = video("NormalMotion", "MyVideo_1.mp4", 1_000_000_000_000L);
        File deleted = video("NormalMotion", "MyVideo_2.mp4", 1_000_000_100_000L);
        ActivityMyCreations screen = open();
        screen.findViewById(R.id.btnNormalSpeed).performClick();

        // The first delete is answered with the negative button, and the file must remain.
        cell(screen, 0).findViewById(R.id.delete_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(deleted.exists());

        // The second delete is confirmed, and the newer file, still at position 0, is removed.
        cell(screen, 0).findViewById(R.id.delete_img).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView grid = screen.findViewById(R.id.simpleListview);
        // Polls up to 100 times at 50 ms, about 5 s, idling the main looper each time so the
        // refreshed list can be delivered.
        for (int wait = 0; grid.getAdapter().getCount() != 1 && wait < 100; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(deleted.exists());
        assertEquals(1, grid.getAdapter().getCount());
        // With the newer file gone, the older one moves up to position 0.
        assertEquals(kept.getName(), name(cell(screen, 0)));
    }

    @Test
    public void playAndShareHandTheVideoToOtherApps() throws Exception {
        File video = video("FastMotion", "MyVideo_1.mp4", 1_000_000_000_000L);
        ActivityMyCreations screen = open();
        screen.findViewById(R.id.btnFastSpeed).performClick();

        cell(screen, 0).findViewById(R.id.play_img).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(video), play.getData());

        cell(screen, 0).findViewById(R.id.share_img).performClick();
        // Idled so that any work the share click posts runs before the chooser is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Share must send a MediaStore video content Uri, not a file Uri. Its last segment is the
        // row id that resolves back to the file.
        assertTrue(stream.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals(video.getAbsolutePath(), queryPath(screen, stream));
    }

    /**
     * Looks up the row whose _ID is the Uri's last path segment and returns its DATA column, the
     * absolute path.
     */
    private static String queryPath(Context context, Uri uri) {
        try (Cursor row = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, MediaStore.Video.Media._ID + "=?", new String[]{uri.getLastPathSegment()}, null)) {
            row.moveToFirst();
            return row.getString(0);
        }
    }

    @Test
    public void adsShowOnlyUntilPurchased() {
        ActivityMyCreations screen = open();
        // The stub interstitial is ready as soon as loadAd runs and only show() makes it not
        // ready. False here therefore means My Creations showed the ad loaded by the launcher.
        assertFalse(ActivityMainLauncher.interstitial.isLoaded());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mainadView).getVisibility());

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the banner is hidden. A null NetworkInfo is the case
        // AppFlags.isOnline reports as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(View.GONE, open().findViewById(R.id.mainadView).getVisibility());

        // The network is restored so that only the purchase flag differs from the first open.
        shadowOf(network).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().getSharedPreferences(SharedPrefsClass.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(SharedPrefsClass.KEY_PURCHASE, true).commit();
        // Cleared by hand because the launcher never clears it. Null afterwards proves that no new
        // interstitial was created once the purchase was set.
        ActivityMainLauncher.interstitial = null;
        screen = open();
        assertNull(ActivityMainLauncher.interstitial);
        assertEquals(View.GONE, screen.findViewById(R.id.mainadView).getVisibility());
    }

    @Test
    public void finishButtonLeavesMyCreations() {
        ActivityMyCreations screen = open();
        screen.findViewById(R.id.btnFinish).performClick();
        assertTrue(screen.isFinishing());
    }
}
