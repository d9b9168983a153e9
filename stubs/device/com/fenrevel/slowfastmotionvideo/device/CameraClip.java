/*
 * Stand-in for the device's camera and music files: records the clips that the host runner and
 * the tests export, 30 frames a second of a brightening colour field with a 440 Hz tone (or the
 * tone alone), as MPEG4 and AAC in mp4.
 */
package com.fenrevel.slowfastmotionvideo.device;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public final class CameraClip {

    private static final int RATE = 44100;
    private static final int FPS = 30;

    private CameraClip() {
    }

    /**
     * Records seconds of video with sound; width 0 records the sound alone.
     */
    public static File record(File out, int width, int height, int audioChannels, double seconds) throws Exception {
        out.getParentFile().mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out, width, height, audioChannels);
        recorder.setFormat("mp4");
        recorder.setFrameRate(FPS);
        if (width > 0) {
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        }
        recorder.start();
        Frame frame = width > 0 ? new Frame(width, height, Frame.DEPTH_UBYTE, 3) : null;
        int samplesPerFrame = RATE / FPS;
        ShortBuffer samples = ShortBuffer.allocate(samplesPerFrame * audioChannels);
        for (int n = 0; n < seconds * FPS; n++) {
            if (frame != null) {
                ByteBuffer pixels = (ByteBuffer) frame.image[0];
                byte shade = (byte) (n * 4);
                for (int i = 0; i < pixels.capacity(); i++) {
                    pixels.put(i, i % 3 == 0 ? shade : (byte) 80);
                }
                recorder.record(frame);
            }
            samples.clear();
            for (int s = 0; s < samplesPerFrame; s++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * samplesPerFrame + s) / RATE));
                for (int c = 0; c < audioChannels; c++) {
                    samples.put(value);
                }
            }
            samples.flip();
            recorder.recordSamples(RATE, audioChannels, samples);
        }
        recorder.stop();
        recorder.release();
        return out;
    }
}
