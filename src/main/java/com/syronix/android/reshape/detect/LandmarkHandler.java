/*
 * Runs one step of a repeating body-keypoint detection loop on a looper thread: each message with
 * what == 1 takes the newest preview frame, runs the native portrait detector on it, and turns the
 * returned pixel keypoints into 30 normalized coordinates written into the shared landmark array
 * of FaceBuffers. All tracking state lives in the FabbyDetector the handler was built with. That
 * state covers the frame buffers and hasNewFrame flag guarded by BUFFER_LOCK, the per-part history
 * arrays (lastNose, lastEars and so on), and the seven jump lists, which are emptied and refilled
 * on every frame. Between frames, each keypoint group is compared with its history: small moves
 * are averaged, large moves are recorded and may be stepped toward, and out-of-range readings fall
 * back to the stored values. After each frame the pass reposts message 1 while started is set, and
 * it retries after 40 ms when no new frame is pending.
 */
package com.syronix.android.reshape.detect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syronix.android.fabby.PortraitEngine;
import com.syronix.android.fabby.PoseKeypoint;
import com.syronix.android.reshape.control.BodyReshapeFilter;
import com.syronix.android.reshape.data.FaceBuffers;
import com.syronix.android.reshape.data.KeyedList;
import com.syronix.android.reshape.util.ReshapeLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Handler bound to the looper passed in. Every message, and so the whole detection and smoothing
 * pass, runs on that looper's thread rather than on the thread that sent it.
 */
class LandmarkHandler extends Handler {
    /**
     * The detector whose fields each pass reads and writes: frame buffers, preview size and
     * rotation, camera facing, history arrays, jump lists and the started and initialized flags.
     * It also supplies workHandler, which schedules the next pass.
     */
    final FabbyDetector processor;

    /**
     * Binds the handler to the looper whose thread will run detection, and keeps the detector so
     * each pass can read and update its shared state.
     */
    LandmarkHandler(FabbyDetector fabbyDetector, Looper looper) {
        super(looper);
        processor = fabbyDetector;
    }

    /**
     * Processes one detection pass. Control ends in one of three ways: a delayed retry when no
     * frame is pending, an immediate retry when the frame copy fails, or, after detection, another
     * pass posted at once if started is still set.
     */
    @Override
    public void handleMessage(Message msg) {
        // Only what == 1 starts a pass. Any other message is dropped without scheduling anything,
        // so it never keeps the loop alive by itself.
        if (msg.what != 1) {
            return;
        }
        // hasNewFrame is read here without BUFFER_LOCK. When it is clear, the pass does nothing
        // and reposts message 1 after 40 ms, polling about 25 times a second until a frame is
        // marked new. This retry does not check started, so the polling continues even after
        // started is cleared.
        if (!processor.hasNewFrame) {
            processor.workHandler.sendEmptyMessageDelayed(1, 40);
        } else {
            // The copy from A to B and the clearing of hasNewFrame happen together under
            // BUFFER_LOCK, so the flag is cleared only for the frame actually copied. Everything
            // below reads B, which lets detection run after this lock has been released.
            synchronized (FabbyDetector.BUFFER_LOCK) {
                try {
                    // If either buffer is null, nothing is copied, yet hasNewFrame is still
                    // cleared. The pass then continues with whatever B holds, or stops at the null
                    // check on B below.
                    if (!(processor.previewBufferA == null || processor.previewBufferB == null)) {
                        // Copies A.length elements into B, so B must be at least as long as A. A
                        // shorter B makes System.arraycopy throw ArrayIndexOutOfBoundsException,
                        // which is caught just below.
                        System.arraycopy(processor.previewBufferA, 0, processor.previewBufferB, 0, processor.previewBufferA.length);
                    }
                    processor.hasNewFrame = false;
                } catch (ArrayIndexOutOfBoundsException e) {
                    // On a failed copy, the line that clears hasNewFrame was never reached, so the
                    // flag stays set. Message 1 is posted with no delay and this pass returns
                    // without detecting, so the next pass attempts the copy again at once.
                    processor.workHandler.obtainMessage(1).sendToTarget();
                    return;
                }
            }
            ReshapeLog.debug("kkt", "fabbytmp: " + processor.previewBufferB);
            // Detection runs only when B is non-null. With B null the pass goes straight to the
            // reschedule step, and resultHolder is not called for this frame.
            if (processor.previewBufferB != null) {
                // FaceBuffers.LOCK is held across the detector call, the history updates and every
                // write to the landmark array. Any code that takes the same lock therefore sees
                // either the previous frame's landmarks or this frame's complete set, never a
                // half-written mix.
                synchronized (FaceBuffers.LOCK) {
                    // start is the reference time for the elapsed-time logs, both after detection
                    // and after smoothing.
                    long start = System.currentTimeMillis();
                    // The native detector receives B with the preview height passed before the
                    // width, plus the current rotation and fixed integer options. Its int result
                    // is read below in two ways: element 0 as the portrait count, and the
                    // PoseKeypoint indexes as pixel coordinates. The result may be null.
                    int[] bodyInfo = PortraitEngine.getInstance().FaceLandmardDetect(processor.previewBufferB, processor.previewHeight, processor.previewWidth, 3, processor.rotation, 3, 1, 3);
                    ReshapeLog.debug("kkt", " fabbyDetect: " + processor.started + " bodyInfo.length: " + (bodyInfo != null ? bodyInfo.length : 0));
                    int portraitNum;
                    // A null result counts as zero portraits, which leads to the reset path below.
                    if (bodyInfo != null) {
                        portraitNum = bodyInfo[0];
                    } else {
                        portraitNum = 0;
                    }
                    ReshapeLog.debug("kkt", "PortraitSegment used:" + (System.currentTimeMillis() - start) + " portraitNum: " + portraitNum);
                    // The portrait count is handed to FaceBuffers on every detected frame,
                    // including a count of zero.
                    FaceBuffers.getInstance().setOrientation(portraitNum);
                    // landmarks is the array taken from FaceBuffers' landmarksB. The branches
                    // below write into it in place, either zeros or the 30 smoothed coordinates;
                    // when smoothing decides not to copy, it keeps its previous content.
                    float[] landmarks = FaceBuffers.getInstance().landmarksB.array();
                    // Tracking counts as initialized only when exactly one portrait is found. Zero
                    // portraits, or two or more, take the reset path below.
                    if (portraitNum == 1) {
                        processor.initialized = true;
                    } else {
                        processor.initialized = false;
                    }
                    ReshapeLog.debug("kkt", "portraitNum: " + portraitNum);
                    // For one or more portraits, isUpright is checked on the same bodyInfo in each
                    // iteration. When it holds, initialized is set again from portraitNum == 1 and
                    // the loop ends, so one portrait keeps it true and several keep it false.
                    for (int i = 0; i < portraitNum; i++) {
                        if (processor.isUpright(bodyInfo)) {
                            processor.initialized = portraitNum == 1;
                            break;
                        }
                        if (i == portraitNum) {
                            processor.initialized = false;
                        }
                    }
                    // This is the reset path. It is taken for a null result, a result holding only
                    // the count element, or any count other than one. Landmarks are zeroed, the
                    // detector's buffers are reset, and the raw result, possibly null, is passed
                    // to copyLandmarks.
                    if (bodyInfo == null || bodyInfo.length <= 1 || !processor.initialized) {
                        Arrays.fill(landmarks, 0.0f);
                        // debugEnabled is a static field of BodyReshapeFilter, so clearing it here
                        // affects that class as a whole, not just this handler.
                        BodyReshapeFilter.debugEnabled = false;
                        processor.resetBuffers();
                        processor.copyLandmarks(bodyInfo);
                    } else {
                        // From here on exactly one portrait was found and bodyInfo has more than
                        // one element, so the keypoint indexes below are read from a full result.
                        BodyReshapeFilter.debugEnabled = true;
                        // keyPointMode selects the normalize-and-smooth pipeline. Without it, the
                        // else branch at the end zeroes landmarks and resets buffers even though a
                        // portrait was found.
                        if (BodyReshapeFilter.keyPointMode) {
                            // The seven jump lists hold only this frame's large jumps, so they are
                            // emptied before any comparison. The commit checks and the
                            // interpolation pass later read their sizes.
                            processor.earJumps.clear();
                            processor.shoulderJumps.clear();
                            processor.hipJumps.clear();
                            processor.ankleJumps.clear();
                            processor.elbowJumps.clear();
                            processor.kneeJumps.clear();
                            processor.wristJumps.clear();
                            // keyedLists is replaced by a fresh list before each recorded jump, so
                            // every KeyedList owns its own two-element list. This first empty list
                            // is never stored anywhere.
                            List keyedLists = new ArrayList();
                            // Each keypoint is converted from pixels to a fraction of the preview:
                            // x is divided by previewWidth and y by previewHeight. For example, a
                            // nose at pixel (360, 640) in a 720 by 1280 preview becomes (0.5,
                            // 0.5). The float casts prevent integer division, which would truncate
                            // every value to 0 or 1.
                            float nose_x = ((float) bodyInfo[PoseKeypoint.Nose_X.getIndex()]) / ((float) processor.previewWidth);
                            float nose_y = ((float) bodyInfo[PoseKeypoint.Nose_Y.getIndex()]) / ((float) processor.previewHeight);
                            float l_ear_x = ((float) bodyInfo[PoseKeypoint.L_Ear_X.getIndex()]) / ((float) processor.previewWidth);
                            float l_ear_y = ((float) bodyInfo[PoseKeypoint.L_Ear_Y.getIndex()]) / ((float) processor.previewHeight);
                            float r_ear_x = ((float) bodyInfo[PoseKeypoint.R_Ear_X.getIndex()]) / ((float) processor.previewWidth);
                            float r_ear_y = ((float) bodyInfo[PoseKeypoint.R_Ear_Y.getIndex()]) / ((float) processor.previewHeight);
                            ReshapeLog.info("mmf", " l_ear_x: " + l_ear_x + " l_ear_y: " + l_ear_y + " r_ear_x: " + r_ear_x + " r_ear_y: " + r_ear_y);
                            // The neck is normalized and logged, but it is not placed in any
                            // output array or history, so it has no effect on landmarks.
                            float neck_x = ((float) bodyInfo[PoseKeypoint.Neck_X.getIndex()]) / ((float) processor.previewWidth);
                            float neck_y = ((float) bodyInfo[PoseKeypoint.Neck_Y.getIndex()]) / ((float) processor.previewHeight);
                            ReshapeLog.info("mmf", " nose_x: " + nose_x + " nose_y: " + nose_y + " neck_x: " + neck_x + " neck_y: " + neck_y);
                            // For paired joints, start always takes the R_ keypoint and end the L_
                            // keypoint. This holds for shoulders, elbows, wrists, hips, knees and
                            // ankles. Ears are ordered left then right instead.
                            float sho_start_x = ((float) bodyInfo[PoseKeypoint.R_Sho_X.getIndex()]) / ((float) processor.previewWidth);
                            float sho_end_x = ((float) bodyInfo[PoseKeypoint.L_Sho_X.getIndex()]) / ((float) processor.previewWidth);
                            float sho_start_y = ((float) bodyInfo[PoseKeypoint.R_Sho_Y.getIndex()]) / ((float) processor.previewHeight);
                            float sho_end_y = ((float) bodyInfo[PoseKeypoint.L_Sho_Y.getIndex()]) / ((float) processor.previewHeight);
                            ReshapeLog.info("mmf", " sho_start_x: " + sho_start_x + " sho_end_x: " + sho_end_x + " sho_start_y: " + sho_start_y + " sho_end_y: " + sho_end_y);
                            float elb_start_x = ((float) bodyInfo[PoseKeypoint.R_Elb_X.getIndex()]) / ((float) processor.previewWidth);
                            float elb_end_x = ((float) bodyInfo[PoseKeypoint.L_Elb_X.getIndex()]) / ((float) processor.previewWidth);
                            float elb_start_y = ((float) bodyInfo[PoseKeypoint.R_Elb_Y.getIndex()]) / ((float) processor.previewHeight);
                            float elb_end_y = ((float) bodyInfo[PoseKeypoint.L_Elb_Y.getIndex()]) / ((float) processor.previewHeight);
                            ReshapeLog.info("mmf", " elb_start_x: " + elb_start_x + " elb_end_x: " + elb_end_x + " elb_start_y: " + elb_start_y + " elb_end_y: " + elb_end_y);

                            // Wrist coordinates are normalized like the rest but get no
                            // out-of-range fallback below. A zero wrist reading therefore reaches
                            // the wrist comparison as 0.
                            float wr_start_x = ((float) bodyInfo[PoseKeypoint.R_Wr_X.getIndex()]) / ((float) processor.previewWidth);
                            float wr_end_x = ((float) bodyInfo[PoseKeypoint.L_Wr_X.getIndex()]) / ((float) processor.previewWidth);
                            float wr_start_y = ((float) bodyInfo[PoseKeypoint.R_Wr_Y.getIndex()]) / ((float) processor.previewHeight);
                            float wr_end_y = ((float) bodyInfo[PoseKeypoint.L_Wr_Y.getIndex()]) / ((float) processor.previewHeight);
                            ReshapeLog.info("mmf", " wr_start_x: " + wr_start_x + " wr_end_x: " + wr_end_x + " wr_start_y: " + wr_start_y + " wr_end_y: " + wr_end_y);

                            float hip_start_x = ((float) bodyInfo[PoseKeypoint.R_Hip_X.getIndex()]) / ((float) processor.previewWidth);
                            float hip_end_x = ((float) bodyInfo[PoseKeypoint.L_Hip_X.getIndex()]) / ((float) processor.previewWidth);
                            float hip_start_y = ((float) bodyInfo[PoseKeypoint.R_Hip_Y.getIndex()]) / ((float) processor.previewHeight);
                            float hip_end_y = ((float) bodyInfo[PoseKeypoint.L_Hip_Y.getIndex()]) / ((float) processor.previewHeight);
                            ReshapeLog.info("mmf", " hip_start_x: " + hip_start_x + " hip_end_x: " + hip_end_x + " hip_start_y: " + hip_start_y + " hip_end_y: " + hip_end_y);


                            // Knee coordinates likewise have no fallback. A knee the detector
                            // reports at pixel 0 becomes 0.0 and is compared against lastKnees as
                            // it is.
                            float knee_start_x = ((float) bodyInfo[PoseKeypoint.R_Knee_X.getIndex()]) / ((float) processor.previewWidth);
                            float knee_end_x = ((float) bodyInfo[PoseKeypoint.L_Knee_X.getIndex()]) / ((float) processor.previewWidth);
                            float knee_start_y = ((float) bodyInfo[PoseKeypoint.R_Knee_Y.getIndex()]) / ((float) processor.previewHeight);
                            float knee_end_y = ((float) bodyInfo[PoseKeypoint.L_Knee_Y.getIndex()]) / ((float) processor.previewHeight);
                            ReshapeLog.info("mmf", " knee_start_x: " + knee_start_x + " knee_end_x: " + knee_end_x + " knee_start_y: " + knee_start_y + " knee_end_y: " + knee_end_y);

                            float ank_start_x = ((float) bodyInfo[PoseKeypoint.R_Ank_X.getIndex()]) / ((float) processor.previewWidth);
                            float ank_end_x = ((float) bodyInfo[PoseKeypoint.L_Ank_X.getIndex()]) / ((float) processor.previewWidth);
                            float ank_start_y = ((float) bodyInfo[PoseKeypoint.R_Ank_Y.getIndex()]) / ((float) processor.previewHeight);
                            float ank_end_y = ((float) bodyInfo[PoseKeypoint.L_Ank_Y.getIndex()]) / ((float) processor.previewHeight);
                            ReshapeLog.info("mmf", " ank_start_x: " + ank_start_x + " ank_end_x: " + ank_end_x + " ank_start_y: " + ank_start_y + " ank_end_y: " + ank_end_y);
                            // After a camera switch, the new facing is stored and the fallback
                            // below is skipped for this one frame. This way no coordinate is
                            // replaced with a point recorded from the other camera's frames.
                            if (processor.lastCameraFacing != processor.cameraFacing) {
                                processor.lastCameraFacing = processor.cameraFacing;
                            } else {
                                // out-of-range points fall back to the previous frame's values
                                if (nose_x < 1.0E-4f || nose_x > 1.0f) {
                                    // A coordinate is replaced when it is below 1.0E-4, which
                                    // catches a zero reading, or above 1.0, which is beyond the
                                    // frame edge. For example, nose_x = 0 with lastNose[0] = 0.48
                                    // continues as 0.48.
                                    nose_x = processor.lastNose[0];
                                }
                                if (nose_y < 1.0E-4f || nose_y > 1.0f) {
                                    nose_y = processor.lastNose[1];
                                }
                                if (l_ear_x < 1.0E-4f || l_ear_x > 1.0f) {
                                    // Ear fallback works per coordinate, so a frame with only
                                    // l_ear_x missing keeps its fresh l_ear_y and right-ear values
                                    // and takes just lastEars[0].
                                    l_ear_x = processor.lastEars[0];
                                }
                                if (l_ear_y < 1.0E-4f || l_ear_y > 1.0f) {
                                    l_ear_y = processor.lastEars[1];
                                }
                                if (r_ear_x < 1.0E-4f || r_ear_x > 1.0f) {
                                    r_ear_x = processor.lastEars[2];
                                }
                                if (r_ear_y < 1.0E-4f || r_ear_y > 1.0f) {
                                    r_ear_y = processor.lastEars[3];
                                }
                                if (sho_start_x < 1.0E-4f || sho_start_x > 1.0f) {
                                    // Example: a right shoulder read at x = 1.02, just past the
                                    // right edge, is above 1.0 and becomes lastShoulders[0], while
                                    // its y stays as read.
                                    sho_start_x = processor.lastShoulders[0];
                                }
                                if (sho_start_y < 1.0E-4f || sho_start_y > 1.0f) {
                                    sho_start_y = processor.lastShoulders[1];
                                }
                                if (sho_end_x < 1.0E-4f || sho_end_x > 1.0f) {
                                    sho_end_x = processor.lastShoulders[2];
                                }
                                if (sho_end_y < 1.0E-4f || sho_end_y > 1.0f) {
                                    sho_end_y = processor.lastShoulders[3];
                                }
                                if (hip_start_x < 1.0E-4f || hip_start_x > 1.0f) {
                                    // Hips use the same two-sided range test as nose, ears and
                                    // shoulders, so a hip coordinate ends up in the range [1.0E-4,
                                    // 1.0] or takes its stored value.
                                    hip_start_x = processor.lastHips[0];
                                }
                                if (hip_start_y < 1.0E-4f || hip_start_y > 1.0f) {
                                    hip_start_y = processor.lastHips[1];
                                }
                                if (hip_end_x < 1.0E-4f || hip_end_x > 1.0f) {
                                    hip_end_x = processor.lastHips[2];
                                }
                                if (hip_end_y < 1.0E-4f || hip_end_y > 1.0f) {
                                    hip_end_y = processor.lastHips[3];
                                }
                                // Ankles are replaced only when below 1.0E-4; an ankle value above
                                // 1.0 is kept as read. Elbows, wrists and knees have no checks at
                                // all, so their out-of-range readings go straight into the
                                // smoothing.
                                if (ank_start_x < 1.0E-4f) {
                                    ank_start_x = processor.lastAnkles[0];
                                }
                                if (ank_start_y < 1.0E-4f) {
                                    ank_start_y = processor.lastAnkles[1];
                                }
                                if (ank_end_x < 1.0E-4f) {
                                    ank_end_x = processor.lastAnkles[2];
                                }
                                if (ank_end_y < 1.0E-4f) {
                                    ank_end_y = processor.lastAnkles[3];
                                }
                            }

                            // Each stored history field (lastNose, lastEars, ...) holds x,y pairs
                            // in the same order as the arrays built here.
                            float[] nosePoint = {nose_x, nose_y};
                            // These arrays are working copies that the smoothing loops average in
                            // place. The matching locals change only when a group is committed or
                            // interpolated, and the locals, not the arrays, form the output.
                            float[] earRects = {l_ear_x, l_ear_y, r_ear_x, r_ear_y};
                            float[] shoRects = {sho_start_x, sho_start_y, sho_end_x, sho_end_y};
                            float[] elbRects = {elb_start_x, elb_start_y, elb_end_x, elb_end_y};
                            float[] wrRects = {wr_start_x, wr_start_y, wr_end_x, wr_end_y};
                            float[] hipRects = {hip_start_x, hip_start_y, hip_end_x, hip_end_y};
                            float[] kneeRects = {knee_start_x, knee_start_y, knee_end_x, knee_end_y};

                            float[] ankRects = {ank_start_x, ank_start_y, ank_end_x, ank_end_y};

                            // ready is set to initialized only at the end of the seeding branch.
                            // As a result, the first single-portrait frame seeds every history,
                            // and later frames come here to be smoothed against those histories.
                            if (FaceBuffers.getInstance().ready == processor.initialized) {
                                // small jumps are averaged with the previous point, large jumps are recorded per coordinate
                                boolean flag_use = false;
                                // flag_use is set by any pair moving more than 0.066 and is never
                                // reset. Once an earlier group sets it, later groups also commit
                                // even when their own moves were small. flag_type names the
                                // coordinate of the next recorded jump.
                                String flag_type = null;
                                // total_count adds one for every coordinate, across all groups,
                                // that passes exceedsThreshold at 0.3. More than two such
                                // coordinates switches to the stepped interpolation pass.
                                int total_count = 0;
                                // nosePoint has one pair, so this runs once with i = 0. The
                                // compareRects value decides the outcome. Above 0.066 and up to
                                // 0.3, each coordinate passing exceedsThreshold at 0.066 is
                                // averaged with the stored one. Above 0.3, the new values are
                                // kept. At 0.066 or less, nothing changes and flag_use keeps its
                                // value.
                                for (int i = 0; i < nosePoint.length; i = i + 2) {
                                    double distance = processor.compareRects("nose", nosePoint[i], nosePoint[i + 1], processor.lastNose[i], processor.lastNose[i + 1]);
                                    if (distance > 0.066f && distance <= 0.3f) {
                                        if (processor.exceedsThreshold(nosePoint[i], processor.lastNose[i], 0.066F)) {
                                            // Midpoint example: a new nose x of 0.50 against a
                                            // stored 0.40 gives 0.45, so the visible step this
                                            // frame is halved from 0.10 to 0.05.
                                            float offset = 0.5f * (nosePoint[i] + processor.lastNose[i]);
                                            nosePoint[i] = offset;
                                            ReshapeLog.debug("---------x--NoseRect---------");
                                        }
                                        if (processor.exceedsThreshold(nosePoint[i + 1], processor.lastNose[i + 1], 0.066F)) {
                                            float offset = 0.5f * (nosePoint[i + 1] + processor.lastNose[i + 1]);
                                            // The y coordinate is averaged only if it passes its
                                            // own test. A pair whose x moved 0.08 and whose y
                                            // moved 0.01 can therefore average x while keeping y
                                            // as read.
                                            nosePoint[i + 1] = offset;
                                            ReshapeLog.debug("---------y--NoseRect---------");
                                        }
                                        flag_use = true;
                                    } else if (distance > 0.3f) {
                                        // Nose moves above 0.3 are accepted whole. No jump entry
                                        // exists for the nose, so it never takes part in the
                                        // stepped interpolation.
                                        flag_use = true;
                                    }
                                }
                                // The nose commits whenever flag_use is set, with no jump-count
                                // condition. If no move so far exceeded 0.066, the nose locals
                                // keep their fallback-adjusted readings and lastNose stays
                                // unchanged.
                                if (flag_use) {
                                    nose_x = nosePoint[0];
                                    nose_y = nosePoint[1];
                                    System.arraycopy(nosePoint, 0, processor.lastNose, 0, nosePoint.length);
                                }
                                // Runs twice, for i = 0 (left ear) and i = 2 (right ear). The
                                // middle band averages like the nose. Above 0.3, each coordinate
                                // that passes the 0.3 test on its own is recorded in earJumps as a
                                // KeyedList holding its key and the pair [new, old].
                                for (int i = 0; i < earRects.length; i = i + 2) {
                                    double distance = processor.compareRects("ear", earRects[i], earRects[i + 1], processor.lastEars[i], processor.lastEars[i + 1]);
                                    if (distance > 0.066f && distance <= 0.3f) {
                                        if (processor.exceedsThreshold(earRects[i], processor.lastEars[i], 0.066F)) {
                                            float offset = (earRects[i] + processor.lastEars[i]) * 0.5f;
                                            earRects[i] = offset;
                                            ReshapeLog.debug("---------x--EarRect---------");
                                        }
                                        if (processor.exceedsThreshold(earRects[i + 1], processor.lastEars[i + 1], 0.066F)) {
                                            float offset = (earRects[i + 1] + processor.lastEars[i + 1]) * 0.5f;
                                            earRects[i + 1] = offset;
                                            ReshapeLog.debug("---------y--EarRect---------");
                                        }
                                        flag_use = true;
                                    } else if (distance > 0.3f) {
                                        ReshapeLog.debug("---------max--EarRect---------");
                                        flag_use = true;
                                        // Each coordinate is tested at 0.3 separately. A pair over
                                        // 0.3 can add zero, one or two entries. If neither
                                        // coordinate passes, nothing is recorded for that ear, yet
                                        // flag_use is still set.
                                        if (processor.exceedsThreshold(earRects[i], processor.lastEars[i], 0.3f)) {
                                            ReshapeLog.debug("-----x----max--EarRect---------");
                                            // A fresh list per jump keeps entries independent.
                                            // Reusing one list would make every KeyedList share
                                            // and overwrite the same two items.
                                            keyedLists = new ArrayList();
                                            // i is only ever 0 or 2, so exactly one of these tests
                                            // sets flag_type and adds one to total_count for each
                                            // recorded jump.
                                            if (i == 0) {
                                                flag_type = "l_ear_x";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "r_ear_x";
                                                total_count++;
                                            }
                                            // The new value is stored first and the previous value
                                            // second. The interpolation pass reads items.get(0) as
                                            // the target and items.get(1) as the starting point.
                                            keyedLists.add(earRects[i]);
                                            keyedLists.add(processor.lastEars[i]);
                                            processor.earJumps.add(new KeyedList(flag_type, keyedLists));
                                        }
                                        if (processor.exceedsThreshold(earRects[i + 1], processor.lastEars[i + 1], 0.3f)) {
                                            ReshapeLog.debug("-----y----max--EarRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "l_ear_y";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "r_ear_y";
                                                total_count++;
                                            }
                                            keyedLists.add(earRects[i + 1]);
                                            keyedLists.add(processor.lastEars[i + 1]);
                                            processor.earJumps.add(new KeyedList(flag_type, keyedLists));
                                        }
                                    }
                                }
                                // Ears commit only when flag_use is set and earJumps holds zero or
                                // more than two entries; the earRects values then go into lastEars
                                // and the ear locals. With one or two ear jumps, lastEars keeps
                                // its old values and the locals keep the unaveraged readings. A
                                // single jump can then be stepped by the interpolation pass.
                                if (flag_use) {
                                    if (processor.earJumps.size() > 2 || processor.earJumps.size() == 0) {
                                        System.arraycopy(earRects, 0, processor.lastEars, 0, earRects.length);
                                        l_ear_x = earRects[0];
                                        l_ear_y = earRects[1];
                                        r_ear_x = earRects[2];
                                        r_ear_y = earRects[3];
                                    }
                                }
                                // Applies the same bands as the ears to the right shoulder (i = 0)
                                // and left shoulder (i = 2). Large jumps go to shoulderJumps keyed
                                // sho_start_* or sho_end_*, and each one raises total_count.
                                for (int i = 0; i < shoRects.length; i = i + 2) {
                                    double distance = processor.compareRects("sho", shoRects[i], shoRects[i + 1], processor.lastShoulders[i], processor.lastShoulders[i + 1]);
                                    if (distance > 0.066f && distance <= 0.3f) {
                                        if (processor.exceedsThreshold(shoRects[i], processor.lastShoulders[i], 0.066F)) {
                                            float offset = (shoRects[i] + processor.lastShoulders[i]) * 0.5f;
                                            shoRects[i] = offset;
                                            ReshapeLog.debug("---------x--ShoRect---------");
                                        }
                                        if (processor.exceedsThreshold(shoRects[i + 1], processor.lastShoulders[i + 1], 0.066F)) {
                                            float offset = (shoRects[i + 1] + processor.lastShoulders[i + 1]) * 0.5f;
                                            shoRects[i + 1] = offset;
                                            ReshapeLog.debug("---------y--ShoRect---------");
                                        }
                                        flag_use = true;
                                    } else if (distance > 0.3f) {
                                        ReshapeLog.debug("---------max--ShoRect---------");
                                        flag_use = true;
                                        // For example, if the right shoulder jumps so that both x
                                        // and y pass the 0.3 test, shoulderJumps gains two entries
                                        // and total_count rises by 2.
                                        if (processor.exceedsThreshold(shoRects[i], processor.lastShoulders[i], 0.3f)) {
                                            ReshapeLog.debug("-----x----max--ShoRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "sho_start_x";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "sho_end_x";
                                                total_count++;
                                            }
                                            keyedLists.add(shoRects[i]);
                                            keyedLists.add(processor.lastShoulders[i]);
                                            processor.shoulderJumps.add(new KeyedList(flag_type, keyedLists));
                                        }
                                        if (processor.exceedsThreshold(shoRects[i + 1], processor.lastShoulders[i + 1], 0.3f)) {
                                            ReshapeLog.debug("-----y----max--ShoRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "sho_start_y";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "sho_end_y";
                                                total_count++;
                                            }
                                            keyedLists.add(shoRects[i + 1]);
                                            keyedLists.add(processor.lastShoulders[i + 1]);
                                            processor.shoulderJumps.add(new KeyedList(flag_type, keyedLists));
                                        }

                                    }
                                }
                                if (flag_use) {
                                    // With three or four shoulder entries, the shoulder values are
                                    // committed at their new positions, since jump coordinates
                                    // were never averaged. With one or two entries, the history is
                                    // left unchanged.
                                    if (processor.shoulderJumps.size() > 2 || processor.shoulderJumps.size() == 0) {
                                        System.arraycopy(shoRects, 0, processor.lastShoulders, 0, shoRects.length);
                                        sho_start_x = shoRects[0];
                                        sho_start_y = shoRects[1];
                                        sho_end_x = shoRects[2];
                                        sho_end_y = shoRects[3];
                                    }
                                }
                                // Unlike the nose, ears, shoulders, elbows and wrists, the hip,
                                // knee and ankle loops bound the averaging band with distance <
                                // 0.3. A distance of exactly 0.3 therefore falls in neither band:
                                // no averaging, no jump record, and flag_use is not set by that
                                // pair.
                                for (int i = 0; i < hipRects.length; i = i + 2) {
                                    double distance = processor.compareRects("hip", hipRects[i], hipRects[i + 1], processor.lastHips[i], processor.lastHips[i + 1]);
                                    if (distance > 0.066f && distance < 0.3f) {
                                        if (processor.exceedsThreshold(hipRects[i], processor.lastHips[i], 0.066F)) {
                                            float offset = (hipRects[i] + processor.lastHips[i]) * 0.5f;
                                            hipRects[i] = offset;
                                            ReshapeLog.debug("---------x--HipRect---------");
                                        }
                                        if (processor.exceedsThreshold(hipRects[i + 1], processor.lastHips[i + 1], 0.066F)) {
                                            float offset = (hipRects[i + 1] + processor.lastHips[i + 1]) * 0.5f;
                                            hipRects[i + 1] = offset;
                                            ReshapeLog.debug("---------y--HipRect---------");
                                        }
                                        flag_use = true;
                                    } else if (distance > 0.3f) {
                                        ReshapeLog.debug("---------max--HipRect---------");
                                        flag_use = true;
                                        // Hip jumps follow the ear pattern: hip_start_* and
                                        // hip_end_* entries go to hipJumps, each with [new, old]
                                        // and one added to total_count.
                                        if (processor.exceedsThreshold(hipRects[i], processor.lastHips[i], 0.3f)) {
                                            ReshapeLog.debug("-----x----max--HipRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "hip_start_x";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "hip_end_x";
                                                total_count++;
                                            }
                                            keyedLists.add(hipRects[i]);
                                            keyedLists.add(processor.lastHips[i]);
                                            processor.hipJumps.add(new KeyedList(flag_type, keyedLists));
                                        }
                                        if (processor.exceedsThreshold(hipRects[i + 1], processor.lastHips[i + 1], 0.3f)) {
                                            ReshapeLog.debug("-----y----max--HipRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "hip_start_y";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "hip_end_y";
                                                total_count++;
                                            }
                                            keyedLists.add(hipRects[i + 1]);
                                            keyedLists.add(processor.lastHips[i + 1]);
                                            processor.hipJumps.add(new KeyedList(flag_type, keyedLists));
                                        }

                                    }
                                }
                                if (flag_use) {
                                    // Example: with flag_use set and hipJumps empty, hipRects,
                                    // averaged or raw, are copied into lastHips and the hip
                                    // locals. With exactly one hip jump and total_count of 3 or
                                    // more, the hip locals are instead set by the interpolation
                                    // pass.
                                    if (processor.hipJumps.size() > 2 || processor.hipJumps.size() == 0) {
                                        System.arraycopy(hipRects, 0, processor.lastHips, 0, hipRects.length);
                                        hip_start_x = hipRects[0];
                                        hip_start_y = hipRects[1];
                                        hip_end_x = hipRects[2];
                                        hip_end_y = hipRects[3];
                                    }
                                }
                                // Knee readings reach this loop without any out-of-range fallback,
                                // so a zero knee coordinate is compared against lastKnees exactly
                                // as read.
                                for (int i = 0; i < kneeRects.length; i = i + 2) {
                                    // Knee pairs are compared against lastKnees, and their large
                                    // jumps are collected in kneeJumps.
                                    double distance = processor.compareRects("knee", kneeRects[i], kneeRects[i + 1], processor.lastKnees[i], processor.lastKnees[i + 1]);
                                    if (distance > 0.066f && distance < 0.3f) {
                                        if (processor.exceedsThreshold(kneeRects[i], processor.lastKnees[i], 0.066F)) {
                                            float offset = (kneeRects[i] + processor.lastKnees[i]) * 0.5f;
                                            kneeRects[i] = offset;
                                            ReshapeLog.debug("---------x--AnkRect---------");
                                        }
                                        if (processor.exceedsThreshold(kneeRects[i + 1], processor.lastKnees[i + 1], 0.066F)) {
                                            float offset = (kneeRects[i + 1] + processor.lastKnees[i + 1]) * 0.5f;
                                            kneeRects[i + 1] = offset;
                                            ReshapeLog.debug("---------y--AnkRect---------");
                                        }
                                        flag_use = true;
                                    } else if (distance > 0.3f) {
                                        ReshapeLog.debug("---------max--AnkRect---------");
                                        flag_use = true;
                                        // As for the other groups, each knee coordinate passing
                                        // 0.3 adds an entry keyed knee_start_* or knee_end_* and
                                        // raises total_count.
                                        if (processor.exceedsThreshold(kneeRects[i], processor.lastKnees[i], 0.3f)) {
                                            ReshapeLog.debug("-----x----max--AnkRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "knee_start_x";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "knee_end_x";
                                                total_count++;
                                            }
                                            keyedLists.add(kneeRects[i]);
                                            keyedLists.add(processor.lastKnees[i]);
                                            processor.kneeJumps.add(new KeyedList(flag_type, keyedLists));
                                        }
                                        if (processor.exceedsThreshold(kneeRects[i + 1], processor.lastKnees[i + 1], 0.3f)) {
                                            ReshapeLog.debug("-----y----max--AnkRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "knee_start_y";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "knee_end_y";
                                                total_count++;
                                            }
                                            keyedLists.add(kneeRects[i + 1]);
                                            keyedLists.add(processor.lastKnees[i + 1]);
                                            processor.kneeJumps.add(new KeyedList(flag_type, keyedLists));
                                        }

                                    }
                                }
                                if (flag_use) {
                                    // lastKnees is written only here, in the interpolation pass
                                    // and in the seeding branch. The fallback step has no knee
                                    // checks, so it never reads lastKnees.
                                    if (processor.kneeJumps.size() > 2 || processor.kneeJumps.size() == 0) {
                                        System.arraycopy(kneeRects, 0, processor.lastKnees, 0, kneeRects.length);
                                        knee_start_x = kneeRects[0];
                                        knee_start_y = kneeRects[1];
                                        knee_end_x = kneeRects[2];
                                        knee_end_y = kneeRects[3];
                                    }
                                }

                                for (int i = 0; i < ankRects.length; i = i + 2) {
                                    // Ankle pairs are compared against lastAnkles, and their
                                    // large jumps are collected in ankleJumps.
                                    double distance = processor.compareRects("ank", ankRects[i], ankRects[i + 1], processor.lastAnkles[i], processor.lastAnkles[i + 1]);
                                    // A coordinate replaced by the fallback equals its stored
                                    // value, so it adds nothing to this comparison. For example,
                                    // ank_start_x read as 0 becomes lastAnkles[0], and only the y
                                    // change counts.
                                    if (distance > 0.066f && distance < 0.3f) {
                                        if (processor.exceedsThreshold(ankRects[i], processor.lastAnkles[i], 0.066F)) {
                                            float offset = (ankRects[i] + processor.lastAnkles[i]) * 0.5f;
                                            ankRects[i] = offset;
                                            ReshapeLog.debug("---------x--AnkRect---------");
                                        }
                                        if (processor.exceedsThreshold(ankRects[i + 1], processor.lastAnkles[i + 1], 0.066F)) {
                                            float offset = (ankRects[i + 1] + processor.lastAnkles[i + 1]) * 0.5f;
                                            ankRects[i + 1] = offset;
                                            ReshapeLog.debug("---------y--AnkRect---------");
                                        }
                                        flag_use = true;
                                    } else if (distance > 0.3f) {
                                        ReshapeLog.debug("---------max--AnkRect---------");
                                        flag_use = true;
                                        if (processor.exceedsThreshold(ankRects[i], processor.lastAnkles[i], 0.3f)) {
                                            ReshapeLog.debug("-----x----max--AnkRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "ank_start_x";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "ank_end_x";
                                                total_count++;
                                            }
                                            keyedLists.add(ankRects[i]);
                                            keyedLists.add(processor.lastAnkles[i]);
                                            processor.ankleJumps.add(new KeyedList(flag_type, keyedLists));
                                        }
                                        if (processor.exceedsThreshold(ankRects[i + 1], processor.lastAnkles[i + 1], 0.3f)) {
                                            ReshapeLog.debug("-----y----max--AnkRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "ank_start_y";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "ank_end_y";
                                                total_count++;
                                            }
                                            keyedLists.add(ankRects[i + 1]);
                                            keyedLists.add(processor.lastAnkles[i + 1]);
                                            processor.ankleJumps.add(new KeyedList(flag_type, keyedLists));
                                        }

                                    }
                                }
                                if (flag_use) {
                                    if (processor.ankleJumps.size() > 2 || processor.ankleJumps.size() == 0) {
                                        // With zero or more than two ankle jumps, lastAnkles takes
                                        // the ankRects values. These are the values the fallback
                                        // uses on the next frame.
                                        System.arraycopy(ankRects, 0, processor.lastAnkles, 0, ankRects.length);
                                        ank_start_x = ankRects[0];
                                        ank_start_y = ankRects[1];
                                        ank_end_x = ankRects[2];
                                        ank_end_y = ankRects[3];
                                    }
                                }
                                // Elbows are smoothed after the ankles, so flag_use may already be
                                // set by any earlier group. The elbow commit then depends only on
                                // the elbowJumps size.
                                for (int i = 0; i < elbRects.length; i = i + 2) {
                                    // Elbow pairs are compared against lastElbows, and their
                                    // large jumps are collected in elbowJumps.
                                    double distance = processor.compareRects("elb", elbRects[i], elbRects[i + 1], processor.lastElbows[i], processor.lastElbows[i + 1]);
                                    if (distance > 0.066f && distance <= 0.3f) {
                                        if (processor.exceedsThreshold(elbRects[i], processor.lastElbows[i], 0.066F)) {
                                            float offset = (elbRects[i] + processor.lastElbows[i]) * 0.5f;
                                            elbRects[i] = offset;
                                            ReshapeLog.debug("---------x--ElbRect---------");
                                        }
                                        if (processor.exceedsThreshold(elbRects[i + 1], processor.lastElbows[i + 1], 0.066F)) {
                                            float offset = (elbRects[i + 1] + processor.lastElbows[i + 1]) * 0.5f;
                                            elbRects[i + 1] = offset;
                                            ReshapeLog.debug("---------y--ElbRect---------");
                                        }
                                        flag_use = true;
                                    } else if (distance > 0.3f) {
                                        ReshapeLog.debug("---------max--ElbRect---------");
                                        flag_use = true;
                                        if (processor.exceedsThreshold(elbRects[i], processor.lastElbows[i], 0.3f)) {
                                            ReshapeLog.debug("-----x----max--ElbRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "elb_start_x";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "elb_end_x";
                                                total_count++;
                                            }
                                            keyedLists.add(elbRects[i]);
                                            keyedLists.add(processor.lastElbows[i]);
                                            processor.elbowJumps.add(new KeyedList(flag_type, keyedLists));
                                        }
                                        if (processor.exceedsThreshold(elbRects[i + 1], processor.lastElbows[i + 1], 0.3f)) {
                                            ReshapeLog.debug("-----y----max--ElbRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "elb_start_y";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "elb_end_y";
                                                total_count++;
                                            }
                                            keyedLists.add(elbRects[i + 1]);
                                            keyedLists.add(processor.lastElbows[i + 1]);
                                            processor.elbowJumps.add(new KeyedList(flag_type, keyedLists));
                                        }

                                    }
                                }
                                if (flag_use) {
                                    if (processor.elbowJumps.size() > 2 || processor.elbowJumps.size() == 0) {
                                        // Commits the elbows. Because these values never passed
                                        // through a range check, lastElbows can hold values
                                        // outside 0..1 for the next comparison.
                                        System.arraycopy(elbRects, 0, processor.lastElbows, 0, elbRects.length);
                                        elb_start_x = elbRects[0];
                                        elb_start_y = elbRects[1];
                                        elb_end_x = elbRects[2];
                                        elb_end_y = elbRects[3];
                                    }
                                }
                                // Wrists are the last group. Once this loop ends, total_count
                                // covers the large jumps of all six tracked groups, and that count
                                // decides which of the two landmark writes below is used.
                                for (int i = 0; i < wrRects.length; i = i + 2) {
                                    // Wrist pairs are compared against lastWrists, and their
                                    // large jumps are collected in wristJumps.
                                    double distance = processor.compareRects("wr", wrRects[i], wrRects[i + 1], processor.lastWrists[i], processor.lastWrists[i + 1]);
                                    if (distance > 0.066f && distance <= 0.3f) {
                                        if (processor.exceedsThreshold(wrRects[i], processor.lastWrists[i], 0.066F)) {
                                            float offset = (wrRects[i] + processor.lastWrists[i]) * 0.5f;
                                            wrRects[i] = offset;
                                            ReshapeLog.debug("---------x--WrRect---------");
                                        }
                                        if (processor.exceedsThreshold(wrRects[i + 1], processor.lastWrists[i + 1], 0.066F)) {
                                            float offset = (wrRects[i + 1] + processor.lastWrists[i + 1]) * 0.5f;
                                            wrRects[i + 1] = offset;
                                            ReshapeLog.debug("---------y--WrRect---------");
                                        }
                                        flag_use = true;
                                    } else if (distance > 0.3f) {
                                        ReshapeLog.debug("---------max--WrRect---------");
                                        flag_use = true;
                                        if (processor.exceedsThreshold(wrRects[i], processor.lastWrists[i], 0.3f)) {
                                            ReshapeLog.debug("-----x----max--WrRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "wr_start_x";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "wr_end_x";
                                                total_count++;
                                            }
                                            keyedLists.add(wrRects[i]);
                                            keyedLists.add(processor.lastWrists[i]);
                                            processor.wristJumps.add(new KeyedList(flag_type, keyedLists));
                                        }
                                        if (processor.exceedsThreshold(wrRects[i + 1], processor.lastWrists[i + 1], 0.3f)) {
                                            ReshapeLog.debug("-----y----max--WrRect---------");
                                            keyedLists = new ArrayList();
                                            if (i == 0) {
                                                flag_type = "wr_start_y";
                                                total_count++;
                                            }
                                            if (i == 2) {
                                                flag_type = "wr_end_y";
                                                total_count++;
                                            }
                                            keyedLists.add(wrRects[i + 1]);
                                            keyedLists.add(processor.lastWrists[i + 1]);
                                            processor.wristJumps.add(new KeyedList(flag_type, keyedLists));
                                        }

                                    }
                                }
                                if (flag_use) {
                                    if (processor.wristJumps.size() > 2 || processor.wristJumps.size() == 0) {
                                        // Commits the wrists under the same rule as the other
                                        // groups: flag_use set and zero or more than two wrist
                                        // jumps.
                                        System.arraycopy(wrRects, 0, processor.lastWrists, 0, wrRects.length);
                                        wr_start_x = wrRects[0];
                                        wr_start_y = wrRects[1];
                                        wr_end_x = wrRects[2];
                                        wr_end_y = wrRects[3];
                                    }
                                }
                                // More than two large jumps across all groups selects the stepped
                                // pass. Otherwise the current locals are written directly,
                                // provided flag_use is set.
                                if (total_count > 2) {
                                    // move a single large jump toward the new value in four quarter steps
                                    for (int k = 0; k < 4; k++) {
                                        // Only a group with exactly one recorded jump is stepped.
                                        // Groups with none, or with more than two, were handled at
                                        // their commit. Groups with two keep their unaveraged
                                        // readings and their old history.
                                        if (processor.earJumps.size() > 0 && processor.earJumps.size() < 2) {
                                            for (int m = 0; m < processor.earJumps.size(); m++) {
                                                KeyedList keyedList = (KeyedList) processor.earJumps.get(m);
                                                // The key picks the history slot: l_ear_x is 0,
                                                // l_ear_y is 1, r_ear_x is 2 and r_ear_y is 3,
                                                // matching earRects.
                                                if ("l_ear_x".equals(keyedList.key)) {
                                                    // items.get(0) is the new reading and items.get(1)
                                                    // the previous one. The comparison below moves up
                                                    // when the new reading is larger and down otherwise,
                                                    // so the value always heads toward the new reading.
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        // On the first pass, with k = 0, the value sits one
                                                        // quarter of the way. For an old 0.20 and a new 0.60
                                                        // that gives lastEars[0] = 0.30.
                                                        processor.lastEars[0] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        l_ear_x = processor.lastEars[0];
                                                    } else {
                                                        // When the new reading is not larger, the step is
                                                        // subtracted. If the two values are equal, diff is 0
                                                        // and the value stays at the old reading.
                                                        processor.lastEars[0] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        l_ear_x = processor.lastEars[0];
                                                    }
                                                } else if ("r_ear_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastEars[2] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        r_ear_x = processor.lastEars[2];
                                                    } else {
                                                        processor.lastEars[2] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        r_ear_x = processor.lastEars[2];
                                                    }
                                                } else if ("l_ear_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastEars[1] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        l_ear_y = processor.lastEars[1];
                                                    } else {
                                                        processor.lastEars[1] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        l_ear_y = processor.lastEars[1];
                                                    }
                                                } else if ("r_ear_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastEars[3] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        r_ear_y = processor.lastEars[3];
                                                    } else {
                                                        processor.lastEars[3] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        r_ear_y = processor.lastEars[3];
                                                    }
                                                }
                                            }
                                        }
                                        // Shoulder keys map sho_start_x to slot 0, sho_start_y to
                                        // 1, sho_end_x to 2 and sho_end_y to 3 of lastShoulders.
                                        if (processor.shoulderJumps.size() > 0 && processor.shoulderJumps.size() < 2) {
                                            for (int m = 0; m < processor.shoulderJumps.size(); m++) {
                                                KeyedList keyedList = (KeyedList) processor.shoulderJumps.get(m);
                                                if ("sho_start_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastShoulders[0] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        sho_start_x = processor.lastShoulders[0];
                                                    } else {
                                                        // Downward example: old 0.70 and new 0.30 give diff
                                                        // 0.40 and steps 0.60, 0.50, 0.40, 0.30, so the last
                                                        // pass ends on the new reading.
                                                        processor.lastShoulders[0] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        sho_start_x = processor.lastShoulders[0];
                                                    }
                                                } else if ("sho_end_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastShoulders[2] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        sho_end_x = processor.lastShoulders[2];
                                                    } else {
                                                        processor.lastShoulders[2] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        sho_end_x = processor.lastShoulders[2];
                                                    }
                                                } else if ("sho_start_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastShoulders[1] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        sho_start_y = processor.lastShoulders[1];
                                                    } else {
                                                        processor.lastShoulders[1] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        sho_start_y = processor.lastShoulders[1];
                                                    }
                                                } else if ("sho_end_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastShoulders[3] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        sho_end_y = processor.lastShoulders[3];
                                                    } else {
                                                        processor.lastShoulders[3] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        sho_end_y = processor.lastShoulders[3];
                                                    }
                                                }
                                            }
                                        }
                                        // Hip keys map hip_start_x to 0, hip_start_y to 1,
                                        // hip_end_x to 2 and hip_end_y to 3. A stepped hip
                                        // coordinate thus replaces both the lastHips slot and the
                                        // hip local used in the output.
                                        if (processor.hipJumps.size() > 0 && processor.hipJumps.size() < 2) {
                                            for (int m = 0; m < processor.hipJumps.size(); m++) {
                                                KeyedList keyedList = (KeyedList) processor.hipJumps.get(m);
                                                if ("hip_start_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastHips[0] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        hip_start_x = processor.lastHips[0];
                                                    } else {
                                                        processor.lastHips[0] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        hip_start_x = processor.lastHips[0];
                                                    }
                                                } else if ("hip_end_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastHips[2] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        hip_end_x = processor.lastHips[2];
                                                    } else {
                                                        processor.lastHips[2] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        hip_end_x = processor.lastHips[2];
                                                    }
                                                } else if ("hip_start_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastHips[1] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        hip_start_y = processor.lastHips[1];
                                                    } else {
                                                        processor.lastHips[1] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        hip_start_y = processor.lastHips[1];
                                                    }
                                                } else if ("hip_end_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastHips[3] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        hip_end_y = processor.lastHips[3];
                                                    } else {
                                                        processor.lastHips[3] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        hip_end_y = processor.lastHips[3];
                                                    }
                                                }
                                            }
                                        }
                                        // Knee stepping uses the same rule. A lone knee jump from
                                        // 0.10 to 0.50 passes through 0.20, 0.30 and 0.40 and ends
                                        // at 0.50 in both lastKnees and the knee local.
                                        if (processor.kneeJumps.size() > 0 && processor.kneeJumps.size() < 2) {
                                            for (int m = 0; m < processor.kneeJumps.size(); m++) {
                                                KeyedList keyedList = (KeyedList) processor.kneeJumps.get(m);
                                                if ("knee_start_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastKnees[0] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        knee_start_x = processor.lastKnees[0];
                                                    } else {
                                                        processor.lastKnees[0] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        knee_start_x = processor.lastKnees[0];
                                                    }
                                                } else if ("knee_end_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastKnees[2] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        knee_end_x = processor.lastKnees[2];
                                                    } else {
                                                        processor.lastKnees[2] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        knee_end_x = processor.lastKnees[2];
                                                    }
                                                } else if ("knee_start_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastKnees[1] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        knee_start_y = processor.lastKnees[1];
                                                    } else {
                                                        processor.lastKnees[1] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        knee_start_y = processor.lastKnees[1];
                                                    }
                                                } else if ("knee_end_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastKnees[3] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        knee_end_y = processor.lastKnees[3];
                                                    } else {
                                                        processor.lastKnees[3] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        knee_end_y = processor.lastKnees[3];
                                                    }
                                                }
                                            }
                                        }
                                        // Ankle keys map ank_start_x to 0, ank_start_y to 1,
                                        // ank_end_x to 2 and ank_end_y to 3 of lastAnkles, the
                                        // same layout the fallback reads from.
                                        if (processor.ankleJumps.size() > 0 && processor.ankleJumps.size() < 2) {
                                            for (int m = 0; m < processor.ankleJumps.size(); m++) {
                                                KeyedList keyedList = (KeyedList) processor.ankleJumps.get(m);
                                                if ("ank_start_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastAnkles[0] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        ank_start_x = processor.lastAnkles[0];
                                                    } else {
                                                        processor.lastAnkles[0] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        ank_start_x = processor.lastAnkles[0];
                                                    }
                                                } else if ("ank_end_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastAnkles[2] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        ank_end_x = processor.lastAnkles[2];
                                                    } else {
                                                        processor.lastAnkles[2] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        ank_end_x = processor.lastAnkles[2];
                                                    }
                                                } else if ("ank_start_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastAnkles[1] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        ank_start_y = processor.lastAnkles[1];
                                                    } else {
                                                        processor.lastAnkles[1] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        ank_start_y = processor.lastAnkles[1];
                                                    }
                                                } else if ("ank_end_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastAnkles[3] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        ank_end_y = processor.lastAnkles[3];
                                                    } else {
                                                        processor.lastAnkles[3] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        ank_end_y = processor.lastAnkles[3];
                                                    }
                                                }
                                            }
                                        }
                                        // Elbow keys map elb_start_x to 0, elb_start_y to 1,
                                        // elb_end_x to 2 and elb_end_y to 3 of lastElbows.
                                        if (processor.elbowJumps.size() > 0 && processor.elbowJumps.size() < 2) {
                                            for (int m = 0; m < processor.elbowJumps.size(); m++) {
                                                KeyedList keyedList = (KeyedList) processor.elbowJumps.get(m);
                                                if ("elb_start_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastElbows[0] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        elb_start_x = processor.lastElbows[0];
                                                    } else {
                                                        processor.lastElbows[0] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        elb_start_x = processor.lastElbows[0];
                                                    }
                                                } else if ("elb_end_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastElbows[2] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        elb_end_x = processor.lastElbows[2];
                                                    } else {
                                                        processor.lastElbows[2] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        elb_end_x = processor.lastElbows[2];
                                                    }
                                                } else if ("elb_start_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastElbows[1] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        elb_start_y = processor.lastElbows[1];
                                                    } else {
                                                        processor.lastElbows[1] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        elb_start_y = processor.lastElbows[1];
                                                    }
                                                } else if ("elb_end_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastElbows[3] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        elb_end_y = processor.lastElbows[3];
                                                    } else {
                                                        processor.lastElbows[3] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        elb_end_y = processor.lastElbows[3];
                                                    }
                                                }
                                            }
                                        }
                                        // Wrist keys map wr_start_x to 0, wr_start_y to 1,
                                        // wr_end_x to 2 and wr_end_y to 3 of lastWrists. A wrists
                                        // list with two entries is skipped by the size test.
                                        if (processor.wristJumps.size() > 0 && processor.wristJumps.size() < 2) {
                                            for (int m = 0; m < processor.wristJumps.size(); m++) {
                                                KeyedList keyedList = (KeyedList) processor.wristJumps.get(m);
                                                if ("wr_start_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastWrists[0] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        wr_start_x = processor.lastWrists[0];
                                                    } else {
                                                        processor.lastWrists[0] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        wr_start_x = processor.lastWrists[0];
                                                    }
                                                } else if ("wr_end_x".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastWrists[2] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        wr_end_x = processor.lastWrists[2];
                                                    } else {
                                                        processor.lastWrists[2] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        wr_end_x = processor.lastWrists[2];
                                                    }
                                                } else if ("wr_start_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastWrists[1] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        wr_start_y = processor.lastWrists[1];
                                                    } else {
                                                        processor.lastWrists[1] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        wr_start_y = processor.lastWrists[1];
                                                    }
                                                } else if ("wr_end_y".equals(keyedList.key)) {
                                                    float diff = Math.abs(((Float) keyedList.items.get(0)).floatValue() - ((Float) keyedList.items.get(1)).floatValue());
                                                    if (((Float) keyedList.items.get(0)).floatValue() > ((Float) keyedList.items.get(1)).floatValue()) {
                                                        processor.lastWrists[3] = ((Float) keyedList.items.get(1)).floatValue() + ((0.25f * diff) * ((float) (k + 1)));
                                                        wr_end_y = processor.lastWrists[3];
                                                    } else {
                                                        processor.lastWrists[3] = ((Float) keyedList.items.get(1)).floatValue() - ((0.25f * diff) * ((float) (k + 1)));
                                                        wr_end_y = processor.lastWrists[3];
                                                    }
                                                }
                                            }
                                        }


                                        // landmardPoint fixes the output layout of 30 floats:
                                        // nose; left then right ear; right then left shoulder,
                                        // hip, knee, ankle, elbow and wrist; each point given as x
                                        // then y. It is rebuilt on each pass so it picks up that
                                        // pass's stepped locals.
                                        float[] landmardPoint = {nose_x, nose_y, l_ear_x, l_ear_y, r_ear_x, r_ear_y, sho_start_x, sho_start_y, sho_end_x, sho_end_y, hip_start_x, hip_start_y, hip_end_x, hip_end_y, knee_start_x, knee_start_y, knee_end_x, knee_end_y, ank_start_x, ank_start_y, ank_end_x, ank_end_y, elb_start_x, elb_start_y, elb_end_x, elb_end_y, wr_start_x, wr_start_y, wr_end_x, wr_end_y};
                                        ReshapeLog.debug("weak change point used: " + (System.currentTimeMillis() - start));
                                        // flag_use is always set here, because jumps are only
                                        // recorded in branches that set it. landmarks is therefore
                                        // copied on all four passes and ends holding the values of
                                        // the last pass.
                                        if (flag_use) {
                                            ReshapeLog.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                                            // Copies landmarks.length values from the front of the
                                            // 30-element layout, so the landmark array's length
                                            // decides how many coordinates are written.
                                            System.arraycopy(landmardPoint, 0, landmarks, 0, landmarks.length);
                                        }

                                    }
                                } else {
                                    // With two or fewer large jumps, landmarks takes the current
                                    // locals. Committed groups supply their averaged or accepted
                                    // values; uncommitted ones supply their readings after
                                    // fallback.
                                    float[] landmardPoint = {nose_x, nose_y, l_ear_x, l_ear_y, r_ear_x, r_ear_y, sho_start_x, sho_start_y, sho_end_x, sho_end_y, hip_start_x, hip_start_y, hip_end_x, hip_end_y, knee_start_x, knee_start_y, knee_end_x, knee_end_y, ank_start_x, ank_start_y, ank_end_x, ank_end_y, elb_start_x, elb_start_y, elb_end_x, elb_end_y, wr_start_x, wr_start_y, wr_end_x, wr_end_y};
                                    ReshapeLog.debug("change point used: " + (System.currentTimeMillis() - start));
                                    // If no pair in any group moved more than 0.066, flag_use is
                                    // clear and landmarks keeps the previous frame's coordinates,
                                    // so the output does not change for this frame.
                                    if (flag_use) {
                                        ReshapeLog.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                                        System.arraycopy(landmardPoint, 0, landmarks, 0, landmarks.length);
                                    }
                                }
                            } else {
                                // This is the seeding branch, taken when ready differs from
                                // initialized. The fallback-adjusted readings go into landmarks
                                // with no comparison at all, and every history array is
                                // overwritten with them, so the next frame is compared against
                                // this one.
                                float[] landmardPoint = {nose_x, nose_y, l_ear_x, l_ear_y, r_ear_x, r_ear_y, sho_start_x, sho_start_y, sho_end_x, sho_end_y, hip_start_x, hip_start_y, hip_end_x, hip_end_y, knee_start_x, knee_start_y, knee_end_x, knee_end_y, ank_start_x, ank_start_y, ank_end_x, ank_end_y, elb_start_x, elb_start_y, elb_end_x, elb_end_y, wr_start_x, wr_start_y, wr_end_x, wr_end_y};
                                ReshapeLog.debug("change point used: " + (System.currentTimeMillis() - start));
                                System.arraycopy(landmardPoint, 0, landmarks, 0, landmarks.length);
                                System.arraycopy(nosePoint, 0, processor.lastNose, 0, nosePoint.length);
                                System.arraycopy(earRects, 0, processor.lastEars, 0, earRects.length);
                                System.arraycopy(shoRects, 0, processor.lastShoulders, 0, shoRects.length);
                                System.arraycopy(hipRects, 0, processor.lastHips, 0, hipRects.length);
                                System.arraycopy(kneeRects, 0, processor.lastKnees, 0, kneeRects.length);

                                System.arraycopy(ankRects, 0, processor.lastAnkles, 0, ankRects.length);
                                System.arraycopy(elbRects, 0, processor.lastElbows, 0, elbRects.length);
                                System.arraycopy(wrRects, 0, processor.lastWrists, 0, wrRects.length);
                                // Setting ready to initialized, which is true on this path, sends
                                // the next single-portrait frame into the smoothing branch.
                                FaceBuffers.getInstance().ready = processor.initialized;
                            }

                        } else {
                            // With keyPointMode off, landmarks are zeroed and buffers reset as on
                            // the reset path. debugEnabled, however, stays true because it was set
                            // just before.
                            Arrays.fill(landmarks, 0.0f);
                            processor.resetBuffers();
                            processor.copyLandmarks(bodyInfo);
                        }
                    }
                    ReshapeLog.debug(" hasFabby: " + processor.initialized + " portraitNum: " + portraitNum);
                    // When resultHolder is set, it receives the raw pixel result of every
                    // detection, including null, empty and multi-portrait results, while
                    // FaceBuffers.LOCK is still held.
                    if (processor.resultHolder != null) {
                        processor.resultHolder.onResult(bodyInfo);
                    }
                }
            }
            // The next pass is posted without delay only while started is set. The 40 ms wait for
            // a fresh frame happens at the top of that pass. Once started is cleared, this is the
            // last pass until message 1 is sent again.
            if (processor.started) {
                processor.workHandler.sendEmptyMessage(1);
            }
        }
    }
}
