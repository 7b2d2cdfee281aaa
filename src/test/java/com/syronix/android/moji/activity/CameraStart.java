package com.syronix.android.moji.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronix.android.moji.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start (README): launches the app's launcher through the manifest under Robolectric with the
 * real Application, follows it to the camera screen and does the phone's part that Robolectric
 * lacks: the phone's cameras (a back one at id 0 and the front one at id 1), and the GL thread's
 * calls of the preview's renderer with camera frames arriving. It writes a screenshot of the
 * window to target/camera-start.png and prints what is on screen. It asserts nothing.
 * Run: mvn -q test -Dtest=CameraStart (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraStart {

    @Test
    public void start() throws Exception {
        ActivityController<PhotoCameraActivity> screen = launch();
        File png = new File("target/camera-start.png");
        screenshot(screen.get(), png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        System.out.println("camera " + CameraManager.getInstance().getCameraId() + " open, previewing: "
                + CameraManager.getInstance().isPreviewing());
        View window = screen.get().getWindow().getDecorView();
        print(window, "", window.getWidth(), window.getHeight());
    }

    /** The phone's cameras, the launcher, the screen it opens, and the first frames drawn. */
    static ActivityController<PhotoCameraActivity> launch() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        ActivityController<PhotoCameraActivity> screen = (ActivityController<PhotoCameraActivity>)
                (ActivityController<?>) Robolectric.buildActivity(activityClass(next), next).setup();
        createSurface(screen.get());
        renderFrames(screen.get(), 5);
        return screen;
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * What the GL thread does once the view has its surface: surface created and sized; then the
     * camera thread opens the camera and starts the preview on the new texture.
     */
    static void createSurface(Activity activity) throws Exception {
        final GLSurfaceView view = find(activity.getWindow().getDecorView(), GLSurfaceView.class);
        final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        });
        for (int i = 0; i < 100 && !CameraManager.getInstance().isPreviewing(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Camera frames arriving: for each, the preview bytes go to the camera's preview callback, the
     * texture calls its frame-available listener, and the GL thread draws the frame.
     */
    static void renderFrames(Activity activity, int frames) throws Exception {
        final GLSurfaceView view = find(activity.getWindow().getDecorView(), GLSurfaceView.class);
        final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        Camera.Size size = CameraManager.getInstance().getPreviewSize();
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        for (int i = 0; i < frames && size != null; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            SurfaceTexture texture = ReflectionHelpers.getField(view, "mSurfaceTexture");
            ((SurfaceTexture.OnFrameAvailableListener) view).onFrameAvailable(texture);
            onGlThread(() -> renderer.onDrawFrame(null));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void onGlThread(Runnable work) throws Exception {
        ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));
        glThread.submit(work).get();
        glThread.shutdown();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Each shown view inside the window: class, id, place on screen and its text. */
    private static void print(View view, String indent, int width, int height) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f || at[0] >= width || at[1] >= height
                || at[0] + view.getWidth() <= 0 || at[1] + view.getHeight() <= 0) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" #").append(view.getId());
            }
        }
        line.append(" [").append(at[0]).append(',').append(at[1]).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" (").append(view.getContentDescription()).append(')');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ", width, height);
            }
        }
    }

    /** A finger's tap on the view's centre, as the window gets it. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tapAt(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap at a point of the window, held for 50 ms, and 50 ms after it. */
    static void tapAt(View window, float x, float y) {
        long down = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down,
                    android.os.SystemClock.uptimeMillis(), action, x, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            }
        }
    }

    /**
     * What the GL thread does after the view was paused and resumed (a switch behind the cover):
     * the work queued on it runs (the pause released the surface's objects), then the surface is
     * created again.
     */
    static void resumeSurface(Activity activity) throws Exception {
        GLSurfaceView view = find(activity.getWindow().getDecorView(), GLSurfaceView.class);
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        view.queueEvent(drained::countDown);
        drained.await(5, java.util.concurrent.TimeUnit.SECONDS);
        if (ReflectionHelpers.getField(view, "mSurfaceTexture") == null) {
            createSurface(activity);
        }
    }

    /**
     * What a new process of the app starts from: no screen size cached from an earlier test's
     * display, no settings bound to an earlier test's files.
     */
    static void newProcess() {
        com.syronix.android.moji.image.ScreenUtils.setScreenHeight(-1);
        ReflectionHelpers.setStaticField(com.syronix.android.moji.image.ScreenUtils.class, "screenWidth", -1);
        com.syronix.android.faceswap.support.PrefsManager.release();
    }
}
