/*
 * Runs end-to-end exports under Robolectric. Each test launches ActivityMainLauncher with the
 * export extras, lets AppHost run the started service until it stops itself, then inspects two
 * results: the file named by AppFlags.strname, read back with an FFmpeg grabber, and the
 * notification under id 1. Results come from static AppFlags fields, so each export has to finish
 * before the next one starts.
 */
package com.fenrevel.slowfastmotionvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.fenrevel.slowfastmotionvideo.device.AppHost;
import com.fenrevel.slowfastmotionvideo.device.CameraClip;
import com.fenrevel.slowfastmotionvideo.device.MediaStoreProvider;
import com.fenrevel.slowfastmotionvideo.device.ShadowMediaScanner;
import com.fenrevel.slowfastmotionvideo.mycreations.ActivityMyCreations;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File clip;

    @Before
    public void setUp() throws Exception {
        // Points device storage at a fresh folder for each test, so outputs and the blocked folder
        // in the failure test stay inside the temporary folder.
        MediaStoreProvider.install(folder.newFolder("device").toPath());
        // The clip is 320 by 180, as the rotation test's swapped 180 by 320 output shows, and has
        // one sound channel, as the original-sound test expects.
        clip = CameraClip.record(new File(folder.getRoot(), "clip.mp4"), 320, 180, 1, 3);
    }

    /**
     * Launches the app with the export extras and returns the service Intent that it starts.
     */
    private static Intent launch(File source, double speed, long min, long max, String... sound) {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ActivityMainLauncher.class)
                .putExtra("videoUri", source.getPath()).putExtra("speedValue", speed).putExtra("min", min).putExtra("max", max);
        // One sound argument, whatever its value, asks for the source's own sound. Two give a
        // music file path and a start position that is parsed as an int. With none, the launch
        // carries no sound extras.
        if (sound.length == 1) {
            launch.putExtra("isOrignalSound", true);
        } else if (sound.length == 2) {
            launch.putExtra("audioUri", sound[0]).putExtra("musicPosition", Integer.parseInt(sound[1]));
        }
        // setup() runs onCreate, which starts the service. Robolectric only records that start, so
        // the Intent is taken back here to be run by hand.
        Robolectric.buildActivity(ActivityMainLauncher.class, launch).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Launches the export, runs the service as the host does and returns the output.
     */
    private static File export(File source, double speed, long min, long max, String... sound) throws Exception {
        // follow() opens the progress screen that the launcher started, so runService can print it
        // while the export runs.
        AppHost.runService(launch(source, speed, min, max, sound), AppHost.follow());
        // The path comes from the static field that the service sets, not from a return value. A
        // failed export therefore still yields a path, just one with no file behind it.
        return new File(AppFlags.strname);
    }

    private static Notification finalNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is where every test expects the final export result.
        return shadowOf(manager).getNotification(1);
    }

    /**
     * Width, height, end of the last video frame and of the last sound, in ms, and sound channels.
     */
    private static long[] read(File video) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        grabber.start();
        // Slots 2 and 3 start at 0, so an output with no sound frames reports 0 as its last sound
        // time.
        long[] info = {grabber.getImageWidth(), grabber.getImageHeight(), 0, 0, grabber.getAudioChannels()};
        for (Frame frame; (frame = grabber.grabFrame()) != null; ) {
            // Grabber timestamps are in microseconds. Dividing by 1000 gives ms, and each frame
            // overwrites its slot, so the last frame of each kind wins.
            info[frame.image != null ? 2 : 3] = frame.timestamp / 1000;
        }
        grabber.stop();
        grabber.release();
        return info;
    }

    private static void assertAbout(long expected, long actual) {
        // Allows 20% either way with integer division. For 1000 the actual value may be 800 to
        // 1200; for an expected 0 only an exact match passes.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(actual - expected) <= expected / 5);
    }

    @Test
    public void launchWithExtrasExportsFastMotionAndNotifies() throws Exception {
        // Speed 2.0 over 500 to 2500 ms takes 2000 ms of source and plays it twice as fast, giving
        // about 1000 ms.
        File out = export(clip, 2.0, 500, 2500);

        assertEquals("FastMotion", out.getParentFile().getName());
        // The output sits in a folder named after its speed, under Movies/CE_SlowFastMotion in
        // device storage.
        assertTrue(out.getParentFile().getParent().endsWith("Movies/CE_SlowFastMotion"));
        assertAbout(1000, read(out)[2]);
        assertTrue(AppFlags.progressVal >= 95);
        // During the export, the foreground notification must open the progress screen. The final
        // notification must open My Creations, which is the last of its saved Intents.
        assertEquals(ActivityProgressShow.class.getName(),
                shadowOf(shadowOf(ServiceVideoProcessingNew.serviceInstance).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        Notification done = finalNotification();
        assertEquals("Export Successful", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opens = shadowOf(done.contentIntent).getSavedIntents();
        assertEquals(ActivityMyCreations.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void speedChoosesFolderAndScalesLength() throws Exception {
        // Speed 1.0 keeps the length, so 0 to 2000 ms stays about 2000 ms.
        File normal = export(clip, 1.0, 0, 2000);
        assertEquals("NormalMotion", normal.getParentFile().getName());
        assertAbout(2000, read(normal)[2]);

        // A negative speed means slow motion: -2.0 over 0 to 1000 ms stretches to about 2000 ms.
        File slow = export(clip, -2.0, 0, 1000);
        assertEquals("SlowMotion", slow.getParentFile().getName());
        assertAbout(2000, read(slow)[2]);
    }

    @Test(timeout = 180000)
    public void soundIsTheSourcesOrLoopedMusic() throws Exception {
        // The source's own sound keeps its single channel and runs about as long as the video.
        long[] own = read(export(clip, 1.0, 0, 2000, "original"));
        assertEquals(1, own[4]);
        assertAbout(2000, own[3]);

        // A sound-only file (0 by 0 picture) with two channels, shorter than the video, so the
        // 2500 ms export has to loop it.
        File music = CameraClip.record(new File(folder.getRoot(), "music.m4a"), 0, 0, 2, 1);
        long[] looped = read(export(clip, 1.0, 0, 2500, music.getPath(), "300"));
        assertEquals(2, looped[4]);
        // The music must reach at least 90% of the last video frame's time. For example, a video
        // ending at 2400 ms needs its last sound frame at 2160 ms or later.
        assertTrue("music covers the video: " + looped[3] + " of " + looped[2], looped[3] >= looped[2] * 9 / 10);

        // A start position past the music's end still gives a video of normal length, but with no
        // sound frames at all, so slot 3 stays 0.
        long[] pastTheEnd = read(export(clip, 1.0, 0, 1000, music.getPath(), "5000"));
        assertAbout(1000, pastTheEnd[2]);
        assertEquals(0, pastTheEnd[3]);
    }

    @Test(timeout = 180000)
    public void inputWithoutVideoOrUnwritableFolderEndsAsFailed() throws Exception {
        // Three sources that must each fail: a text file named as an mp4, a sound-only file, and
        // the valid clip.
        File text = folder.newFile("notes.mp4");
        Files.write(text.toPath(), "not a video".getBytes());
        File music = CameraClip.record(new File(folder.getRoot(), "music.m4a"), 0, 0, 2, 1);
        // A plain file takes the place of the FastMotion folder that speed 2.0 writes to, so even
        // the valid clip cannot be exported.
        File fast = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "CE_SlowFastMotion/FastMotion");
        fast.getParentFile().mkdirs();
        fast.createNewFile();

        for (File source : new File[]{text, music, clip}) {
            // Each failure leaves no file at the path the service reported and posts Export
            // Failed.
            assertFalse(export(source, 2.0, 0, 1000).exists());
            assertEquals("Export Failed", finalNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void largeFramesAreScaledAndRotatedFramesTurned() throws Exception {
        // A 1920 by 1080 source must come out at 1280 by 720, keeping its 16:9 shape.
        File large = CameraClip.record(new File(folder.getRoot(), "large.mp4"), 1920, 1080, 1, 1);
        long[] scaled = read(export(large, 1.0, 0, 500));
        assertEquals(1280, scaled[0]);
        assertEquals(720, scaled[1]);

        // Robolectric's metadata shadow reports a 90 degree rotation for this clip, and the export
        // must swap its sides from 320 by 180 to 180 by 320.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        long[] turned = read(export(clip, 1.0, 0, 500));
        assertEquals(180, turned[0]);
        assertEquals(320, turned[1]);
    }

    @Test(timeout = 180000)
    public void cancelOnProgressScreenStopsExportAndDeletesOutput() throws Exception {
        File music = CameraClip.record(new File(folder.getRoot(), "music.m4a"), 0, 0, 2, 1);
        // Slow motion at -2.0 over 0 to 3000 ms, with music, gives about 6000 ms of output, the
        // longest export in these tests.
        Intent intent = launch(clip, -2.0, 0, 3000, music.getPath(), "0");
        Activity progress = AppHost.follow();
        // The service is built by hand instead of through runService, because the test must click
        // Cancel while the service is still working.
        ServiceController<ServiceVideoProcessingNew> service =
                Robolectric.buildService(ServiceVideoProcessingNew.class, intent).create().startCommand(0, 1);
        TextView text = progress.findViewById(R.id.txtProgress);
        // Advances the main looper in 500 ms steps, so the progress screen's 500 ms refresh fires.
        // It stops once conversion is running and progress lies between 10 and 90, which keeps the
        // text at two digits for the regex below.
        while (!AppFlags.isVideoConversionProgress || AppFlags.progressVal < 10 || AppFlags.progressVal > 90) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(text.getText().toString().matches("Exporting video… [1-9][0-9]%"));
        // The path is taken before cancelling so the test can check afterwards that this partial
        // file was deleted.
        File partial = new File(AppFlags.strname);

        progress.findViewById(R.id.btnCancel).performClick();
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            Thread.sleep(50);
        }

        assertFalse(partial.exists());
        // A cancelled export stops below 100 and ends with the cancel text, not the success or
        // failure text.
        assertTrue(AppFlags.progressVal < 100);
        assertEquals("Exporting video Cancel", finalNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // serviceClose is static, and here it must stop a freshly created service that was never
        // given a start command.
        ServiceVideoProcessingNew next = Robolectric.buildService(ServiceVideoProcessingNew.class).create().get();
        ServiceVideoProcessingNew.serviceClose();
        assertTrue(shadowOf(next).isStoppedBySelf());
    }
}
