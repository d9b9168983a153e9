/*
 * The device's part, with Robolectric standing in for Android: launches ActivityMainLauncher with
 * the export extras given as -D properties, hands the service Intent that the app starts to the
 * service as Android would and waits for it, follows the screens that the app opens (the final
 * notification's among them) and prints what each shows and what was exported. Device storage is
 * the folder named by -DdeviceStorage (target/device). -DrecordClip=<seconds> and
 * -DrecordMusic=<seconds> first record a clip at videoUri and audioUri with the stand-in camera.
 */
package com.fenrevel.slowfastmotionvideo.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.fenrevel.slowfastmotionvideo.ActivityMainLauncher;
import com.fenrevel.slowfastmotionvideo.AppFlags;
import com.fenrevel.slowfastmotionvideo.R;
import com.google.android.gms.ads.AdView;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install(new File(System.getProperty("deviceStorage", "target/device")).getAbsoluteFile().toPath());
        Intent launch = new Intent(app, ActivityMainLauncher.class);
        String video = System.getProperty("videoUri");
        if (video != null) {
            putExtras(launch, video);
        }
        Activity launcher = Robolectric.buildActivity(ActivityMainLauncher.class, launch).setup().get();
        show(launcher);

        Intent export = shadowOf(app).getNextStartedService();
        Activity screen;
        if (export != null) {
            Activity progress = follow();
            show(progress);
            runService(export, progress);
            report(new File(AppFlags.strname));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification done = shadowOf(notifications).getNotification(1);
            System.out.println("notification: " + done.extras.getCharSequence(Notification.EXTRA_TEXT) + " (tapped)");
            done.contentIntent.send();
            screen = follow();
        } else {
            launcher.findViewById(R.id.btnMyCreations).performClick();
            screen = follow();
        }
        show(screen);
        if (screen.findViewById(R.id.btnSlowSpeed) != null) {
            for (int tab : new int[]{R.id.btnSlowSpeed, R.id.btnNormalSpeed, R.id.btnFastSpeed}) {
                screen.findViewById(tab).performClick();
                System.out.print("tab " + ((TextView) ((ViewGroup) screen.findViewById(tab)).getChildAt(0)).getText() + " -> ");
                show(screen);
            }
        }
    }

    private void putExtras(Intent launch, String video) throws Exception {
        String audio = System.getProperty("audioUri");
        if (System.getProperty("recordClip") != null) {
            CameraClip.record(new File(video), 640, 360, 1, Double.parseDouble(System.getProperty("recordClip")));
        }
        if (audio != null && System.getProperty("recordMusic") != null) {
            CameraClip.record(new File(audio), 0, 0, 2, Double.parseDouble(System.getProperty("recordMusic")));
        }
        launch.putExtra("videoUri", new File(video).getAbsolutePath());
        launch.putExtra("speedValue", Double.parseDouble(System.getProperty("speedValue", "1.0")));
        launch.putExtra("min", Long.parseLong(System.getProperty("min", "0")));
        launch.putExtra("max", Long.parseLong(System.getProperty("max", "0")));
        if (audio != null) {
            launch.putExtra("audioUri", new File(audio).getAbsolutePath());
            launch.putExtra("musicPosition", Integer.parseInt(System.getProperty("musicPosition", "0")));
        }
        launch.putExtra("isOrignalSound", Boolean.parseBoolean(System.getProperty("isOrignalSound", "false")));
    }

    /**
     * Creates and starts the service as Android does, and runs the main thread, with the screen
     * on top, until the service stops itself.
     */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent, Activity screen) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Unlike Android's main thread, which runs all the time, main-thread work here runs only
        // in these steps. Each step advances the looper clock 250 ms per 250 ms slept, so posted
        // callbacks can wait up to one step. The screen is printed every fourth step, about once a
        // second.
        for (int tick = 1; !shadowOf(service.get()).isStoppedBySelf(); tick++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (screen != null && tick % 4 == 0) {
                show(screen);
            }
        }
        service.destroy();
    }

    /**
     * Opens the screen that the app started last.
     */
    public static Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Every other recorded activity start is dropped, so only the Intent taken here is ever
        // built into a screen, whereas Android would create each started activity.
        shadowOf(app).clearNextStartedActivities();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println(screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdView) {
            texts.add("(banner ad)");
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> item = new ArrayList<>();
                collect(adapter.getView(i, null, (ViewGroup) view), item);
                texts.add("{" + String.join(", ", item) + "}");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            CharSequence text = ((TextView) view).getText();
            texts.add(view instanceof Button ? "[" + text + "]" : text.toString());
        }
    }

    private static void report(File output) throws Exception {
        if (!output.isFile()) {
            System.out.println("exported: nothing, " + output + " is gone");
            return;
        }
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(output);
        grabber.start();
        System.out.println("exported: " + output + ", " + new AppFlags().setBytes(output.length()) + ", "
                + grabber.getLengthInTime() / 1000 + " ms, video " + grabber.getVideoCodecName() + " "
                + grabber.getImageWidth() + "x" + grabber.getImageHeight() + ", audio " + grabber.getAudioCodecName()
                + " " + grabber.getAudioChannels() + " ch");
        grabber.stop();
        grabber.release();
    }
}
