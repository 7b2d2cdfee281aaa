package com.syronix.android.videoedit.preview;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Cuts an MP4 between two times without re-encoding. The cut widens to the video track's sync
 * samples (the start back to the one before it, the end on to the one after it), so that the
 * output starts on a key frame.
 */
public class VideoFormatChecker {

    /** False, writing nothing, when src is not an MP4 (its first box is not "ftyp"). */
    public static boolean trimFast(String src, String dst, long startMs, long endMs) throws IOException {
        if (!isMp4(src)) {
            return false;
        }
        Movie movie = MovieCreator.build(src);
        List<Track> tracks = movie.getTracks();
        // The tracks are taken out and added back cropped, so the output holds only the cut parts.
        movie.setTracks(new LinkedList<Track>());
        // Milliseconds become seconds, the unit sampleTimes returns.
        double start = startMs / 1000.0;
        double end = endMs / 1000.0;
        for (Track track : tracks) {
            long[] sync = track.getSyncSamples();
            // Only the first track with sync samples sets the cut; tracks without any follow it
            // unchanged.
            if (sync != null && sync.length > 0) {
                double[] times = sampleTimes(track);
                // If no sync sample falls at or after end, end is kept. With sync samples at 0, 2
                // and 4 s, start 3 and end 3.5 become 2 and 4; start 3 and end 5 become 2 and 5.
                double before = 0;
                double after = end;
                for (long sample : sync) {
                    // Sync sample numbers count from 1.
                    double time = times[(int) sample - 1];
                    if (time <= start) {
                        before = time;
                    }
                    if (time >= end) {
                        after = time;
                        break;
                    }
                }
                start = before;
                end = after;
                break;
            }
        }
        for (Track track : tracks) {
            double[] times = sampleTimes(track);
            int first = 0;
            // first never passes the last sample, so a start beyond the track still points into
            // times.
            while (first < times.length - 1 && times[first] < start) {
                first++;
            }
            int last = first;
            // last is exclusive: every sample that starts before end is kept, and first equals
            // last when none does.
            while (last < times.length && times[last] < end) {
                last++;
            }
            movie.addTrack(new CroppedTrack(track, first, last));
        }
        Container out = new DefaultMp4Builder().build(movie);
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            out.writeContainer(fos.getChannel());
        } finally {
            fos.close();
        }
        return true;
    }

    /** The start time in seconds of each sample of the track. */
    private static double[] sampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        double[] times = new double[durations.length];
        double scale = track.getTrackMetaData().getTimescale();
        // times[0] is 0, and each start is the sum of the earlier durations over the timescale.
        // With timescale 1000 and durations of 40, the starts are 0, 0.04 and 0.08 s.
        for (int i = 1; i < durations.length; i++) {
            times[i] = times[i - 1] + durations[i - 1] / scale;
        }
        return times;
    }

    private static boolean isMp4(String path) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            byte[] head = new byte[8];
            // A file shorter than 8 bytes counts as not an MP4. A missing file throws from the
            // constructor above, outside this try.
            in.readFully(head);
            // Bytes 4 to 7 of the first box header hold its type.
            return new String(head, 4, 4, "US-ASCII").equals("ftyp");
        } catch (IOException e) {
            return false;
        } finally {
            in.close();
        }
    }
}
