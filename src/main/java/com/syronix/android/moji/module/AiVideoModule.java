/*
 * Controls the AI video capture screen in two roles, chosen by the isVideo extra: a photo step
 * that captures a face picture and a video step that records a clip. The photo step either returns
 * its face path to the caller or relaunches the camera screen with isVideo and that path. The
 * video step keeps that path in a static field and later passes both paths to the swap screen.
 * With the setResult extra, results go back through the listener or startActivityForResult instead
 * of starting new screens. Face detection results become size hints, sent to the listener or,
 * while recording, to CaptureManager.
 */
package com.syronix.android.moji.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.Toast;

import com.syronix.android.aivideo.CaptureManager;
import com.syronix.android.aivideo.R;
import com.syronix.android.aivideo.VideoTabManager;
import com.syronix.android.moji.activity.sub.AiVideoGalleryActivity;
import com.syronix.android.moji.activity.sub.VideoGalleryActivity;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.image.ActivityResolver;
import com.syronix.android.moji.image.AppConfig.EditMode;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.stat.CameraStat;
import com.syronix.android.util.FaceInfo;

public class AiVideoModule extends BaseModule {
    private boolean isVideo;
    private boolean returnResult;
    private boolean recording;
    private String videoPath;
    /**
     * Static, so it is shared by every instance of this class and a path set by one module is seen
     * by the next; writes go through the synchronized setter.
     */
    private static String sharedPeoplePath;
    /**
     * The last hint sent: -1 none yet, 0 cleared, 1 move-far, 2 move-near, 3 no face. A hint is
     * sent only when this value changes.
     */
    private int lastHint = -1;
    /**
     * Consecutive frames with no face; reset when exactly one face is seen or when the no-face
     * hint fires.
     */
    private int noFaceCount;

    AiVideoModule(CaptureCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Intent params) {
        // Absent extras keep the field defaults, so without isVideo the module runs the photo
        // step.
        if (params.hasExtra("isVideo")) {
            isVideo = params.getBooleanExtra("isVideo", false);
        }
        if (params.hasExtra("setResult")) {
            returnResult = params.getBooleanExtra("setResult", false);
        }
        // Each step keeps only the path it needs: the photo step the video path, the video step
        // the face path.
        if (!isVideo) {
            if (params.hasExtra("videoPath")) {
                videoPath = params.getStringExtra("videoPath");
            }
        }
        if (isVideo) {
            if (params.hasExtra("peoplePath")) {
                setSharedPeoplePath(params.getStringExtra("peoplePath"));
            }
        }
        listener.onRecordingStateChanged(isVideo);
        if (isVideo) {
            CameraManager.getInstance().setCameraId(0);
            // Unless a result is to be returned, the video tab data is refreshed on the thread
            // pool, with the listener cast to Context at run time.
            if (!returnResult) {
                ThreadPoolHelper.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        VideoTabManager.getInstance().refresh((Context) listener, true);
                    }
                });
            }
        }
    }

    private static synchronized void setSharedPeoplePath(String peoplePath) {
        sharedPeoplePath = peoplePath;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: only a video step that returns no result refreshed these managers, so
        // only it releases them.
        if (isVideo) {
            if (!returnResult) {
                CaptureManager.getInstance().release();
                VideoTabManager.getInstance().release();
            }
        }
    }

    @Override
    public EditMode getModuleType() {
        return EditMode.AIVIDEO;
    }

    @Override
    public void onShutterClick() {
        if (isVideo) {
            // A second tap stops recording. lastHint is reset so that the next face check sends
            // its hint again after the record-another status.
            if (recording) {
                recording = false;
                listener.prepareVideo();
                CaptureManager.getInstance().sendStatus(R.string.tip_record_another_video);
                lastHint = -1;
            } else {
                recording = true;
                listener.startVideoRecording();
            }
        } else {
            listener.startTakePictures();
        }
    }

    @Override
    public void videoError() {
        if (isVideo) {
            // Clearing the flag makes the next shutter tap start a new recording instead of
            // stopping one.
            recording = false;
        }
    }

    @Override
    public void onCaptureEnd(Context activity, int faceCount) {
        // A count below 1 aborts with a toast and reports picture taking as stopped; only a
        // detected face lets the capture complete and logs the stats event.
        if (faceCount < 1) {
            listener.onTakePictureStateChanged(false);
            Toast.makeText(activity, activity.getString(com.syronix.android.common.R.string.mode_faceu_hint), Toast.LENGTH_SHORT).show();
        } else {
            listener.onCaptureCompleted();
            CameraStat.onEvent("deepfake_shooting_face");
        }
    }

    @Override
    public void onNextStep(Context activity, Bitmap result, String peoplePath) {
        // In the video step the peoplePath argument goes out as videoPath, and the face path comes
        // from the static field.
        if (isVideo) {
            CaptureManager.getInstance().setSource(CaptureManager.Source.PREVIEW);
            Intent intent = new Intent(activity, ActivityResolver.resolve("com.syronix.android.moji.activity.SimpleVideoSwapActivity"));
            intent.putExtra("videoPath", peoplePath);
            intent.putExtra("ratio", 4 / 3f);
            intent.putExtra("peoplePath", sharedPeoplePath);
            // With setResult, the intent is handed back to the caller instead of being started.
            if (returnResult) {
                listener.finishWithResult(Activity.RESULT_OK, intent);
            } else {
                activity.startActivity(intent);
            }
        } else {
            CaptureManager.getInstance().setBitmap(result);
            CaptureManager.getInstance().setMode(CaptureManager.Mode.PREVIEW);
            if (returnResult) {
                // The face path is kept in the static field as well as put in the result.
                setSharedPeoplePath(peoplePath);
                Intent data = new Intent(activity, ActivityResolver.resolve("com.syronix.android.moji.activity.SimpleVideoSwapActivity"));
                data.putExtra("videoPath", videoPath);
                data.putExtra("ratio", 4 / 3f);
                data.putExtra("peoplePath", peoplePath);
                listener.finishWithResult(Activity.RESULT_OK, data);
            } else {
                // Without setResult, the camera screen is started in a new task carrying isVideo
                // and peoplePath, the extras this module's onCreate reads for the video step, plus
                // the rectangle from buildFaceRect.
                Intent intent = new Intent(activity, ActivityResolver.resolve("com.syronix.android.moji.activity.CameraActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", EditMode.AIVIDEO);
                intent.putExtra("isVideo", true);
                intent.putExtra("peoplePath", peoplePath);
                intent.putExtra("faceRect", buildFaceRect(activity));
                // A null bitmap adds lastUsedPic. Otherwise the switch runs with no transition
                // animation, which needs the context to be an Activity.
                if (result == null) {
                    intent.putExtra("lastUsedPic", true);
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(intent);
                    ((Activity) activity).overridePendingTransition(0, 0);
                }
            }
        }
    }

    @Override
    public void gotoGallery(Activity from) {
        Intent intent = new Intent();
        intent.putExtra("type", EditMode.AIVIDEO);
        if (isVideo) {
            intent.setClass(from, VideoGalleryActivity.class);
            intent.putExtra("setResult", returnResult);
            intent.putExtra("peoplePath", sharedPeoplePath);
            if (returnResult) {
                // Request code 2. In the photo step, setResult below reads peoplePath from an OK
                // reply.
                from.startActivityForResult(intent, 2);
            } else {
                from.startActivity(intent);
            }
        } else {
            intent.setClass(from, AiVideoGalleryActivity.class);
            intent.putExtra("setResult", returnResult);
            intent.putExtra("videoPath", videoPath);
            if (returnResult) {
                from.startActivityForResult(intent, 2);
            } else {
                from.startActivity(intent);
            }
        }
    }

    @Override
    public void setFaceInfos(FaceInfo[] faces, int screenWidth, int screenHeight) {

        if (faces != null && faces.length == 1) {
            noFaceCount = 0;
            FaceInfo item = faces[0];
            Rect rect = item.getFaceRect();
            // Face width as a share of screen width. On a 1080-px screen, a 648-px face gives 0.6
            // (move-far), 200 px gives 0.19 (move-near), and 400 px gives 0.37 (hint cleared).
            float ratio = 1.0f * rect.width() / screenWidth;
            if (ratio > 0.55f) {
                if (lastHint != 1) {
                    // While video is recording, every hint goes to CaptureManager.sendStatus
                    // instead of the listener.
                    if (isVideo && recording) {
                        CaptureManager.getInstance().sendStatus(R.string.tip_move_far);
                    } else {
                        listener.showFaceHint(R.string.tip_move_far);
                    }
                    lastHint = 1;
                }
            } else if (ratio < 0.25f) {
                if (lastHint != 2) {
                    if (isVideo && recording) {
                        CaptureManager.getInstance().sendStatus(R.string.tip_move_near);
                    } else {
                        listener.showFaceHint(R.string.tip_move_near);
                    }
                    lastHint = 2;
                }
            } else {
                if (lastHint != 0) {
                    if (isVideo && recording) {
                        CaptureManager.getInstance().sendStatus(0);
                    } else {
                        listener.showFaceHint(0);
                    }
                    lastHint = 0;
                }
            }
            return;
        } else if (faces == null || faces.length == 0) {
            // 连续多帧无人脸后才提示
            if (lastHint != 3) {
                // The hint fires on the 21st consecutive empty frame: the first 20 raise the
                // counter from 0 to 20, and the next one shows the hint. Counting pauses while
                // lastHint is 3.
                if (noFaceCount >= 20) {
                    noFaceCount = 0;
                    if (isVideo && recording) {
                        CaptureManager.getInstance().sendStatus(R.string.no_faceu_hint);
                    } else {
                        listener.showFaceHint(R.string.no_faceu_hint);
                    }
                    lastHint = 3;
                } else {
                    noFaceCount++;
                }
            }
            return;
        }

        // Two or more faces clear any hint and leave noFaceCount as it was.
        if (lastHint != 0) {
            if (isVideo && recording) {
                CaptureManager.getInstance().sendStatus(0);
            } else {
                listener.showFaceHint(0);
            }
            lastHint = 0;
        }
    }

    // 按屏幕宽度计算预览中人脸所在区域
    private Rect buildFaceRect(Context context) {
        // Uses only the screen width and the hidden top height. For a width of 1080 the rectangle
        // spans x from about 120 to 960 and is about 1120 px tall, starting at the hidden top
        // height.
        int fullW = ScreenUtils.getScreenWidth(context);
        Rect rect = new Rect();
        rect.left = (int) (fullW * 0.22222221f / 2f);
        rect.top = ScreenUtils.getTopHideHeight(context);
        rect.right = (int) (fullW * 1.7777778f / 2f);
        rect.bottom = rect.top + (int) (fullW * 4f / 3f * 0.7777778f);
        return rect;
    }

    @Override
    public void setResult(int resultCode, Intent data) {
        // Only an OK reply in the photo step with setResult updates the face path; data must then
        // be non-null.
        if (!isVideo) {
            if (returnResult) {
                if (resultCode == Activity.RESULT_OK) {
                    setSharedPeoplePath(data.getStringExtra("peoplePath"));
                }
            }
        }
    }
}
