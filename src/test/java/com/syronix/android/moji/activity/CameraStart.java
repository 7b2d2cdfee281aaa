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
import com.syronix.android.moji.image.AppConfig;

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
        // -Dmode names an EditMode constant; valueOf throws on any other name.
        String mode = System.getProperty("mode");
        ActivityController<? extends Activity> screen = mode == null ? launch()
                : launchModule(new Intent().putExtra("type", AppConfig.EditMode.valueOf(mode)));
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
        // A new app process on this screen: the display size the app caches per process is read again.
        ReflectionHelpers.setStaticField(com.syronix.android.moji.image.ScreenUtils.class, "screenWidth", -1);
        ReflectionHelpers.setStaticField(com.syronix.android.moji.image.ScreenUtils.class, "screenHeight", -1);
        // The cameras are registered before the launcher runs: the back one is id 0 at 90 degrees,
        // the front one id 1 at 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // The user allows what the launcher asks for.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        // This is null when the launcher asked for no permission; otherwise every permission it
        // asked for is granted.
        if (asked != null) {
            shadowOf((android.app.Application) app).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, which is PERMISSION_GRANTED for each permission.
            launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The double cast turns the controller of an unknown activity class into the camera
        // screen's type.
        @SuppressWarnings("unchecked")
        ActivityController<PhotoCameraActivity> screen = (ActivityController<PhotoCameraActivity>)
                (ActivityController<?>) Robolectric.buildActivity(activityClass(next), next).setup();
        // The surface comes before the frames, since the preview starts on its texture.
        createSurface(screen.get());
        renderFrames(screen.get(), 5);
        return screen;
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent must name its component; an implicit intent throws NullPointerException here.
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
            // The renderer gets null for the GL objects, so it must not use them.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        });
        // Waits up to 100 × 20 ms = 2 s of real time for the camera thread, and returns even if
        // the preview never starts.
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
        // With no preview size, no frames are sent.
        for (int i = 0; i < frames && size != null; i++) {
            // One YUV 4:2:0 frame: at 640 x 480 it takes 640 × 480 × 3 / 2 = 460800 bytes.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            SurfaceTexture texture = ReflectionHelpers.getField(view, "mSurfaceTexture");
            ((SurfaceTexture.OnFrameAvailableListener) view).onFrameAvailable(texture);
            onGlThread(() -> renderer.onDrawFrame(null));
        }
        // Runs what the frames posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void onGlThread(Runnable work) throws Exception {
        // Each call makes a new thread named GLThread. get() blocks until the work ends and
        // rethrows any failure wrapped in ExecutionException.
        ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));
        glThread.submit(work).get();
        glThread.shutdown();
    }

    /**
     * Searches depth first in child order, checking the view itself first; returns null if nothing
     * matches.
     */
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
        // The window must be laid out, since createBitmap throws on a zero width or height.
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
        // A hidden, fully transparent or off-screen view is skipped together with all its
        // children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f || at[0] >= width || at[1] >= height
                || at[0] + view.getWidth() <= 0 || at[1] + view.getHeight() <= 0) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry throw here, and the number is printed instead.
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

    /** Lets animations and page scrolls run, the window drawn as the phone draws it. */
    static void settle(Activity activity) throws InterruptedException {
        View window = activity.getWindow().getDecorView();
        // 50 rounds of 5 ms sleep and 20 ms looper time, 1 s in all; each round draws the window
        // so that draw-time work runs too.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            window.draw(canvas);
        }
    }

    /** The shown view with that id (the three effect panels share their layout's ids). */
    static View shown(View view, int id) {
        // A view that is not shown ends the search below it, so hidden panels' views with the same
        // id are passed over.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The user's photo on the phone, picked in the face gallery that a panel's "My photo" cell
     * opened for request 111; a result goes back to the camera screen.
     */
    static Activity pickOwnPhoto(PhotoCameraActivity camera) throws Exception {
        // The camera directory must already exist for the write to work.
        File photo = new File(com.syronix.android.moji.image.AppConfig.cameraDir, "own.jpg");
        Bitmap image = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF2080C0);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        com.syronix.android.moji.pics.TestMediaProvider.install();
        com.syronix.android.moji.pics.TestMediaProvider.add(camera, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.getPath(), 60, 80, 0, 1000);
        // The "My photo" cell must have started the gallery for a result; otherwise this is null.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        Activity gallery = Robolectric.buildActivity(FaceGalleryActivity.class, pick.intent).setup().get();
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) ((ViewGroup) gallery.findViewById(com.syronix.android.moji.R.id.gallery_content)).getChildAt(0);
        // Waits up to 300 rounds for the gallery to load its items.
        for (int i = 0; i < 300 && grid.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(gallery);
        // The result reaches the camera screen only when the pick finished the gallery.
        if (gallery.isFinishing()) {
            shadowOf(camera).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        }
        return gallery;
    }

    /** The camera finishes the focus pass the screen asked for and calls its autofocus callback. */
    static void focusDone() throws InterruptedException {
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        // The shadow sets this field when autofocus is asked for; this waits up to 2 s for it.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(shadowOf(camera), "autoFocusCallback") == null; i++) {
            Thread.sleep(20);
        }
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
    }

    /** As in a new process: the app's settings and camera singletons start afresh (launch resets the screen size). */
    static void freshProcess() {
        // Clears the settings singleton and the camera manager, so the next use builds new ones.
        com.syronix.android.faceswap.support.PrefsManager.release();
        ReflectionHelpers.setStaticField(CameraManager.class, "INSTANCE", null);
    }

    /** A finger on the window at (x, y) for holdMs, then lifted, as the touch screen reports it. */
    static void touch(Activity activity, float x, float y, long holdMs) {
        View window = activity.getWindow().getDecorView();
        // Down and up share one down time, and the up is stamped holdMs later.
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + holdMs, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** A finger on the middle of the shown view for holdMs. */
    static void press(View view, long holdMs) {
        int[] at = new int[2];
        // Uses window coordinates, since touch dispatches to the window's decor view.
        view.getLocationInWindow(at);
        touch((Activity) view.getContext(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, holdMs);
    }

    /** A fresh process started to the camera screen, with the phone's media store and its first focus done. */
    static ActivityController<PhotoCameraActivity> launchFresh() throws Exception {
        // The reset comes before the media store and the launch, so both start on new singletons.
        freshProcess();
        com.syronix.android.moji.pics.TestMediaProvider.install();
        ActivityController<PhotoCameraActivity> screen = launch();
        focusDone();
        return screen;
    }

    /** The screen is left and closed; the process's singletons don't outlive the test. */
    static void leave(ActivityController<PhotoCameraActivity> screen) {
        screen.pause().stop().destroy();
        // The reset comes after destroy, so nothing the screen left behind carries into the next
        // test.
        freshProcess();
    }

    /**
     * The module camera (-Dmode=FACESWAP, AIVIDEO or ANIMATION_FACE on the start command) as the
     * phone starts it on an intent with "type" and the mode's extras, with its first frames drawn.
     */
    static ActivityController<CameraActivity> launchModule(Intent intent) throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The class is set on the caller's intent, replacing any target it named.
        intent.setClass(RuntimeEnvironment.getApplication(), CameraActivity.class);
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        createSurface(screen.get());
        renderFrames(screen.get(), 5);
        return screen;
    }

    /** A finger's tap on the view's centre, as the window gets it. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tapAt(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap at a point of the window, held for 50 ms, and 50 ms after it. */
    static void tapAt(View window, float x, float y) {
        // Both events share one down time, and each is followed by five 10 ms looper steps, 50 ms
        // in all.
        long down = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down,
                    android.os.SystemClock.uptimeMillis(), action, x, y, 0);
            window.dispatchTouchEvent(event);
            // The event is recycled once dispatched and not touched after.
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
        // The latch opens when the GL thread reaches this event, so all work queued earlier has
        // run; the outcome of the 5 s wait is not checked.
        view.queueEvent(drained::countDown);
        drained.await(5, java.util.concurrent.TimeUnit.SECONDS);
        // A null texture means the pause released it, and only then is the surface created again.
        if (ReflectionHelpers.getField(view, "mSurfaceTexture") == null) {
            createSurface(activity);
        }
    }
}
