/*
 * Runs body keypoint tracking on a Handler thread. Message 1 takes the newest camera frame from
 * the PoseDetector and runs PortraitEngine landmark detection on it. It then publishes 22
 * normalized coordinates for the nose, ears, shoulders, hips, knees and ankles into the float
 * array behind FaceBuffers' landmarksA. Between frames, PoseDetector fields hold the previous
 * position of each body group, five jump lists and a scale counter. Detected frames are published
 * unsmoothed while scale warms up, then smoothed: small moves are averaged, and an isolated large
 * jump is walked in quarter steps. Message 1 re-posts itself while started is set, and message 2
 * clears part of the stored state after a long loss of tracking.
 */
package com.syronix.android.reshape.detect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syronix.android.fabby.PoseKeypoint;
import com.syronix.android.fabby.PortraitEngine;
import com.syronix.android.reshape.control.ReshapeFilter;
import com.syronix.android.reshape.data.FaceBuffers;
import com.syronix.android.reshape.data.KeyedList;
import com.syronix.android.reshape.util.ReshapeLog;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handler that does all of its work through the shared PoseDetector. It reads that detector's
 * buffers, sizes, orientation and flags, and writes its stored keypoints, jump lists, scale and
 * hasFace directly, so every field touched here belongs to PoseDetector and outlives a single
 * message.
 */
class PortraitHandler extends Handler {
    /**
     * The detector whose fields hold the frame buffers and all tracking state carried from one
     * message to the next. This handler keeps no state of its own.
     */
    final PoseDetector reshaper;

    /**
     * The looper decides which thread runs handleMessage, so detection, smoothing and publishing
     * all happen on that thread rather than on the caller's thread.
     */
    PortraitHandler(PoseDetector poseDetector, Looper looper) {
        super(looper);
        this.reshaper = poseDetector;
    }

    /**
     * Dispatches on msg.what: 1 processes one frame and schedules the next, 2 runs the
     * lost-tracking reset, and any other value is ignored.
     */
    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Frame step. If no new frame is flagged, it polls again later. Otherwise it copies
            // the frame, detects, updates the tracking state, publishes, and re-posts itself while
            // the detector is started.
            case 1:
                // frameReady is set by whoever fills frameBuffer. It is cleared here only after a
                // copy succeeds, so a failed copy leaves the frame pending for the retry.
                if (this.reshaper.frameReady) {
                    // The copy runs under PoseDetector.LOCK so that frameBuffer is not rewritten
                    // halfway through the copy. Detection afterwards works only on backBuffer, so
                    // the lock is held just for the copy.
                    synchronized (PoseDetector.LOCK) {
                        try {
                            // The copy length is frameBuffer.length, so backBuffer must be at
                            // least as long. If either buffer is still null, nothing is copied but
                            // the flag is still cleared.
                            if (this.reshaper.frameBuffer != null && this.reshaper.backBuffer != null) {
                                System.arraycopy(this.reshaper.frameBuffer, 0, this.reshaper.backBuffer, 0, this.reshaper.frameBuffer.length);
                            }
                            // Clearing the flag inside the same lock as the copy means a frame
                            // flagged after this point is picked up by a later message and is not
                            // lost.
                            this.reshaper.frameReady = false;
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // When backBuffer is shorter than frameBuffer, the copy throws. The
                            // step is re-posted at once, without the 40 ms poll delay, and
                            // frameReady is still true, so the next message tries the same copy
                            // again.
                            this.reshaper.handler.obtainMessage(1).sendToTarget();
                            return;
                        }
                    }
                    // backBuffer may hold a frame copied by an earlier message if this copy was
                    // skipped because a buffer was null. Only a null backBuffer skips detection.
                    if (this.reshaper.backBuffer != null) {
                        // FaceBuffers.LOCK is held for detection, smoothing and every write into
                        // landmarkData. Other code that takes this lock waits for the whole frame,
                        // detection time included.
                        synchronized (FaceBuffers.LOCK) {
                            long startTime = System.currentTimeMillis();
                            ReshapeLog.logTagged("kkk", "PREVIEW_WIDTH: " + this.reshaper.previewWidth + " PREVIEW_HEIGHT: " + this.reshaper.previewHeight);
                            // poseResult is an int array: element 0 is the portrait count and the
                            // PoseKeypoint indices give pixel coordinates. The numeric arguments
                            // are passed as they stand. A null result counts as zero portraits.
                            int[] poseResult = PortraitEngine.getInstance().FaceLandmardDetect(this.reshaper.backBuffer, this.reshaper.previewWidth, this.reshaper.previewHeight, 3, this.reshaper.faceOrientation, 3, 1, 3);
                            // Example: a null poseResult, or one starting with 0, gives
                            // portraitNum 0, which later sends the frame down the loss path that
                            // lowers scale.
                            int portraitNum = poseResult != null ? poseResult[0] : 0;
                            long endTime = System.currentTimeMillis();
                            ReshapeLog.logTagged("kku", "PortraitSegment used:" + (endTime - startTime) + " portraitNum: " + portraitNum);
                            // The portrait count is handed to FaceBuffers.setOrientation on every
                            // frame, including frames with no portrait.
                            FaceBuffers.getInstance().setOrientation(portraitNum);
                            // currentTime marks the start of the smoothing work. The "change point
                            // used" log lines subtract it to report how long smoothing and
                            // publishing took.
                            long currentTime = System.currentTimeMillis();
                            // landmarkData is the backing array of landmarksA (Buffer.array()
                            // returns the array itself), so every arraycopy into it below changes
                            // what readers of landmarksA see.
                            float[] landmarkData = FaceBuffers.getInstance().landmarksA.array();
                            // Only exactly one portrait counts as a face. Two or more portraits
                            // are treated like none and take the loss path.
                            boolean singlePortrait = portraitNum == 1;
                            this.reshaper.hasFace = singlePortrait;
                            for (int i = 0; i < portraitNum; i++) {
                                if (this.reshaper.isUpright(poseResult)) {
                                    this.reshaper.hasFace = singlePortrait;
                                    break;
                                } else if (i == portraitNum) {
                                    this.reshaper.hasFace = false;
                                }
                            }
                            ReshapeLog.log(" hasFabby: " + this.reshaper.hasFace + " portraitNum: " + portraitNum + " PREVIEW_HEIGHT: " + this.reshaper.previewHeight + " PREVIEW_WIDTH: " + this.reshaper.previewWidth);
                            // Detected path: needs a non-null result with more than the count
                            // element and exactly one portrait. Every other frame goes to the else
                            // branch, which lowers scale and disables reshaping.
                            if (poseResult != null && poseResult.length > 1 && this.reshaper.hasFace) {
                                // Each detected frame raises scale by 1.025, clamped to 0..100.45.
                                // Example: from 0.0, after 97 detected frames scale is about
                                // 99.425, and the 98th reaches the cap of 100.45.
                                this.reshaper.scale = Math.max(0.0f, Math.min(100.45f, this.reshaper.scale + 1.025f));
                                // Resetting missedFrames here is what keeps message 2 from acting
                                // while a portrait is still being found, because message 2 needs
                                // more than 10 missed frames.
                                this.reshaper.missedFrames = 0;
                                // The five jump lists are emptied for each frame, so no jump from an
                                // earlier frame is interpolated again.
                                this.reshaper.earJumps.clear();
                                this.reshaper.shoulderJumps.clear();
                                this.reshaper.hipJumps.clear();
                                this.reshaper.kneeJumps.clear();
                                this.reshaper.ankleJumps.clear();
                                // For faceOrientation 0 or 2 the preview sides are swapped.
                                // Example: with a 1280x720 preview and orientation 0, frameWidth
                                // is 720 and frameHeight is 1280; with orientation 1, frameWidth
                                // is 1280 and frameHeight is 720.
                                if (this.reshaper.faceOrientation == 2 || this.reshaper.faceOrientation == 0) {
                                    this.reshaper.frameWidth = this.reshaper.previewHeight;
                                    this.reshaper.frameHeight = this.reshaper.previewWidth;
                                } else {
                                    this.reshaper.frameWidth = this.reshaper.previewWidth;
                                    this.reshaper.frameHeight = this.reshaper.previewHeight;
                                }
                                // Scratch list for jump entries. It is replaced before each
                                // KeyedList is built, so its first value is never used.
                                List<Float> orientList = new ArrayList<>();
                                // This static flag is set true on every detected frame and false
                                // on every loss frame, so reshaping follows detection frame by
                                // frame.
                                ReshapeFilter.reshapeEnabled = true;
                                // x values are divided by frameHeight and y values by frameWidth.
                                // Example: nose at pixel (640, 360) with frameHeight 1280 and
                                // frameWidth 720 gives nose_x 0.5 and nose_y 0.5.
                                float nose_x = (float) poseResult[PoseKeypoint.Nose_X.getIndex()] / this.reshaper.frameHeight;
                                float nose_y = (float) poseResult[PoseKeypoint.Nose_Y.getIndex()] / this.reshaper.frameWidth;
                                float l_ear_x = (float) poseResult[PoseKeypoint.L_Ear_X.getIndex()] / this.reshaper.frameHeight;
                                float l_ear_y = (float) poseResult[PoseKeypoint.L_Ear_Y.getIndex()] / this.reshaper.frameWidth;
                                float r_ear_x = (float) poseResult[PoseKeypoint.R_Ear_X.getIndex()] / this.reshaper.frameHeight;
                                float r_ear_y = (float) poseResult[PoseKeypoint.R_Ear_Y.getIndex()] / this.reshaper.frameWidth;
                                ReshapeLog.logTagged("mmf", " l_ear_x: " + l_ear_x + " l_ear_y: " + l_ear_y + " r_ear_x: " + r_ear_x + " r_ear_y: " + r_ear_y);
                                // The neck, elbow and wrist points are only logged. They belong to
                                // no group, are never smoothed, and are not part of the published
                                // layout.
                                ReshapeLog.logTagged("mmf", " nose_x: " + nose_x + " nose_y: " + nose_y + " neck_x: " + ((float) poseResult[PoseKeypoint.Neck_X.getIndex()] / this.reshaper.frameHeight) + " neck_y: " + ((float) poseResult[PoseKeypoint.Neck_Y.getIndex()] / this.reshaper.frameWidth));
                                // For shoulders, hips, knees and ankles the right side is stored
                                // as "start" and the left side as "end". Ears are stored left
                                // first, then right.
                                float sho_start_x = (float) poseResult[PoseKeypoint.R_Sho_X.getIndex()] / this.reshaper.frameHeight;
                                float sho_end_x = (float) poseResult[PoseKeypoint.L_Sho_X.getIndex()] / this.reshaper.frameHeight;
                                float sho_start_y = (float) poseResult[PoseKeypoint.R_Sho_Y.getIndex()] / this.reshaper.frameWidth;
                                float sho_end_y = (float) poseResult[PoseKeypoint.L_Sho_Y.getIndex()] / this.reshaper.frameWidth;
                                ReshapeLog.logTagged("mmf", " sho_start_x: " + sho_start_x + " sho_end_x: " + sho_end_x + " sho_start_y: " + sho_start_y + " sho_end_y: " + sho_end_y);
                                ReshapeLog.logTagged("mmf", " elb_start_x: " + ((float) poseResult[PoseKeypoint.R_Elb_X.getIndex()] / this.reshaper.frameHeight) + " elb_end_x: " + ((float) poseResult[PoseKeypoint.L_Elb_X.getIndex()] / this.reshaper.frameHeight) + " elb_start_y: " + ((float) poseResult[PoseKeypoint.R_Elb_Y.getIndex()] / this.reshaper.frameWidth) + " elb_end_y: " + ((float) poseResult[PoseKeypoint.L_Elb_Y.getIndex()] / this.reshaper.frameWidth));
                                ReshapeLog.logTagged("mmf", " wr_start_x: " + ((float) poseResult[PoseKeypoint.R_Wr_X.getIndex()] / this.reshaper.frameHeight) + " wr_end_x: " + ((float) poseResult[PoseKeypoint.L_Wr_X.getIndex()] / this.reshaper.frameHeight) + " wr_start_y: " + ((float) poseResult[PoseKeypoint.R_Wr_Y.getIndex()] / this.reshaper.frameWidth) + " wr_end_y: " + ((float) poseResult[PoseKeypoint.L_Wr_Y.getIndex()] / this.reshaper.frameWidth));
                                float hip_start_x = (float) poseResult[PoseKeypoint.R_Hip_X.getIndex()] / this.reshaper.frameHeight;
                                float hip_end_x = (float) poseResult[PoseKeypoint.L_Hip_X.getIndex()] / this.reshaper.frameHeight;
                                float hip_start_y = (float) poseResult[PoseKeypoint.R_Hip_Y.getIndex()] / this.reshaper.frameWidth;
                                float hip_end_y = (float) poseResult[PoseKeypoint.L_Hip_Y.getIndex()] / this.reshaper.frameWidth;
                                ReshapeLog.logTagged("mmf", " hip_start_x: " + hip_start_x + " hip_end_x: " + hip_end_x + " hip_start_y: " + hip_start_y + " hip_end_y: " + hip_end_y);
                                float knee_start_x = (float) poseResult[PoseKeypoint.R_Knee_X.getIndex()] / this.reshaper.frameHeight;
                                float knee_end_x = (float) poseResult[PoseKeypoint.L_Knee_X.getIndex()] / this.reshaper.frameHeight;
                                float knee_start_y = (float) poseResult[PoseKeypoint.R_Knee_Y.getIndex()] / this.reshaper.frameWidth;
                                float knee_end_y = (float) poseResult[PoseKeypoint.L_Knee_Y.getIndex()] / this.reshaper.frameWidth;
                                ReshapeLog.logTagged("mmf", " knee_start_x: " + knee_start_x + " knee_end_x: " + knee_end_x + " knee_start_y: " + knee_start_y + " knee_end_y: " + knee_end_y);
                                float ank_start_x = (float) poseResult[PoseKeypoint.R_Ank_X.getIndex()] / this.reshaper.frameHeight;
                                float ank_end_x = (float) poseResult[PoseKeypoint.L_Ank_X.getIndex()] / this.reshaper.frameHeight;
                                float ank_start_y = (float) poseResult[PoseKeypoint.R_Ank_Y.getIndex()] / this.reshaper.frameWidth;
                                float ank_end_y = (float) poseResult[PoseKeypoint.L_Ank_Y.getIndex()] / this.reshaper.frameWidth;
                                ReshapeLog.logTagged("mmf", " ank_start_x: " + ank_start_x + " ank_end_x: " + ank_end_x + " ank_start_y: " + ank_start_y + " ank_end_y: " + ank_end_y);
                                // When cameraId differs from the stored orientation, the stored
                                // value is updated and the out-of-range substitution is skipped
                                // for this one frame, so values from the previous camera are not
                                // reused.
                                if (this.reshaper.orientation != this.reshaper.cameraId) {
                                    this.reshaper.orientation = this.reshaper.cameraId;
                                } else {
                                    // Points outside the frame fall back to their last known position.
                                    if (nose_x < 1.0E-4f || nose_x > 1.0f) {
                                        nose_x = this.reshaper.landmarks[0];
                                    }
                                    if (nose_y < 1.0E-4f || nose_y > 1.0f) {
                                        nose_y = this.reshaper.landmarks[1];
                                    }
                                    if (l_ear_x < 1.0E-4f || l_ear_x > 1.0f) {
                                        l_ear_x = this.reshaper.lastEars[0];
                                    }
                                    if (l_ear_y < 1.0E-4f || l_ear_y > 1.0f) {
                                        l_ear_y = this.reshaper.lastEars[1];
                                    }
                                    if (r_ear_x < 1.0E-4f || r_ear_x > 1.0f) {
                                        r_ear_x = this.reshaper.lastEars[2];
                                    }
                                    if (r_ear_y < 1.0E-4f || r_ear_y > 1.0f) {
                                        r_ear_y = this.reshaper.lastEars[3];
                                    }
                                    if (sho_start_x < 1.0E-4f || sho_start_x > 1.0f) {
                                        sho_start_x = this.reshaper.lastShoulders[0];
                                    }
                                    if (sho_start_y < 1.0E-4f || sho_start_y > 1.0f) {
                                        sho_start_y = this.reshaper.lastShoulders[1];
                                    }
                                    if (sho_end_x < 1.0E-4f || sho_end_x > 1.0f) {
                                        sho_end_x = this.reshaper.lastShoulders[2];
                                    }
                                    if (sho_end_y < 1.0E-4f || sho_end_y > 1.0f) {
                                        sho_end_y = this.reshaper.lastShoulders[3];
                                    }
                                    if (hip_start_x < 1.0E-4f || hip_start_x > 1.0f) {
                                        hip_start_x = this.reshaper.lastHips[0];
                                    }
                                    if (hip_start_y < 1.0E-4f || hip_start_y > 1.0f) {
                                        hip_start_y = this.reshaper.lastHips[1];
                                    }
                                    if (hip_end_x < 1.0E-4f || hip_end_x > 1.0f) {
                                        hip_end_x = this.reshaper.lastHips[2];
                                    }
                                    if (hip_end_y < 1.0E-4f || hip_end_y > 1.0f) {
                                        hip_end_y = this.reshaper.lastHips[3];
                                    }
                                    // Ankle coordinates are replaced only when below 1e-4, so
                                    // values above 1.0 pass through. Knee coordinates have no
                                    // substitution step at all.
                                    if (ank_start_x < 1.0E-4f) {
                                        ank_start_x = this.reshaper.lastAnkles[0];
                                    }
                                    if (ank_start_y < 1.0E-4f) {
                                        ank_start_y = this.reshaper.lastAnkles[1];
                                    }
                                    if (ank_end_x < 1.0E-4f) {
                                        ank_end_x = this.reshaper.lastAnkles[2];
                                    }
                                    if (ank_end_y < 1.0E-4f) {
                                        ank_end_y = this.reshaper.lastAnkles[3];
                                    }
                                }
                                // Each group array holds x,y pairs: the nose has one pair, the
                                // other groups two. The loops below walk them in steps of two with
                                // i as the x index and i+1 as the y index.
                                float[] noseArray = {nose_x, nose_y};
                                float[] earArray = {l_ear_x, l_ear_y, r_ear_x, r_ear_y};
                                float[] shoulderArray = {sho_start_x, sho_start_y, sho_end_x, sho_end_y};
                                float[] hipArray = {hip_start_x, hip_start_y, hip_end_x, hip_end_y};
                                float[] kneeArray = {knee_start_x, knee_start_y, knee_end_x, knee_end_y};
                                float[] ankleArray = {ank_start_x, ank_start_y, ank_end_x, ank_end_y};
                                // hasFace is true on this path, so this test holds exactly when
                                // FaceBuffers.ready is true. When ready is false, the warm-up
                                // branch at the end publishes the values without smoothing.
                                if (FaceBuffers.getInstance().ready == this.reshaper.hasFace) {
                                    // Small moves are averaged with the previous position; large jumps are recorded for gradual correction.
                                    boolean isChange = false;
                                    // The nose has one pair and no jump list. A move above 0.3 is
                                    // kept as detected and still marks isChange, so the nose
                                    // follows large moves immediately.
                                    for (int i = 0; i < noseArray.length; i += 2) {
                                        // compareRect takes the group name, the new x,y and the
                                        // stored x,y, and returns a double difference. The bands
                                        // below are the float values 0.066 and 0.3 widened to
                                        // double.
                                        double rectDiff = this.reshaper.compareRect("nose", noseArray[i], noseArray[i + 1], this.reshaper.landmarks[i], this.reshaper.landmarks[i + 1]);
                                        // Smoothing band: a difference above 0.066 and at most
                                        // 0.3. Inside it, each coordinate for which
                                        // exceedsThreshold reports a move beyond 0.066 is averaged
                                        // with its stored value.
                                        if (rectDiff > 0.06599999964237213d && rectDiff <= 0.30000001192092896d) {
                                            if (this.reshaper.exceedsThreshold(noseArray[i], this.reshaper.landmarks[i], 0.066f)) {
                                                // Example: new nose_x 0.50 and stored landmarks[0]
                                                // 0.40 give 0.45, halving the visible step for this
                                                // frame.
                                                noseArray[i] = (noseArray[i] + this.reshaper.landmarks[i]) * 0.5f;
                                                ReshapeLog.log("---------x--NoseRect---------");
                                            }
                                            if (this.reshaper.exceedsThreshold(noseArray[i + 1], this.reshaper.landmarks[i + 1], 0.066f)) {
                                                noseArray[i + 1] = (noseArray[i + 1] + this.reshaper.landmarks[i + 1]) * 0.5f;
                                                ReshapeLog.log("---------y--NoseRect---------");
                                            }
                                        } else if (!(rectDiff > 0.30000001192092896d)) {
                                            continue;
                                        }
                                        // isChange is not reset between groups. Once the nose sets
                                        // it, the store steps for ears, shoulders, hips, knees and
                                        // ankles also run, and the final publish happens.
                                        isChange = true;
                                    }
                                    if (isChange) {
                                        nose_x = noseArray[0];
                                        nose_y = noseArray[1];
                                        // The nose reference is stored directly, because the nose
                                        // never records jumps.
                                        System.arraycopy(noseArray, 0, this.reshaper.landmarks, 0, noseArray.length);
                                    }
                                    // num counts jump entries across all groups in this frame, and
                                    // only a total above 2 selects the quarter-step path.
                                    // keyString names the coordinate each KeyedList refers to.
                                    int num = 0;
                                    String keyString = null;
                                    // Ear pairs follow the nose rules for the smoothing band. A
                                    // difference above 0.3 records jumps instead of averaging.
                                    for (int i = 0; i < earArray.length; i += 2) {
                                        double rectDiff = this.reshaper.compareRect("ear", earArray[i], earArray[i + 1], this.reshaper.lastEars[i], this.reshaper.lastEars[i + 1]);
                                        if (rectDiff > 0.06599999964237213d && rectDiff <= 0.30000001192092896d) {
                                            if (this.reshaper.exceedsThreshold(earArray[i], this.reshaper.lastEars[i], 0.066f)) {
                                                earArray[i] = (earArray[i] + this.reshaper.lastEars[i]) * 0.5f;
                                                ReshapeLog.log("---------x--EarRect---------");
                                            }
                                            if (this.reshaper.exceedsThreshold(earArray[i + 1], this.reshaper.lastEars[i + 1], 0.066f)) {
                                                earArray[i + 1] = (earArray[i + 1] + this.reshaper.lastEars[i + 1]) * 0.5f;
                                                ReshapeLog.log("---------y--EarRect---------");
                                            }
                                        } else {
                                            if (!(rectDiff > 0.30000001192092896d)) {
                                                continue;
                                            }
                                            // Above 0.3, each coordinate is tested separately
                                            // against 0.3 by exceedsThreshold. Only the
                                            // coordinates that pass add a KeyedList and count
                                            // toward num, so one pair can add zero, one or two
                                            // entries.
                                            ReshapeLog.log("---------max--EarRect---------");
                                            if (this.reshaper.exceedsThreshold(earArray[i], this.reshaper.lastEars[i], 0.3f)) {
                                                ReshapeLog.log("-----x----max--EarRect---------");
                                                // orientList gets a new list for each KeyedList
                                                // created in this frame, so the entries already
                                                // added to the group lists keep their own values.
                                                orientList = new ArrayList<>();
                                                // i is always 0 or 2 in these loops, so the first
                                                // pair gets the left-ear key and the second pair the
                                                // right-ear key.
                                                if (i == 0) {
                                                    keyString = "l_ear_x";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "r_ear_x";
                                                    num++;
                                                }
                                                // Each KeyedList holds the new value first and the
                                                // stored value second. The quarter-step code reads
                                                // them in that order to choose direction and start
                                                // point.
                                                orientList.add(Float.valueOf(earArray[i]));
                                                orientList.add(Float.valueOf(this.reshaper.lastEars[i]));
                                                this.reshaper.earJumps.add(new KeyedList(keyString, orientList));
                                            }
                                            if (this.reshaper.exceedsThreshold(earArray[i + 1], this.reshaper.lastEars[i + 1], 0.3f)) {
                                                ReshapeLog.log("-----y----max--EarRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "l_ear_y";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "r_ear_y";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(earArray[i + 1]));
                                                orientList.add(Float.valueOf(this.reshaper.lastEars[i + 1]));
                                                this.reshaper.earJumps.add(new KeyedList(keyString, orientList));
                                            }
                                        }
                                        isChange = true;
                                    }
                                    if (isChange) {
                                        // listSize is the number of ear jumps recorded in this
                                        // frame, because earJumps was cleared at the start of the
                                        // frame.
                                        int listSize = this.reshaper.earJumps.size();
                                        // A group's new values are stored only when it recorded no
                                        // jumps or more than two. With one or two jumps, the
                                        // stored lastEars and the local ear values stay as they were,
                                        // so the quarter-step code below can move them gradually.
                                        if (listSize > 2 || listSize == 0) {
                                            System.arraycopy(earArray, 0, this.reshaper.lastEars, 0, earArray.length);
                                            // Copying the stored ear values back into the locals
                                            // makes the published ear values equal the new
                                            // reference, averaged where the band applied.
                                            l_ear_x = earArray[0];
                                            l_ear_y = earArray[1];
                                            r_ear_x = earArray[2];
                                            r_ear_y = earArray[3];
                                        }
                                    }
                                    // The shoulder group follows the ear rules, with the same 0.3
                                    // upper bound included in the smoothing band. Its jumps go to
                                    // shoulderJumps.
                                    for (int i = 0; i < shoulderArray.length; i += 2) {
                                        double rectDiff = this.reshaper.compareRect("sho", shoulderArray[i], shoulderArray[i + 1], this.reshaper.lastShoulders[i], this.reshaper.lastShoulders[i + 1]);
                                        if (rectDiff > 0.06599999964237213d && rectDiff <= 0.30000001192092896d) {
                                            if (this.reshaper.exceedsThreshold(shoulderArray[i], this.reshaper.lastShoulders[i], 0.066f)) {
                                                shoulderArray[i] = (shoulderArray[i] + this.reshaper.lastShoulders[i]) * 0.5f;
                                                ReshapeLog.log("---------x--ShoRect---------");
                                            }
                                            if (this.reshaper.exceedsThreshold(shoulderArray[i + 1], this.reshaper.lastShoulders[i + 1], 0.066f)) {
                                                shoulderArray[i + 1] = (shoulderArray[i + 1] + this.reshaper.lastShoulders[i + 1]) * 0.5f;
                                                ReshapeLog.log("---------y--ShoRect---------");
                                            }
                                        } else {
                                            if (!(rectDiff > 0.30000001192092896d)) {
                                                continue;
                                            }
                                            ReshapeLog.log("---------max--ShoRect---------");
                                            // Shoulder jump entries are built the same way as ear
                                            // entries: new value first, stored value second, and
                                            // keyed by side and axis.
                                            if (this.reshaper.exceedsThreshold(shoulderArray[i], this.reshaper.lastShoulders[i], 0.3f)) {
                                                ReshapeLog.log("-----x----max--ShoRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "sho_start_x";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "sho_end_x";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(shoulderArray[i]));
                                                orientList.add(Float.valueOf(this.reshaper.lastShoulders[i]));
                                                this.reshaper.shoulderJumps.add(new KeyedList(keyString, orientList));
                                            }
                                            if (this.reshaper.exceedsThreshold(shoulderArray[i + 1], this.reshaper.lastShoulders[i + 1], 0.3f)) {
                                                ReshapeLog.log("-----y----max--ShoRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "sho_start_y";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "sho_end_y";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(shoulderArray[i + 1]));
                                                orientList.add(Float.valueOf(this.reshaper.lastShoulders[i + 1]));
                                                this.reshaper.shoulderJumps.add(new KeyedList(keyString, orientList));
                                            }
                                        }
                                        isChange = true;
                                    }
                                    if (isChange) {
                                        // Same rule as the ears: store the shoulders only when
                                        // zero or more than two shoulder jumps were recorded.
                                        int listSize2 = this.reshaper.shoulderJumps.size();
                                        if (listSize2 > 2 || listSize2 == 0) {
                                            System.arraycopy(shoulderArray, 0, this.reshaper.lastShoulders, 0, shoulderArray.length);
                                            sho_start_x = shoulderArray[0];
                                            sho_start_y = shoulderArray[1];
                                            sho_end_x = shoulderArray[2];
                                            sho_end_y = shoulderArray[3];
                                        }
                                    }
                                    // Hip pairs use the same steps as the shoulders, except that
                                    // the smoothing band excludes 0.3. A difference of exactly 0.3
                                    // falls into neither branch and is skipped like a small move.
                                    for (int i = 0; i < hipArray.length; i += 2) {
                                        double rectDiff = this.reshaper.compareRect("hip", hipArray[i], hipArray[i + 1], this.reshaper.lastHips[i], this.reshaper.lastHips[i + 1]);
                                        if (rectDiff > 0.06599999964237213d && rectDiff < 0.30000001192092896d) {
                                            if (this.reshaper.exceedsThreshold(hipArray[i], this.reshaper.lastHips[i], 0.066f)) {
                                                hipArray[i] = (hipArray[i] + this.reshaper.lastHips[i]) * 0.5f;
                                                ReshapeLog.log("---------x--HipRect---------");
                                            }
                                            if (this.reshaper.exceedsThreshold(hipArray[i + 1], this.reshaper.lastHips[i + 1], 0.066f)) {
                                                hipArray[i + 1] = (hipArray[i + 1] + this.reshaper.lastHips[i + 1]) * 0.5f;
                                                ReshapeLog.log("---------y--HipRect---------");
                                            }
                                        } else {
                                            if (!(rectDiff > 0.30000001192092896d)) {
                                                continue;
                                            }
                                            ReshapeLog.log("---------max--HipRect---------");
                                            if (this.reshaper.exceedsThreshold(hipArray[i], this.reshaper.lastHips[i], 0.3f)) {
                                                ReshapeLog.log("-----x----max--HipRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "hip_start_x";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "hip_end_x";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(hipArray[i]));
                                                orientList.add(Float.valueOf(this.reshaper.lastHips[i]));
                                                this.reshaper.hipJumps.add(new KeyedList(keyString, orientList));
                                            }
                                            if (this.reshaper.exceedsThreshold(hipArray[i + 1], this.reshaper.lastHips[i + 1], 0.3f)) {
                                                ReshapeLog.log("-----y----max--HipRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "hip_start_y";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "hip_end_y";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(hipArray[i + 1]));
                                                orientList.add(Float.valueOf(this.reshaper.lastHips[i + 1]));
                                                this.reshaper.hipJumps.add(new KeyedList(keyString, orientList));
                                            }
                                        }
                                        isChange = true;
                                    }
                                    if (isChange) {
                                        // The hip store follows the same zero-or-more-than-two
                                        // rule as the other groups.
                                        int listSize3 = this.reshaper.hipJumps.size();
                                        if (listSize3 > 2 || listSize3 == 0) {
                                            System.arraycopy(hipArray, 0, this.reshaper.lastHips, 0, hipArray.length);
                                            hip_start_x = hipArray[0];
                                            hip_start_y = hipArray[1];
                                            hip_end_x = hipArray[2];
                                            hip_end_y = hipArray[3];
                                        }
                                    }
                                    // Knee pairs are compared against lastKnees, and their jumps go to
                                    // kneeJumps.
                                    for (int i = 0; i < kneeArray.length; i += 2) {
                                        // Knee differences are measured against lastKnees, which
                                        // the out-of-range step never touches. The band is the
                                        // same half-open one as for hips.
                                        double rectDiff = this.reshaper.compareRect("knee", kneeArray[i], kneeArray[i + 1], this.reshaper.lastKnees[i], this.reshaper.lastKnees[i + 1]);
                                        if (rectDiff > 0.06599999964237213d && rectDiff < 0.30000001192092896d) {
                                            if (this.reshaper.exceedsThreshold(kneeArray[i], this.reshaper.lastKnees[i], 0.066f)) {
                                                kneeArray[i] = (kneeArray[i] + this.reshaper.lastKnees[i]) * 0.5f;
                                                ReshapeLog.log("---------x--AnkRect---------");
                                            }
                                            if (this.reshaper.exceedsThreshold(kneeArray[i + 1], this.reshaper.lastKnees[i + 1], 0.066f)) {
                                                kneeArray[i + 1] = (kneeArray[i + 1] + this.reshaper.lastKnees[i + 1]) * 0.5f;
                                                ReshapeLog.log("---------y--AnkRect---------");
                                            }
                                        } else {
                                            if (!(rectDiff > 0.30000001192092896d)) {
                                                continue;
                                            }
                                            ReshapeLog.log("---------max--AnkRect---------");
                                            if (this.reshaper.exceedsThreshold(kneeArray[i], this.reshaper.lastKnees[i], 0.3f)) {
                                                ReshapeLog.log("-----x----max--AnkRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "knee_start_x";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "knee_end_x";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(kneeArray[i]));
                                                orientList.add(Float.valueOf(this.reshaper.lastKnees[i]));
                                                this.reshaper.kneeJumps.add(new KeyedList(keyString, orientList));
                                            }
                                            if (this.reshaper.exceedsThreshold(kneeArray[i + 1], this.reshaper.lastKnees[i + 1], 0.3f)) {
                                                ReshapeLog.log("-----y----max--AnkRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "knee_start_y";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "knee_end_y";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(kneeArray[i + 1]));
                                                orientList.add(Float.valueOf(this.reshaper.lastKnees[i + 1]));
                                                this.reshaper.kneeJumps.add(new KeyedList(keyString, orientList));
                                            }
                                        }
                                        isChange = true;
                                    }
                                    if (isChange) {
                                        int listSize4 = this.reshaper.kneeJumps.size();
                                        if (listSize4 > 2 || listSize4 == 0) {
                                            System.arraycopy(kneeArray, 0, this.reshaper.lastKnees, 0, kneeArray.length);
                                            knee_start_x = kneeArray[0];
                                            knee_start_y = kneeArray[1];
                                            knee_end_x = kneeArray[2];
                                            knee_end_y = kneeArray[3];
                                        }
                                    }
                                    // Ankle pairs are compared against lastAnkles, and their jumps go
                                    // to ankleJumps.
                                    for (int i = 0; i < ankleArray.length; i += 2) {
                                        // Ankles use the same half-open band as hips and knees,
                                        // measured against lastAnkles.
                                        double rectDiff = this.reshaper.compareRect("ank", ankleArray[i], ankleArray[i + 1], this.reshaper.lastAnkles[i], this.reshaper.lastAnkles[i + 1]);
                                        if (rectDiff > 0.06599999964237213d && rectDiff < 0.30000001192092896d) {
                                            if (this.reshaper.exceedsThreshold(ankleArray[i], this.reshaper.lastAnkles[i], 0.066f)) {
                                                ankleArray[i] = (ankleArray[i] + this.reshaper.lastAnkles[i]) * 0.5f;
                                                ReshapeLog.log("---------x--AnkRect---------");
                                            }
                                            if (this.reshaper.exceedsThreshold(ankleArray[i + 1], this.reshaper.lastAnkles[i + 1], 0.066f)) {
                                                ankleArray[i + 1] = (ankleArray[i + 1] + this.reshaper.lastAnkles[i + 1]) * 0.5f;
                                                ReshapeLog.log("---------y--AnkRect---------");
                                            }
                                        } else {
                                            if (!(rectDiff > 0.30000001192092896d)) {
                                                continue;
                                            }
                                            ReshapeLog.log("---------max--AnkRect---------");
                                            if (this.reshaper.exceedsThreshold(ankleArray[i], this.reshaper.lastAnkles[i], 0.3f)) {
                                                ReshapeLog.log("-----x----max--AnkRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "ank_start_x";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "ank_end_x";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(ankleArray[i]));
                                                orientList.add(Float.valueOf(this.reshaper.lastAnkles[i]));
                                                this.reshaper.ankleJumps.add(new KeyedList(keyString, orientList));
                                            }
                                            if (this.reshaper.exceedsThreshold(ankleArray[i + 1], this.reshaper.lastAnkles[i + 1], 0.3f)) {
                                                ReshapeLog.log("-----y----max--AnkRect---------");
                                                orientList = new ArrayList<>();
                                                if (i == 0) {
                                                    keyString = "ank_start_y";
                                                    num++;
                                                } else if (i == 2) {
                                                    keyString = "ank_end_y";
                                                    num++;
                                                }
                                                orientList.add(Float.valueOf(ankleArray[i + 1]));
                                                orientList.add(Float.valueOf(this.reshaper.lastAnkles[i + 1]));
                                                this.reshaper.ankleJumps.add(new KeyedList(keyString, orientList));
                                            }
                                        }
                                        isChange = true;
                                    }
                                    if (isChange) {
                                        int listSize5 = this.reshaper.ankleJumps.size();
                                        if (listSize5 > 2 || listSize5 == 0) {
                                            System.arraycopy(ankleArray, 0, this.reshaper.lastAnkles, 0, ankleArray.length);
                                            ank_start_x = ankleArray[0];
                                            ank_start_y = ankleArray[1];
                                            ank_end_x = ankleArray[2];
                                            ank_end_y = ankleArray[3];
                                        }
                                    }
                                    // The quarter-step path is taken only when more than two jump
                                    // entries were recorded across all groups. With two or fewer,
                                    // the direct publish below runs instead.
                                    if (num > 2) {
                                        // Move each recorded jump towards the new position in four quarter steps.
                                        for (int step = 0; step < 4; step++) {
                                            // Only a group with exactly one jump entry is stepped.
                                            // A group with two keeps its detected local values and
                                            // its old reference, and a group with zero or more
                                            // than two was already stored.
                                            if (this.reshaper.earJumps.size() > 0 && this.reshaper.earJumps.size() < 2) {
                                                for (int j = 0; j < this.reshaper.earJumps.size(); j++) {
                                                    KeyedList keyedList = (KeyedList) this.reshaper.earJumps.get(j);
                                                    // diffdis is the size of the jump and the comparison
                                                    // picks its direction. Each step places the value at
                                                    // stored ± diffdis × 0.25 × (step+1), measured from
                                                    // the stored value, not from the previous step.
                                                    float diffdis = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        if ("l_ear_x".equals(keyedList.key)) {
                                                            // Example: stored 0.2 and new 0.6 give diffdis 0.4.
                                                            // Steps 0 to 3 set l_ear_x to 0.3, 0.4, 0.5 and 0.6,
                                                            // so the last step lands on the new value.
                                                            l_ear_x = ((Float) keyedList.items.get(1)).floatValue() + diffdis * 0.25f * (step + 1);
                                                            // Writing each step into lastEars means that, after
                                                            // the loop, the reference equals the new position.
                                                            // Later frames then compare against it rather than
                                                            // the pre-jump value.
                                                            this.reshaper.lastEars[0] = l_ear_x;
                                                        } else if ("r_ear_x".equals(keyedList.key)) {
                                                            r_ear_x = ((Float) keyedList.items.get(1)).floatValue() + diffdis * 0.25f * (step + 1);
                                                            this.reshaper.lastEars[2] = r_ear_x;
                                                        } else if ("l_ear_y".equals(keyedList.key)) {
                                                            l_ear_y = ((Float) keyedList.items.get(1)).floatValue() + diffdis * 0.25f * (step + 1);
                                                            this.reshaper.lastEars[1] = l_ear_y;
                                                        } else if ("r_ear_y".equals(keyedList.key)) {
                                                            r_ear_y = ((Float) keyedList.items.get(1)).floatValue() + diffdis * 0.25f * (step + 1);
                                                            this.reshaper.lastEars[3] = r_ear_y;
                                                        }
                                                    } else if ("l_ear_x".equals(keyedList.key)) {
                                                        l_ear_x = ((Float) keyedList.items.get(1)).floatValue() - diffdis * 0.25f * (step + 1);
                                                        this.reshaper.lastEars[0] = l_ear_x;
                                                    } else if ("r_ear_x".equals(keyedList.key)) {
                                                        r_ear_x = ((Float) keyedList.items.get(1)).floatValue() - diffdis * 0.25f * (step + 1);
                                                        this.reshaper.lastEars[2] = r_ear_x;
                                                    } else if ("l_ear_y".equals(keyedList.key)) {
                                                        l_ear_y = ((Float) keyedList.items.get(1)).floatValue() - diffdis * 0.25f * (step + 1);
                                                        this.reshaper.lastEars[1] = l_ear_y;
                                                    } else if ("r_ear_y".equals(keyedList.key)) {
                                                        r_ear_y = ((Float) keyedList.items.get(1)).floatValue() - diffdis * 0.25f * (step + 1);
                                                        this.reshaper.lastEars[3] = r_ear_y;
                                                    }
                                                }
                                            }
                                            // Shoulder jumps are stepped the same way, again only
                                            // when exactly one shoulder entry was recorded.
                                            if (this.reshaper.shoulderJumps.size() > 0 && this.reshaper.shoulderJumps.size() < 2) {
                                                for (int j = 0; j < this.reshaper.shoulderJumps.size(); j++) {
                                                    KeyedList keyedList2 = (KeyedList) this.reshaper.shoulderJumps.get(j);
                                                    float diffdis2 = Math.abs(((Float) keyedList2.items.get(0)).floatValue() - ((Float) keyedList2.items.get(1)).floatValue());
                                                    if (((Float) keyedList2.items.get(0)).floatValue() > ((Float) keyedList2.items.get(1)).floatValue()) {
                                                        if ("sho_start_x".equals(keyedList2.key)) {
                                                            sho_start_x = ((Float) keyedList2.items.get(1)).floatValue() + diffdis2 * 0.25f * (step + 1);
                                                            this.reshaper.lastShoulders[0] = sho_start_x;
                                                        } else if ("sho_end_x".equals(keyedList2.key)) {
                                                            sho_end_x = ((Float) keyedList2.items.get(1)).floatValue() + diffdis2 * 0.25f * (step + 1);
                                                            this.reshaper.lastShoulders[2] = sho_end_x;
                                                        } else if ("sho_start_y".equals(keyedList2.key)) {
                                                            sho_start_y = ((Float) keyedList2.items.get(1)).floatValue() + diffdis2 * 0.25f * (step + 1);
                                                            this.reshaper.lastShoulders[1] = sho_start_y;
                                                        } else if ("sho_end_y".equals(keyedList2.key)) {
                                                            sho_end_y = ((Float) keyedList2.items.get(1)).floatValue() + diffdis2 * 0.25f * (step + 1);
                                                            this.reshaper.lastShoulders[3] = sho_end_y;
                                                        }
                                                    } else if ("sho_start_x".equals(keyedList2.key)) {
                                                        sho_start_x = ((Float) keyedList2.items.get(1)).floatValue() - diffdis2 * 0.25f * (step + 1);
                                                        this.reshaper.lastShoulders[0] = sho_start_x;
                                                    } else if ("sho_end_x".equals(keyedList2.key)) {
                                                        sho_end_x = ((Float) keyedList2.items.get(1)).floatValue() - diffdis2 * 0.25f * (step + 1);
                                                        this.reshaper.lastShoulders[2] = sho_end_x;
                                                    } else if ("sho_start_y".equals(keyedList2.key)) {
                                                        sho_start_y = ((Float) keyedList2.items.get(1)).floatValue() - diffdis2 * 0.25f * (step + 1);
                                                        this.reshaper.lastShoulders[1] = sho_start_y;
                                                    } else if ("sho_end_y".equals(keyedList2.key)) {
                                                        sho_end_y = ((Float) keyedList2.items.get(1)).floatValue() - diffdis2 * 0.25f * (step + 1);
                                                        this.reshaper.lastShoulders[3] = sho_end_y;
                                                    }
                                                }
                                            }
                                            // Hip jumps are stepped the same way, with the start
                                            // and end keys mapped to lastHips slots 0 to 3.
                                            if (this.reshaper.hipJumps.size() > 0 && this.reshaper.hipJumps.size() < 2) {
                                                for (int j = 0; j < this.reshaper.hipJumps.size(); j++) {
                                                    KeyedList keyedList3 = (KeyedList) this.reshaper.hipJumps.get(j);
                                                    float diffdis3 = Math.abs(((Float) keyedList3.items.get(0)).floatValue() - ((Float) keyedList3.items.get(1)).floatValue());
                                                    if (((Float) keyedList3.items.get(0)).floatValue() > ((Float) keyedList3.items.get(1)).floatValue()) {
                                                        if ("hip_start_x".equals(keyedList3.key)) {
                                                            hip_start_x = ((Float) keyedList3.items.get(1)).floatValue() + diffdis3 * 0.25f * (step + 1);
                                                            this.reshaper.lastHips[0] = hip_start_x;
                                                        } else if ("hip_end_x".equals(keyedList3.key)) {
                                                            hip_end_x = ((Float) keyedList3.items.get(1)).floatValue() + diffdis3 * 0.25f * (step + 1);
                                                            this.reshaper.lastHips[2] = hip_end_x;
                                                        } else if ("hip_start_y".equals(keyedList3.key)) {
                                                            hip_start_y = ((Float) keyedList3.items.get(1)).floatValue() + diffdis3 * 0.25f * (step + 1);
                                                            this.reshaper.lastHips[1] = hip_start_y;
                                                        } else if ("hip_end_y".equals(keyedList3.key)) {
                                                            hip_end_y = ((Float) keyedList3.items.get(1)).floatValue() + diffdis3 * 0.25f * (step + 1);
                                                            this.reshaper.lastHips[3] = hip_end_y;
                                                        }
                                                    } else if ("hip_start_x".equals(keyedList3.key)) {
                                                        hip_start_x = ((Float) keyedList3.items.get(1)).floatValue() - diffdis3 * 0.25f * (step + 1);
                                                        this.reshaper.lastHips[0] = hip_start_x;
                                                    } else if ("hip_end_x".equals(keyedList3.key)) {
                                                        hip_end_x = ((Float) keyedList3.items.get(1)).floatValue() - diffdis3 * 0.25f * (step + 1);
                                                        this.reshaper.lastHips[2] = hip_end_x;
                                                    } else if ("hip_start_y".equals(keyedList3.key)) {
                                                        hip_start_y = ((Float) keyedList3.items.get(1)).floatValue() - diffdis3 * 0.25f * (step + 1);
                                                        this.reshaper.lastHips[1] = hip_start_y;
                                                    } else if ("hip_end_y".equals(keyedList3.key)) {
                                                        hip_end_y = ((Float) keyedList3.items.get(1)).floatValue() - diffdis3 * 0.25f * (step + 1);
                                                        this.reshaper.lastHips[3] = hip_end_y;
                                                    }
                                                }
                                            }
                                            // Knee jumps are stepped the same way, updating
                                            // lastKnees.
                                            if (this.reshaper.kneeJumps.size() > 0 && this.reshaper.kneeJumps.size() < 2) {
                                                for (int j = 0; j < this.reshaper.kneeJumps.size(); j++) {
                                                    KeyedList keyedList4 = (KeyedList) this.reshaper.kneeJumps.get(j);
                                                    float diffdis4 = Math.abs(((Float) keyedList4.items.get(0)).floatValue() - ((Float) keyedList4.items.get(1)).floatValue());
                                                    if (((Float) keyedList4.items.get(0)).floatValue() > ((Float) keyedList4.items.get(1)).floatValue()) {
                                                        if ("knee_start_x".equals(keyedList4.key)) {
                                                            knee_start_x = ((Float) keyedList4.items.get(1)).floatValue() + diffdis4 * 0.25f * (step + 1);
                                                            this.reshaper.lastKnees[0] = knee_start_x;
                                                        } else if ("knee_end_x".equals(keyedList4.key)) {
                                                            knee_end_x = ((Float) keyedList4.items.get(1)).floatValue() + diffdis4 * 0.25f * (step + 1);
                                                            this.reshaper.lastKnees[2] = knee_end_x;
                                                        } else if ("knee_start_y".equals(keyedList4.key)) {
                                                            knee_start_y = ((Float) keyedList4.items.get(1)).floatValue() + diffdis4 * 0.25f * (step + 1);
                                                            this.reshaper.lastKnees[1] = knee_start_y;
                                                        } else if ("knee_end_y".equals(keyedList4.key)) {
                                                            knee_end_y = ((Float) keyedList4.items.get(1)).floatValue() + diffdis4 * 0.25f * (step + 1);
                                                            this.reshaper.lastKnees[3] = knee_end_y;
                                                        }
                                                    } else if ("knee_start_x".equals(keyedList4.key)) {
                                                        knee_start_x = ((Float) keyedList4.items.get(1)).floatValue() - diffdis4 * 0.25f * (step + 1);
                                                        this.reshaper.lastKnees[0] = knee_start_x;
                                                    } else if ("knee_end_x".equals(keyedList4.key)) {
                                                        knee_end_x = ((Float) keyedList4.items.get(1)).floatValue() - diffdis4 * 0.25f * (step + 1);
                                                        this.reshaper.lastKnees[2] = knee_end_x;
                                                    } else if ("knee_start_y".equals(keyedList4.key)) {
                                                        knee_start_y = ((Float) keyedList4.items.get(1)).floatValue() - diffdis4 * 0.25f * (step + 1);
                                                        this.reshaper.lastKnees[1] = knee_start_y;
                                                    } else if ("knee_end_y".equals(keyedList4.key)) {
                                                        knee_end_y = ((Float) keyedList4.items.get(1)).floatValue() - diffdis4 * 0.25f * (step + 1);
                                                        this.reshaper.lastKnees[3] = knee_end_y;
                                                    }
                                                }
                                            }
                                            // Ankle jumps are stepped the same way, updating
                                            // lastAnkles.
                                            if (this.reshaper.ankleJumps.size() > 0 && this.reshaper.ankleJumps.size() < 2) {
                                                for (int j = 0; j < this.reshaper.ankleJumps.size(); j++) {
                                                    KeyedList keyedList5 = (KeyedList) this.reshaper.ankleJumps.get(j);
                                                    float diffdis5 = Math.abs(((Float) keyedList5.items.get(0)).floatValue() - ((Float) keyedList5.items.get(1)).floatValue());
                                                    if (((Float) keyedList5.items.get(0)).floatValue() > ((Float) keyedList5.items.get(1)).floatValue()) {
                                                        if ("ank_start_x".equals(keyedList5.key)) {
                                                            ank_start_x = ((Float) keyedList5.items.get(1)).floatValue() + diffdis5 * 0.25f * (step + 1);
                                                            this.reshaper.lastAnkles[0] = ank_start_x;
                                                        } else if ("ank_end_x".equals(keyedList5.key)) {
                                                            ank_end_x = ((Float) keyedList5.items.get(1)).floatValue() + diffdis5 * 0.25f * (step + 1);
                                                            this.reshaper.lastAnkles[2] = ank_end_x;
                                                        } else if ("ank_start_y".equals(keyedList5.key)) {
                                                            ank_start_y = ((Float) keyedList5.items.get(1)).floatValue() + diffdis5 * 0.25f * (step + 1);
                                                            this.reshaper.lastAnkles[1] = ank_start_y;
                                                        } else if ("ank_end_y".equals(keyedList5.key)) {
                                                            ank_end_y = ((Float) keyedList5.items.get(1)).floatValue() + diffdis5 * 0.25f * (step + 1);
                                                            this.reshaper.lastAnkles[3] = ank_end_y;
                                                        }
                                                    } else if ("ank_start_x".equals(keyedList5.key)) {
                                                        ank_start_x = ((Float) keyedList5.items.get(1)).floatValue() - diffdis5 * 0.25f * (step + 1);
                                                        this.reshaper.lastAnkles[0] = ank_start_x;
                                                    } else if ("ank_end_x".equals(keyedList5.key)) {
                                                        ank_end_x = ((Float) keyedList5.items.get(1)).floatValue() - diffdis5 * 0.25f * (step + 1);
                                                        this.reshaper.lastAnkles[2] = ank_end_x;
                                                    } else if ("ank_start_y".equals(keyedList5.key)) {
                                                        ank_start_y = ((Float) keyedList5.items.get(1)).floatValue() - diffdis5 * 0.25f * (step + 1);
                                                        this.reshaper.lastAnkles[1] = ank_start_y;
                                                    } else if ("ank_end_y".equals(keyedList5.key)) {
                                                        ank_end_y = ((Float) keyedList5.items.get(1)).floatValue() - diffdis5 * 0.25f * (step + 1);
                                                        this.reshaper.lastAnkles[3] = ank_end_y;
                                                    }
                                                }
                                            }
                                            // Published layout: 0–1 nose, 2–5 left then right ear,
                                            // 6–9 right then left shoulder, 10–13 hips, 14–17
                                            // knees, 18–21 ankles, as x,y pairs. It is rebuilt on
                                            // every step so that it carries the latest
                                            // interpolated values.
                                            float[] resultData = {nose_x, nose_y, l_ear_x, l_ear_y, r_ear_x, r_ear_y, sho_start_x, sho_start_y, sho_end_x, sho_end_y, hip_start_x, hip_start_y, hip_end_x, hip_end_y, knee_start_x, knee_start_y, knee_end_x, knee_end_y, ank_start_x, ank_start_y, ank_end_x, ank_end_y};
                                            long nowTime = System.currentTimeMillis();
                                            ReshapeLog.log("weak change point used: " + (nowTime - currentTime));
                                            // The copy runs once per step with landmarkData.length
                                            // values taken from this 22-value array, all while
                                            // FaceBuffers.LOCK is still held.
                                            if (isChange) {
                                                ReshapeLog.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                                                System.arraycopy(resultData, 0, landmarkData, 0, landmarkData.length);
                                            }
                                        }
                                    } else {
                                        // Direct publish when two or fewer jumps were recorded:
                                        // groups with one or two jumps contribute their detected
                                        // values, and the other groups contribute their stored or
                                        // averaged values.
                                        float[] resultData = {nose_x, nose_y, l_ear_x, l_ear_y, r_ear_x, r_ear_y, sho_start_x, sho_start_y, sho_end_x, sho_end_y, hip_start_x, hip_start_y, hip_end_x, hip_end_y, knee_start_x, knee_start_y, knee_end_x, knee_end_y, ank_start_x, ank_start_y, ank_end_x, ank_end_y};
                                        long nowTime = System.currentTimeMillis();
                                        ReshapeLog.log("change point used: " + (nowTime - currentTime));
                                        // Nothing is published when no pair in any group moved
                                        // beyond 0.066, so landmarkData keeps the previous frame's
                                        // values.
                                        if (isChange) {
                                            ReshapeLog.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                                            System.arraycopy(resultData, 0, landmarkData, 0, landmarkData.length);
                                        }
                                    }
                                } else {
                                    // Warm-up branch, used while FaceBuffers.ready is false:
                                    // out-of-range points are already patched, but no averaging or
                                    // jump handling is applied.
                                    float[] resultData = {nose_x, nose_y, l_ear_x, l_ear_y, r_ear_x, r_ear_y, sho_start_x, sho_start_y, sho_end_x, sho_end_y, hip_start_x, hip_start_y, hip_end_x, hip_end_y, knee_start_x, knee_start_y, knee_end_x, knee_end_y, ank_start_x, ank_start_y, ank_end_x, ank_end_y};
                                    long nowTime = System.currentTimeMillis();
                                    ReshapeLog.log("change point used: " + (nowTime - currentTime));
                                    // While scale is at most 100, every detected frame is
                                    // published and scale is handed to FaceBuffers.threshold,
                                    // which rises by 1.025 per detected frame.
                                    if (this.reshaper.scale <= 100.0f) {
                                        FaceBuffers.getInstance().threshold = this.reshaper.scale;
                                        ReshapeLog.log("-----------------------------------------------");
                                        System.arraycopy(resultData, 0, landmarkData, 0, landmarkData.length);
                                        // Every group reference is reseeded from the current
                                        // values, so smoothing starts from the last published
                                        // position once ready turns true.
                                        System.arraycopy(noseArray, 0, this.reshaper.landmarks, 0, noseArray.length);
                                        System.arraycopy(earArray, 0, this.reshaper.lastEars, 0, earArray.length);
                                        System.arraycopy(shoulderArray, 0, this.reshaper.lastShoulders, 0, shoulderArray.length);
                                        System.arraycopy(hipArray, 0, this.reshaper.lastHips, 0, hipArray.length);
                                        System.arraycopy(kneeArray, 0, this.reshaper.lastKnees, 0, kneeArray.length);
                                        System.arraycopy(ankleArray, 0, this.reshaper.lastAnkles, 0, ankleArray.length);
                                    } else {
                                        // Once scale passes 100, ready is set and this frame
                                        // publishes nothing. Example: scale 100.45, one loss frame
                                        // drops it to 99.425 and clears ready; the next detected
                                        // frame restores 100.45 and sets ready, and smoothing
                                        // resumes on the frame after.
                                        FaceBuffers.getInstance().ready = this.reshaper.hasFace;
                                    }
                                }
                            } else {
                                // Loss path: each frame without exactly one portrait lowers scale
                                // by 1.025. From the cap of 100.45, about 98 such frames bring it
                                // to 0.
                                this.reshaper.scale = Math.max(0.0f, Math.min(100.45f, this.reshaper.scale - 1.025f));
                                // Clearing ready sends the next detected frame through the warm-up
                                // branch rather than smoothing against stale references.
                                FaceBuffers.getInstance().ready = false;
                                // Until scale reaches zero, the last published landmarks stay in
                                // landmarkData while threshold falls. At zero, every reference,
                                // jump list and the published data are wiped.
                                if (this.reshaper.scale <= 0.0f) {
                                    Arrays.fill(landmarkData, 0.0f);
                                    Arrays.fill(this.reshaper.landmarks, 0.0f);
                                    Arrays.fill(this.reshaper.lastEars, 0.0f);
                                    Arrays.fill(this.reshaper.lastShoulders, 0.0f);
                                    Arrays.fill(this.reshaper.lastHips, 0.0f);
                                    Arrays.fill(this.reshaper.lastKnees, 0.0f);
                                    Arrays.fill(this.reshaper.lastAnkles, 0.0f);
                                    // bodyList is cleared only on these reset paths.
                                    this.reshaper.bodyList.clear();
                                    this.reshaper.earJumps.clear();
                                    this.reshaper.shoulderJumps.clear();
                                    this.reshaper.hipJumps.clear();
                                    this.reshaper.kneeJumps.clear();
                                    this.reshaper.ankleJumps.clear();
                                    // Buffer.clear only resets the position and limit. The values
                                    // are already zeroed through landmarkData, which is this
                                    // buffer's backing array.
                                    if (FaceBuffers.getInstance().landmarksA != null) {
                                        ((Buffer) FaceBuffers.getInstance().landmarksA).clear();
                                    }
                                }
                                // threshold follows scale on every loss frame, so readers see it
                                // decrease by 1.025 per frame until it reaches 0.
                                FaceBuffers.getInstance().threshold = this.reshaper.scale;
                                ReshapeFilter.reshapeEnabled = false;
                            }
                        }
                    }
                    // While started is set, the next frame step is queued straight away, so the
                    // loop runs back to back; once started is cleared, no further step is queued.
                    if (this.reshaper.started) {
                        this.reshaper.handler.sendEmptyMessage(1);
                        return;
                    } else {
                        return;
                    }
                } else {
                    // With no new frame flagged, the step polls again after 40 ms. This poll
                    // continues even when started is false.
                    this.reshaper.handler.sendEmptyMessageDelayed(1, 40L);
                    return;
                }
            // Message 2 is a reset for a long loss of tracking. It acts only after more than 10
            // missed frames, and it needs lastShoulders to exist.
            case 2:
                if (this.reshaper.lastShoulders != null && this.reshaper.missedFrames > 10) {
                    // This reset leaves lastEars, lastKnees, kneeJumps and the published landmarkData
                    // untouched. Only the nose, shoulder, hip and ankle references and the listed
                    // jump lists are cleared.
                    Arrays.fill(this.reshaper.landmarks, 0.0f);
                    Arrays.fill(this.reshaper.lastShoulders, 0.0f);
                    Arrays.fill(this.reshaper.lastHips, 0.0f);
                    Arrays.fill(this.reshaper.lastAnkles, 0.0f);
                    this.reshaper.bodyList.clear();
                    this.reshaper.earJumps.clear();
                    this.reshaper.shoulderJumps.clear();
                    this.reshaper.hipJumps.clear();
                    this.reshaper.ankleJumps.clear();
                    // Pending resets are removed so that repeated requests do not clear the state
                    // again. This happens only after a reset actually ran.
                    this.reshaper.handler.removeMessages(2);
                    return;
                }
                // When the condition fails, the message is dropped and not retried. A later
                // message 2 is needed to reset.
                return;
            // Message codes other than 1 and 2 are ignored.
            default:
                return;
        }
    }
}
