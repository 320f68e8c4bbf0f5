/*
 * Copies a video into a new MP4 file in a destination folder, optionally cut to a time range, for
 * sending. On Android versions with MediaMuxer, remux copies the audio and video samples as they
 * are into a new MP4 container. Older versions, and any failure while remuxing, fall back to
 * copying the source file byte for byte. The last output file is kept in the static cachedFile,
 * which callers read after convertVideo returns.
 */
package net.meltetro.util;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Prepares videos for sending: writes the chosen part of a video into an MP4 file in the
 * destination folder. The tracks are copied as they are (no re-encoding).
 */
public class MediaController {

    /**
     * Used as the log tag by convertVideo.
     */
    private static final String tag = "MediaController";

    /**
     * The file written by the last conversion.
     */
    public static File cachedFile;

    private static MediaController instance;

    /**
     * Lazily created singleton; the lock keeps two threads from creating separate instances.
     */
    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    /**
     * Writes sourcePath from startTime to endTime (milliseconds; 0 and 0 for the whole video)
     * into a new file in destinationFolder and keeps it in cachedFile. Returns true when the file
     * is complete.
     */
    public boolean convertVideo(String sourcePath, File destinationFolder, int quality, int startTime, int endTime) {
        Log.d(tag, "convertVideo " + sourcePath + " quality " + quality + " from " + startTime + " to " + endTime);
        // mkdirs result is not checked, so a folder that cannot be created shows up as a failure
        // when the output file is opened.
        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs();
        }
        // cachedFile is set before anything is written, so it names the new file even when false
        // is returned.
        cachedFile = new File(destinationFolder, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Milliseconds become microseconds as a long: 1500 ms gives 1,500,000 µs.
                // Multiplying by 1000L keeps an int value such as 3,000,000 ms from overflowing.
                // The quality argument is only logged.
                remux(sourcePath, cachedFile, startTime * 1000L, endTime * 1000L);
            } else {
                // MediaMuxer needs API 18, so older devices get a plain copy of the whole file
                // with no trimming.
                copy(new File(sourcePath), cachedFile);
            }
            return true;
        } catch (Exception e) {
            // Any remux error, such as an unsupported container or no audio or video track, leads
            // to a full copy. The fallback ignores startTime and endTime.
            Log.d(tag, "convertVideo: tracks not copied (" + e.getMessage() + "), copying the file instead");
            try {
                // FileOutputStream truncates, so a partial remux output is overwritten by the
                // copy.
                copy(new File(sourcePath), cachedFile);
                return true;
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void remux(String sourcePath, File destination, long startUs, long endUs) throws Exception {
        // Steps the source samples while the muxer writes them to destination; both are released
        // in the finally block on every path.
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(sourcePath);
            muxer = new MediaMuxer(destination.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps each selected source track index to the index the muxer assigned to it; only
            // these tracks are read.
            Map<Integer, Integer> trackMap = new HashMap<>();
            // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE a selected track
            // declares, so readSampleData has room for any sample.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    trackMap.put(i, muxer.addTrack(format));
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (trackMap.isEmpty()) {
                throw new IllegalStateException("no audio or video track");
            }
            // Seeking to the previous sync sample means the output can begin somewhat before
            // startUs, so the copied video starts on a key frame.
            if (startUs > 0) {
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            // All addTrack calls must come before start; MediaMuxer does not allow adding tracks
            // afterwards.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.offset = 0;
                // A negative size means the extractor has no more samples.
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                info.presentationTimeUs = extractor.getSampleTime();
                // Samples of all tracks come interleaved, so the first sample of any track later
                // than endUs ends the whole copy. An endUs of 0 copies to the end.
                if (endUs > 0 && info.presentationTimeUs > endUs) {
                    break;
                }
                // Only the sync flag is carried over, translated into the muxer's key frame flag.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(trackMap.get(extractor.getSampleTrackIndex()), buffer, info);
                // Moves to the next sample of any selected track.
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Streams source into destination in 8 KB chunks; both streams are closed even when a read or
     * write throws.
     */
    private void copy(File source, File destination) throws Exception {
        InputStream in = new FileInputStream(source);
        OutputStream out = null;
        try {
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
