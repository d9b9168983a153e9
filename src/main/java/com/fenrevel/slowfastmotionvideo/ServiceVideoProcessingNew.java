/*
 * Exports a time range of a video at a changed speed as a new mp4, run as a foreground service on
 * one worker thread. The worker probes the source frame size, picks a scaled size, prepares the
 * recorder, then starts an ImageGrabber thread that decodes, scales and rotates frames from min to
 * max and queues them with speed-adjusted timestamps. The worker takes each queued frame and
 * records it, then appends audio, either the source's own range or an external track looped to
 * length. Progress and cancellation pass through static AppFlags fields that other screens read
 * and set. At the end it deletes the output on cancel, asks the media scanner to index it, posts a
 * result notification and releases everything.
 */
package com.fenrevel.slowfastmotionvideo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.slowfastmotionvideo.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter.ToIplImage;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

/**
 * onStartCommand puts the service in the foreground before the IntentService base class queues the
 * intent, and onHandleIntent then runs the whole export on the base class's worker thread.
 */
public class ServiceVideoProcessingNew extends IntentService {

    /**
     * Points at the most recently constructed instance. serviceClose stops this one.
     */
    public static ServiceVideoProcessingNew serviceInstance;

    String inputVideoFile;
    String inputAudioFile;
    String inputAudioFileorignal;
    String outputVideoFile;
    /**
     * Start offset into the external music in milliseconds: it is multiplied by 1000 and compared
     * with grabber timestamps in microseconds, so 1500 skips to 1,500,000 µs.
     */
    int musicPosition=0;
    /**
     * A positive value divides source time, so 2 halves the duration. A negative value multiplies
     * it by its magnitude, so -2 doubles the duration.
     */
    double speedValue=1;
    boolean flag=false;

    /**
     * oldH and oldW hold the probed source frame size; newH and newW hold the size frames are
     * scaled to. They differ only when one side must shrink to 720.
     */
    int oldH=0;
    int oldW=0;
    int newH=0;
    int newW=0;
    /**
     * When true, the source's own audio for the recorded range is appended after the video.
     */
    boolean isOrignalSound=false;
    /**
     * Set only by prepareRecorder. It chooses the "Export Failed" text and keeps the grabber
     * thread from starting.
     */
    boolean isExportFailed=false;
    PowerManager.WakeLock wakeLock;

    /**
     * Holds the output timestamp in microseconds of the last recorded frame, not a frame count. It
     * is the progress numerator.
     */
    public static long processingFrame=0;
    /**
     * Expected output duration in microseconds, derived from the range and speed. totalVideoTime
     * copies it as the progress denominator.
     */
    static long totalTime=0;
    static long totalVideoTime=0;
    /**
     * Speed rounded to one decimal, the same value ImageGrabber uses to stamp frames, so the audio
     * mapping matches the video timing.
     */
    public static double roundedSpeed=1.0;


    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameGrabber imageGrabber;

    /**
     * Range bounds, read as milliseconds and kept as microseconds after onHandleIntent converts
     * them.
     */
    long min;
    long max;
    /**
     * Size of the first frame after scaling and before any width/height swap for rotation.
     */
    int imageWidth,imageHeight;

    /**
     * Producer thread that runs ImageGrabber and fills iplBuffer while this worker consumes it.
     */
    Thread grabberThread;

    IPLBuffer iplBuffer;



    /**
     * The counters are static and outlive a service instance, so each new instance resets them.
     * serviceInstance is what serviceClose acts on.
     */
    public ServiceVideoProcessingNew() {
        super("ServiceVideoProcessingNew");

        processingFrame=0;
        totalVideoTime=0;
        totalTime=0;
        serviceInstance=this;
        inc=0;
        AppFlags.vidProcess=0;

    }

    /**
     * Both branches call startForeground with id 4531 before the intent is handled, so the service
     * is already in the foreground while it exports.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher, "Slow Fast Motion Video",
                    System.currentTimeMillis());
            Intent notificationIntent = new Intent(this,ActivityProgressShow.class);
            PendingIntent pendingIntent= PendingIntent.getActivity(this,0, notificationIntent,0);
            Notification notif =new Notification.Builder(this).setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Slow Fast Motion Video")
                    .setContentText("Exporting Video...").getNotification();

            startForeground(4531, notif);
        }

        // The base class hands the intent to onHandleIntent on its worker thread and returns the
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Steps must run in this order: probe size, open the sound grabber, prepare the recorder,
     * stamp and record video, append audio, then clean up. Each later step reads state the earlier
     * one set.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // This lock keeps the CPU running and the screen dim during the export. releaseResource
        // lets it go.
        wakeLock=powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"app:VideoSlowFast");
        if(!wakeLock.isHeld()){
            wakeLock.acquire();

        }

        // isVideoDeleteConversionProgress is the cancel signal polled by every loop below. A
        // recorder that cannot be prepared raises it too, with isExportFailed.
        AppFlags.isVideoConversionProgress=true;
        AppFlags.isVideoDeleteConversionProgress=false;
        isExportFailed=false;

        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition= intent.getIntExtra("musicPosition",0);
        isOrignalSound=intent.getBooleanExtra("isOrignalSound",false);

        speedValue=intent.getDoubleExtra("speedValue",1.0);


        final ToIplImage converterToIplImage = new ToIplImage();

        AppFlags.strVidPath=inputVideoFile;
        min= intent.getLongExtra("min", 0);
        max= intent.getLongExtra("max", 0);

        // Grabber timestamps are microseconds, so 2000 ms becomes 2,000,000 µs.
        min=min*1000;
        max=max*1000;

        try {
            // Opens the source only to learn its frame size. If start throws, oldH and oldW stay
            // 0, which matches newH and newW, so no scaling is applied later.
            FFmpegFrameGrabber frameGrabberOld=new FFmpegFrameGrabber(inputVideoFile);
            frameGrabberOld.start();

            // Audio frames convert to null. The first converted image gives the source size, and
            // then the loop exits. A null frame is the end of the stream, where no image follows.
            for(int i=0;i<=10;i++){
                Frame frame = frameGrabberOld.grab();
                IplImage iplImage = converterToIplImage.convert(frame);
                while(iplImage==null && frame!=null){
                    try {
                        frame = frameGrabberOld.grab();
                        iplImage = converterToIplImage.convert(frame);
                    } catch (FrameGrabber.Exception e) {

                    }
                }

                if(iplImage!=null){
                    oldH=iplImage.height();
                    oldW=iplImage.width();
                    break;
                }
            }


            // Frees this probe's native decoder before prepareRecorder opens its own.
            try {
                frameGrabberOld.stop();
                frameGrabberOld.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        System.gc();

        // scale the shorter side down to 720 when it is larger
        newH=oldH;
        newW=oldW;
        // Square frames match neither branch and keep their size, as do frames whose shorter side
        // is already under 720.
        if(oldH > oldW && oldW >= 720 )
        {
            newW = 720;
            // Portrait 1080x1920 gives newW 720 and newH 720*1920/1080 = 1280. Integer division
            // drops any fraction.
            newH = ( 720 * oldH ) / oldW ;
        }
        else if(oldW > oldH && oldH >= 720 )
        {
            newH = 720;
            // Landscape 1920x1080 gives newH 720 and newW 720*1920/1080 = 1280.
            newW = ( 720 * oldW ) / oldH ;
        }

        // The sound grabber must be open first, because prepareRecorder takes the audio channel
        // count from it.
        if(inputAudioFile!=null) {
            prepareSoundGrabber();
        }

            // On failure this sets isExportFailed and the cancel flag, which keeps every later
            // loop from running.
            prepareRecorder(speedValue);


        // Rounds to one decimal through text, so 1.26 becomes 1.3. If the text cannot be parsed
        // back, the speed is cut to its integer part, so 1.5 becomes 1.
        double speed = speedValue;
        try {
            String str = String.format("%.1f", speed);
            speed = Double.parseDouble(str);

        } catch(Exception ee){
            speed = (int)speed;
        }

        // Output length from the source span: 10,000,000 µs at speed 2 gives 5,000,000; at speed
        // -2 it gives 20,000,000.
        if(speed<0){
            totalTime+=1.0*(max-min)*-speed;
        }else{
            totalTime+=(max-min)/(speed);
        }

        roundedSpeed=speed;
        totalVideoTime=totalTime;

        // orientation decides both the recorder's frame size and the rotation ImageGrabber
        // applies. A missing or unparsable value leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();
                orientation = Short.parseShort(rotation);

            } catch (Exception
                    e) {

            }
        }


        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        // When preparation failed, the cancel flag is already raised, so the recording loop below
        // does not run and nothing waits on the buffer.
        if(!isExportFailed) {
            grabberThread.start();
        }
        try {
            // A short head start for the producer. take() would block anyway until the first entry
            // arrives.
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        // Counts consecutive empty entries; ten in a row end the recording loop.
        int maxEmpty=0;
        IplImageWithInfo iplImageWithInfo = null;
        // i is never incremented here. It jumps to the source timestamp carried by each entry, so
        // the loop ends when an entry at or past max arrives, such as the producer's final one.
        for (long i = min; i < max && !AppFlags.isVideoDeleteConversionProgress; ) {
            try {

                try {
                    // The 20 ms wait per entry keeps this loop to at most about 50 entries a
                    // second.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

                // take() blocks until the producer queues an entry. The producer puts one at max
                // whenever it ends, so this call is not left waiting.
                iplImageWithInfo = iplBuffer.get();
                if (iplImageWithInfo.iplImages == null) {
                    maxEmpty++;

                    if(maxEmpty>=10){
                        break;
                    }

                    i = iplImageWithInfo.incCounter;
                } else {
                    maxEmpty=0;
                    i = iplImageWithInfo.incCounter;

                    // The timestamp is set before recording so the frame lands at its
                    // speed-adjusted time, not at its source time.
                    recorder.setTimestamp(iplImageWithInfo.timeStamp);
                    recorder.record(converterToIplImage.convert(iplImageWithInfo.iplImages));

                    // Each entry owns its native image, so it is freed as soon as the recorder has
                    // taken it.
                    iplImageWithInfo.iplImages.release();
                    processingFrame = iplImageWithInfo.timeStamp;
                }

                // Percent of expected output written: 2,500,000 of 5,000,000 µs gives 50.0.
                double progress = (processingFrame *100.0)/ totalVideoTime;
                try {
                    String str = String.format("%.1f", progress);
                    progress = Double.parseDouble(str);
                } catch (Exception ee) {
                    progress = (int) progress;
                }
                AppFlags.vidProcess=0;
                inc= (int) progress;
                // This loop only raises AppFlags.progressVal; a lower value of inc leaves it as it
                // was.
                if(prevProgress<=inc)
                {
                    AppFlags.progressVal=inc;
                    prevProgress=inc;
                }

                // every 50 frames nudge a stalled low progress value forward
                progressTemp++;
                if(progressTemp==50)
                {
                    // The raised prevProgress becomes the floor that real progress must reach
                    // before progressVal changes again. progressTemp counts every iteration, empty
                    // entries included.
                    if(prevProgress<8 && inc<8)
                    {
                        prevProgress=prevProgress+1;
                        inc=prevProgress;
                    }
                    progressTemp=0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                if (iplImageWithInfo.iplImages != null)
                    iplImageWithInfo.iplImages.release();
                e.printStackTrace();
                System.gc();
            } catch (Exception e) {
                System.gc();
            } finally {
                // When inc is 0, this runs on every iteration until progress reaches 10.
                if(inc%10==0) {
                    System.gc();
                }
            }

        }

        System.gc();
        // Reopens the source to copy its audio for the same range. The whole block is skipped on
        // cancel.
        if(isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
            try {
                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);

                try {
                    grabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                try {
                    // At 0 no seek is needed, since a freshly started grabber reads from the
                    // start.
                    if (min > 0){
                    grabber.setTimestamp(min);
                    }

                } catch (FrameGrabber.Exception e) {
                }

                long videotime=0;

                // map the recorded output time back to the source time range
                double sourceSpan=0;
                if(speed<0){
                    // A recorded 5,000,000 µs at speed 2 covers 10,000,000 µs of source; at speed
                    // -2 it covers 2,500,000 µs.
                    sourceSpan=recorder.getTimestamp()/(roundedSpeed*-1.0);
                }else{
                    sourceSpan= recorder.getTimestamp()*roundedSpeed;
                }
                videotime=(long)(grabber.getTimestamp()+sourceSpan);


                // Stops at the source's end even when the mapped end time lies past it.
                long lenght=grabber.getLengthInTime();
                Log.e("sound grabber11", "sound " + grabber.getTimestamp() + "  " + videotime + "   " + lenght );
                        while ((grabber.getTimestamp()<=videotime) && grabber.getTimestamp()<lenght &&
                        !AppFlags.isVideoDeleteConversionProgress) {

                    try {
                        // grabFrame returns both audio and video frames, and only those without an
                        // image are recorded. A null frame at the end of the stream throws on
                        // frame.image, and the catch ends the loop.
                        Frame frame = grabber.grabFrame();

                        if (frame.image == null) {
                            recorder.record(frame);
                            // Set when an audio frame is recorded. The recording loop resets it to
                            // 0.
                            AppFlags.vidProcess=1;
                            Log.e("sound grabber valuee", "sound " + grabber.getTimestamp() + "  " + videotime + "   " + lenght );
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    grabber.stop();
                    grabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
        }


        // Appends the external track, starting at musicPosition, and repeats it until the audio
        // covers the recorded video length.
        if(inputAudioFile!=null) {
            boolean isAudioGrabberFirsttime = true;
            long soundGrabberTotalTimeStamp = 0;
            long firstAudioLength = 0;
            int errorCount = 0;
            long musicPosTimed = 0;
            long videotime = 0;

            try {
                // loop the audio track until it covers the recorded video length, or a cancel
                while (!AppFlags.isVideoDeleteConversionProgress) {

                    // Closing and reopening on each pass restarts reading from the start of the
                    // file. The first pass also closes the grabber opened before prepareRecorder.
                    if (inputAudioFile != null && soundGrabber != null) {
                        try {
                            soundGrabber.stop();
                            soundGrabber.release();
                            soundGrabber = null;

                            System.gc();
                        } catch (FrameGrabber.Exception e) {
                        }
                    }

                    prepareSoundGrabber();


                    if (musicPosition > 0) {
                        long skipTimestamp = 0;
                        int errFrameCount = 0;
                        // Reads and discards frames until the timestamp passes the start offset.
                        // More than ten null frames in a row stop the skip early. musicPosTimed
                        // keeps the position reached, so the skipped lead-in is not counted as
                        // recorded audio.
                        while (((musicPosition * 1000) > skipTimestamp)) {
                            Frame frame = soundGrabber.grabFrame();

                            skipTimestamp = soundGrabber.getTimestamp();

                            if (frame == null) {
                                errFrameCount++;
                                if (errFrameCount > 10) {
                                    musicPosTimed = skipTimestamp;
                                    break;
                                } else {
                                    continue;
                                }

                            } else {
                                errFrameCount = 0;
                            }

                        }
                        musicPosTimed = skipTimestamp;
                    } else {
                        musicPosTimed = 0;
                    }


                    long audioLength = 0;

                    // The first pass fixes the target as the recorder's timestamp after the video,
                    // and fixes the track length. Later passes reuse both.
                    if (isAudioGrabberFirsttime) {
                        audioLength = soundGrabber.getLengthInTime();
                        videotime = recorder.getTimestamp();
                    } else {
                        audioLength = firstAudioLength;
                    }
                    errorCount = 0;
                    // Example with a 20,000,000 µs video, an 8,000,000 µs track and no offset:
                    // pass one ends near 8,000,000 µs, pass two brings the total to 16,000,000,
                    // and pass three stops just past 4,000,000 µs into the track.
                    while ((soundGrabber.getTimestamp() + soundGrabberTotalTimeStamp - musicPosTimed <= videotime)
                            && soundGrabber.getTimestamp() < audioLength && !AppFlags.isVideoDeleteConversionProgress) {

                        try {
                            Frame frame = soundGrabber.grabFrame();

                            // A null frame throws here and counts as an error. On the third such
                            // error the pass ends.
                            if (frame.image == null) {
                                recorder.record(frame);
                            }
                        } catch (FrameRecorder.Exception e) {
                            // Releases the recorder and grabbers and clears the AppFlags flags,
                            // then ends this pass.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            errorCount++;
                            if (errorCount > 2) {
                                break;
                            }
                        }
                    }

                    // Adds only the audio read after the skipped lead-in to the running total.
                    soundGrabberTotalTimeStamp = soundGrabberTotalTimeStamp + (soundGrabber.getTimestamp() - musicPosTimed);
                    firstAudioLength = audioLength;

                    isAudioGrabberFirsttime = false;


                    // Stops once the accumulated audio passes the video length, or when a pass adds
                    // no audio, as when musicPosition lies past the end of the music.
                    if (soundGrabberTotalTimeStamp > videotime || soundGrabber.getTimestamp() <= musicPosTimed) {
                        break;
                    }


                }
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // AppFlags.strname was set in prepareRecorder before the recorder was built, so a
            // partial or failed output can be found and deleted.
            if(AppFlags.isVideoDeleteConversionProgress){
                deleteFileFromSDCard(AppFlags.strname);
            }
        }catch (Exception ee){
        }

        if(AppFlags.isVideoDeleteConversionProgress){
            // Frees native images the producer queued but the worker never recorded.
            iplBuffer.releaseQueue();
        }

        AppFlags.isVideoConversionProgress=false;
        try {
            scanMediaCard();

        }catch (Exception ee){}


        String  appName =getResources().getString(R.string.app_name);
        // Failure is tested first because a failed preparation also raises the cancel flag.
        String text=(isExportFailed)?"Export Failed":(AppFlags.isVideoDeleteConversionProgress)?"Exporting video Cancel":"Export Successful";

        // Same channel id as the foreground notification. On O and above the channel is created
        // before notify.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Slow Fast Motion Video")
                .setContentText(text);

        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName, importance);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        mBuilder.setContentText(text)
                .setProgress(0, 0, false);
        mBuilder.setAutoCancel(true);

        // Tapping the result opens ActivityMyCreations, with ActivityMainLauncher's parent stack
        // built behind it.
        Intent resultIntent = new Intent(this, ActivityMyCreations.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addParentStack(ActivityMainLauncher.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent;
        // From S on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mBuilder.setContentIntent(resultPendingIntent);
        // Id 1 is not the foreground notification's id 4531, so this result is posted as a
        // separate notification.
        notificationManager.notify(1, mBuilder.build());

        // Stopping the recorder finishes the mp4, so the output is scanned again after it is
        // complete. The first scan ran before that.
        releaseResource();
        try {
            scanMediaCard();

        }catch (Exception ee){}



    }


    File dir;
    String fname;


    /**
     * Chooses the output folder from the raw, unrounded speed: below 1 goes to SlowMotion
     * (negative speeds included), above 1 to FastMotion, exactly 1 to NormalMotion. It then sizes
     * the recorder from the first decoded video frame after scaling.
     */
    private void prepareRecorder(double speed) {

        // Above Q the folder sits under the public Movies directory; otherwise it sits at the root
        // of external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            dir = new File(path + "/CE_SlowFastMotion");
        } else {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_SlowFastMotion");
        }
        if (!dir.exists()) dir.mkdirs();


        if (speed < 1) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String path1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
                dir = new File(path1 + "/CE_SlowFastMotion/SlowMotion");
            } else {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_SlowFastMotion/SlowMotion");
            }

            if (!dir.exists()) dir.mkdirs();

        } else if (speed > 1) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String path1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
                dir = new File(path1 + "/CE_SlowFastMotion/FastMotion");
            } else {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_SlowFastMotion/FastMotion");
            }

            if (!dir.exists()) dir.mkdirs();
        } else {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String path1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();

                dir = new File(path1 + "/CE_SlowFastMotion/NormalMotion");
            } else {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_SlowFastMotion/NormalMotion");
            }


            if (!dir.exists()) dir.mkdirs();
        }

        // The millisecond clock gives each export its own file name.
        outputVideoFile=dir.getAbsolutePath()+"/"+"MyVideo_"+System.currentTimeMillis()+".mp4";
        AppFlags.strname=outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriver = new MediaMetadataRetriever();
                retriver.setDataSource(inputVideoFile);
                String rotation = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriver.release();

                orientation = Short.parseShort(rotation);

            }catch (Exception e){}

        }



        ToIplImage converterToIplImage = null;
        FFmpegFrameGrabber frameGrabberOld=null;
        try {

           converterToIplImage = new ToIplImage();

            frameGrabberOld=new FFmpegFrameGrabber(inputVideoFile);

            frameGrabberOld.start();

            Frame frame = frameGrabberOld.grab();
            IplImage iplImage = converterToIplImage.convert(frame);

            while(iplImage==null){
                // A null frame is the end of the stream: no video image comes to size the recorder.
                if(frame==null){
                    throw new FrameGrabber.Exception("No video frame in "+inputVideoFile);
                }
                frame = frameGrabberOld.grab();
                iplImage = converterToIplImage.convert(frame);
            }
            // Applies the same scaling as ImageGrabber, so the recorder's size matches the queued
            // frames.
            if(iplImage!=null && (oldH!=newH || oldW!=newW)){
                IplImage resizeImage = IplImage.create(newW,newH , iplImage.depth(), iplImage.nChannels());
                opencv_imgproc.cvResize(iplImage,resizeImage);
                iplImage=resizeImage;
            }

            imageWidth = iplImage.width();
            imageHeight = iplImage.height();

            // ImageGrabber rotates 90 and 270 videos into upright frames, swapping width and
            // height, and returns 0 and 180 videos to their stored size. The recorder's width and
            // height are chosen to match.
            if(orientation==0 || orientation==180) {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth, imageHeight, frameGrabberOld.getAudioChannels());

                } else {
                    // With an external track, the channel count comes from that track; otherwise
                    // it comes from the source video.
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            }
            else{
                if (inputAudioFile == null)
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, frameGrabberOld.getAudioChannels());
                else
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
            }

            // Routes FFmpeg's native log output through JavaCV's log callback.
            FFmpegLogCallback.set();

            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);

            recorder.setFrameRate(30.0);
            recorder.start();

        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            isExportFailed=true;
            AppFlags.isVideoDeleteConversionProgress=true;
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            isExportFailed=true;
            AppFlags.isVideoDeleteConversionProgress=true;
        } finally {
            // Releases the probe grabber whether or not preparation succeeded.
            try {
                frameGrabberOld.stop();
                frameGrabberOld.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the producer thread, which owns imageGrabber from opening to release. A start
     * failure is only printed.
     */
    private void prepareImageGrabber(){
        imageGrabber=new FFmpegFrameGrabber(inputVideoFile);
        try {
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stopping the recorder writes the end of the mp4. The AppFlags resets clear the cancel flag,
     * so the next export starts without it.
     */
    private void releaseResource(){


        try {
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
            if(inputAudioFile!=null) {
                if(soundGrabber!=null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }

            }
            System.gc();
            try {

                // Null when preparation threw before the recorder was constructed.
                if(recorder!=null) {
                    recorder.stop();
                    recorder.release();

                }

            } catch (FrameRecorder.Exception e) {
            }
        } catch (FrameGrabber.Exception e) {
        }

        AppFlags.isVideoConversionProgress=false;
        AppFlags.isVideoDeleteConversionProgress=false;
        // Restores AppFlags.frameValue to 24.
        AppFlags.frameValue= 24;
        AppFlags.vidProcess=0;
    }



    /**
     * Asks the media scanner to index the output. Its callback clears isVideoConversionProgress
     * again when the scan completes.
     */
    private void scanMediaCard(){
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    AppFlags.isVideoConversionProgress=false;
                }
            });
        }catch (Exception ee){}
    }



    /**
     * Last integer progress value. It is static, and the constructor resets it.
     */
    static int inc=0;


    /**
     * A start failure is only printed, leaving soundGrabber set to a grabber that did not start.
     */
    private void prepareSoundGrabber() {
        soundGrabber=new FFmpegFrameGrabber(inputAudioFile);
        try {
            soundGrabber.start();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires that an instance has been constructed, since only the constructor sets serviceInstance.
     */
    public static void serviceClose() {
        serviceInstance.stopSelf();
    }

    /**
     * Removes the MediaStore row whose DATA column equals the path, deletes the file, then rescans
     * the path on a new thread so the scanner records that it is gone.
     */
    private void deleteFileFromSDCard(final String filePath) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.Video.Media.DATA+"=?", new String[]{filePath});

        File fileToDelete = new File(filePath);
        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }

        Thread scanThread=new Thread(new Runnable() {
            @Override
            public void run() {

                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                    }
                });
            }
        });
        scanThread.start();
    }

    /**
     * progressTemp counts iterations toward the nudge of 50. prevProgress is the highest progress
     * published so far.
     */
    int progressTemp = 0;
    int prevProgress = 0;

    /**
     * Creates the channel at IMPORTANCE_NONE and posts an ongoing notification that opens
     * ActivityProgressShow. In the builder chain, later setters override earlier ones, so the
     * small icon shown is R.drawable.ic_launcher.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);

        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Intent notificationIntent = new Intent(this,ActivityProgressShow.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent= PendingIntent.getActivity(this,0, notificationIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent= PendingIntent.getActivity(this,0, notificationIntent,0);
        }

        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Slow Fast Motion Video")
                .setContentText("Exporting Video...")
                .setOngoing(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Slow Fast Motion Video")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)

                .build();
        startForeground(4531, notification);
    }


    /**
     * Bounded hand-off from producer to consumer. put blocks at 12 entries, so the producer stays
     * at most 12 frames ahead and native image memory stays bounded.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<>(BUFFER_SIZE);

        public void put(IplImageWithInfo iplImageWithInfo) throws InterruptedException {
            queue.put(iplImageWithInfo);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Checks size before each take, so it empties only what is queued and does not wait for
         * more.
         */
        public void releaseQueue(){
            while (queue.size()>0){
                try {
                    IplImageWithInfo iplImageWithInfo = queue.take();
                    if (iplImageWithInfo.iplImages != null) {
                        iplImageWithInfo.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Producer that decodes video frames from min to max, scales and rotates them, stamps each
     * with its output time and queues it.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            long videoTS;

            final ToIplImage converterToIplImage = new ToIplImage();

            prepareImageGrabber();

            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Seeks only for a nonzero start. A failed seek is ignored and decoding starts
                // wherever the grabber is.
                if(min>0){imageGrabber.setTimestamp(min);}
            }catch (Exception e){}

            // Local copies of the range, read once after the worker has set them in microseconds.
            long min=ServiceVideoProcessingNew.this.min;
            long max=ServiceVideoProcessingNew.this.max;

            // Rounded exactly as in onHandleIntent, so frame timestamps agree with totalVideoTime.
            double speed=ServiceVideoProcessingNew.this.speedValue;
            try {
                String str = String.format("%.1f", speed);
                speed = Double.parseDouble(str);

            }catch (Exception ee){
                speed=(int)speed;
            }


            // Counts consecutive frames that gave no image. Each one still queues an empty entry,
            // so the consumer's maxEmpty sees it too.
            int count = 0;
            Frame grabbedFrame = null;
            IplImage iplImages=null;
            IplImage resizeImage=null;
            // i advances only from the grabber's timestamp after a video frame, so the loop ends
            // once decoding passes max.
            for (long i = min; i < max; ) {
                if(AppFlags.isVideoDeleteConversionProgress){
                    break;
                }
                try {
                    try {
                        grabbedFrame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        // One retry. A second failure reaches the outer catch, which ends the
                        // thread.
                        grabbedFrame = imageGrabber.grab();
                    }

                    // A null frame is the end of the stream. The empty entry carries the last
                    // position so the consumer keeps its place.
                    if (grabbedFrame == null) {
                        count++;
                        try {
                            iplBuffer.put(new IplImageWithInfo(null, 0, i));
                            if (count >= 10) {
                                break;
                            }
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Frames with audio channels are skipped; only video frames go on.
                        if (grabbedFrame.audioChannels < 1) {
                            iplImages = converterToIplImage.convert(grabbedFrame);
                            if(iplImages!=null && ( oldH!=newH || oldW!=newW)){
                                resizeImage = IplImage.create(newW,newH , iplImages.depth(), iplImages.nChannels());
                                opencv_imgproc.cvResize(iplImages,resizeImage);
                                iplImages=resizeImage;
                            }
                            i=imageGrabber.getTimestamp();


                            // With min 2,000,000 and i 3,000,000 µs: speed 2 gives 500,000, speed
                            // 0.5 gives 2,000,000, and speed -2 gives 2,000,000.
                            if(speed<0){
                                videoTS=(long)(1.0*(i - min)*-speed);
                            }else{
                                videoTS=(long)((i - min)/(speed));
                            }
                            // A seek can land before min, which would give a negative output time,
                            // so it is clamped to 0.
                            if(videoTS<0){
                                videoTS=0;
                            }

                            if (iplImages != null) {
                                try {

                                    // rotate the frame according to the video's rotation metadata
                                    IplImage tranposed = IplImage.create(iplImages.height(), iplImages.width(), iplImages.depth(), iplImages.nChannels());
                                    opencv_core.cvTranspose(iplImages, tranposed);
                                    // Transpose then flip on the x axis turns 270 frames
                                    // counterclockwise. Any other value is flipped on the y axis,
                                    // a clockwise turn.
                                    if(orientation==270){
                                        opencv_core.cvFlip(tranposed, tranposed, 0);
                                    }else{
                                        opencv_core.cvFlip(tranposed, tranposed, 1);
                                    }
                                    // A second transpose and flip undoes the turn for 0 and makes
                                    // 180 a half turn, so these frames keep their stored width and
                                    // height.
                                    if(orientation==0 || orientation==180){

                                        IplImage tranposed2 = IplImage.create(tranposed.height(), tranposed.width(), tranposed.depth(), tranposed.nChannels());
                                        opencv_core.cvTranspose(tranposed, tranposed2);
                                        if(orientation==180){
                                            opencv_core.cvFlip(tranposed2, tranposed2, 1);
                                        }else{
                                            opencv_core.cvFlip(tranposed2, tranposed2, 0);
                                        }

                                        // The queued image now belongs to the consumer, which
                                        // frees it after recording. The intermediate image is
                                        // freed here.
                                        iplBuffer.put(new IplImageWithInfo(tranposed2, videoTS, i));

                                        tranposed.release();

                                    }else{
                                        iplBuffer.put(new IplImageWithInfo(tranposed, videoTS, i));
                                    }
                                    // The scaled copy is freed once its rotated copy has been
                                    // queued.
                                    if(resizeImage!=null){
                                        try {
                                            resizeImage.release();
                                        } catch (Exception ee){

                                        }
                                    }

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                count = 0;
                            } else {
                                count++;
                                try {
                                    iplBuffer.put(new IplImageWithInfo(null, 0, i));
                                    if (count >= 10) {
                                        break;
                                    }
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            try {
                // However the loop ended, an entry at max lets the consumer, which may be waiting in
                // take(), end too.
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Frees the decoder on the same thread that opened it.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }

    }


    /**
     * One queue entry: an image, or null for an empty entry, its output timestamp, and the source
     * timestamp the consumer uses as its loop position.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp, incCounter;

        public IplImageWithInfo(IplImage iplImages, long timeStamp, long incCounter) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }
    }

    /**
     * Rotation in degrees from the source's metadata. It stays 0 when the metadata is missing or
     * unreadable.
     */
    int orientation=0;

}
