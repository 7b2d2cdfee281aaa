package com.syronix.android.moji;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ScreenUtils;

/**
 * The application: holds the process-wide instance that the app's helpers use as their Context,
 * sets the app folders, the engines' model folders, the image pipeline and the camera screen's
 * top-bar setting.
 */
public class AppImpl extends Application {

    private static AppImpl instance;

    public static AppImpl getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so helpers that use getInstance() as their Context find it.
        instance = this;
        // The folders go first. Static paths such as GifFiles' are built from them when their
        // class first loads.
        AppConfig.init(this);
        // Fresco decodes in Java and keeps its buffers on the Java heap, so it needs none of its
        // native libraries.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
        // Hides the top bar on screens too short for it under a 4:3 preview.
        ScreenUtils.updateTopHide(this);
        // The face, body, portrait and gesture engines read their models from the app folders.
        if (!ModelCopier.hasAllModels(this)) {
            // Copies only when a model is missing, so an ordinary start skips this.
            new ModelCopier().copyModels(this);
        }
    }
}
