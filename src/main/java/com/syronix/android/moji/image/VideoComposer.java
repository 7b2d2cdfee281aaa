/*
 * Joins several MP4 files into one by appending their tracks end to end with an MP4 parsing
 * library, then writes the result to the output path. A single input is copied unchanged. The
 * composing flag is set on entry and cleared when the multi-file path succeeds or fails. compose
 * returns true on success and false for empty input or any error.
 */
package com.syronix.android.moji.image;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoComposer {
    private List<String> inputPaths;
    private String outputPath;
    public boolean composing = false;

    public VideoComposer(List<String> inputPaths, String outputPath) {
        this.inputPaths = inputPaths;
        this.outputPath = outputPath;
    }

    public boolean compose() {
        composing = true;
        if (inputPaths == null || inputPaths.size() <= 0 || TextUtils.isEmpty(outputPath)) {
            return false;
        }
        // One file needs no remuxing; on API 26 and later Files.copy throws when the output
        // already exists, which makes this return false.
        if (inputPaths.size() == 1) {
            String path = inputPaths.get(0);
            File src = new File(path);
            File dest = new File(outputPath);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.copy(src.toPath(), dest.toPath());
                } else {
                    ImageFileUtils.copyFile(src,dest);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            List<Movie> videos = new ArrayList<>();
            for (String filePath : inputPaths) {
                File tmp = new File(filePath);
                // Input paths with no file behind them are skipped, so the output can hold fewer
                // clips than the list names.
                if (tmp.exists()) {
                    videos.add(MovieCreator.build(filePath));
                }
            }

            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();

            // Tracks are sorted by handler type, soun for audio and vide for video, and any other
            // type is dropped; input order sets playback order.
            for (Movie m : videos) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            // Each kind is merged into one appended track, so clips play one after another in
            // input order.
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);

            File f = new File(outputPath);
            // The old file is deleted first because an rw channel does not truncate, so old bytes
            // past the new end would otherwise remain.
            if (f.exists() && f.isFile()) {
                f.delete();
            }
            FileChannel fc = new RandomAccessFile(f, "rw").getChannel();
            out.writeContainer(fc);
            fc.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("VideoComposer", "--文件到不到异常--");
            composing = false;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            composing = false;
            return false;
        }

        composing = false;
        return true;
    }
}
