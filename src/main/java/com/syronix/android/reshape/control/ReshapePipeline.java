/*
 * Runs the GL pass chain for each preview frame through one shared instance. init creates an OES
 * filter, then either a portrait ReshapeFilter (mode 4104) or a BodyReshapeFilter (any other
 * mode), plus an optional logo overlay and a photo filter. renderFrame resizes the active filters,
 * runs the OES pass only when mirrored, binds the caller's framebuffer, runs the reshape pass
 * chosen by mode and draws the logo, returning the last texture id. setRotation, driven by
 * PoseDetector's orientation updates, swaps the texture coordinates used for mirrored frames.
 */
package com.syronix.android.reshape.control;

import android.content.Context;
import android.opengl.GLES20;

import com.syronix.android.reshape.R;
import com.syronix.android.reshape.device.DeviceUtil;
import com.syronix.android.reshape.data.FaceBuffers;
import com.syronix.android.reshape.effect.StrengthFilter;
import com.syronix.android.reshape.util.BufferUtil;
import com.syronix.android.reshape.util.VertexCoords;
import com.syronix.render.gl.TextureProgram;
import com.syronix.render.TextureRenderer;

import java.nio.FloatBuffer;

public class ReshapePipeline {
    /**
     * Static and only ever cleared, so once a device hides the logo it stays hidden even across
     * release and init.
     */
    private static boolean showLogo = true;

    private BaseGlFilter oesFilter;
    /**
     * Only one of portraitFilter and bodyFilter is created per init, chosen by the mode at that
     * time.
     */
    private BaseGlFilter portraitFilter;
    private BaseGlFilter bodyFilter;
    private PhotoReshapeFilter photoFilter;

    private int logoTextureId;
    private TextureRenderer logoOverlay;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    /**
     * Texture coordinates for mirrored frames; starts as defaultTexCoords, the same set
     * setRotation picks for orientation 3.
     */
    private FloatBuffer flippedTextureBuffer;

    /**
     * Mirror flag from the last renderFrame; setRotation does nothing while it is false.
     */
    private boolean mirrored;

    private int previewWidth;
    private int previewHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Volatile, so a setMode from any thread is seen by the next read in init, updateSize or
     * renderFrame. If the mode changes after init, the filter for the new mode may still be null,
     * and renderFrame then skips the reshape pass.
     */
    private volatile int mode;

    {
        vertexBuffer = BufferUtil.createFloatBuffer(VertexCoords.vertexCoords);
        textureBuffer = BufferUtil.createFloatBuffer(VertexCoords.textureCoords);
        flippedTextureBuffer = BufferUtil.createFloatBuffer(VertexCoords.defaultTexCoords);
    }

    public static ReshapePipeline getInstance() {
        return ReshapePipelineHolder.instance;
    }

    ReshapePipeline() {
    }

    /**
     * Needs a current GL context, since the filters' onInit looks up uniforms. Filters are built
     * only when null, but onInit runs on every call.
     */
    public void init(Context context) {
        if (DeviceUtil.shouldHideLogo(context)) {
            showLogo = false;
        }

        if (oesFilter == null) {
            oesFilter = new OesTextureFilter(context);
        }
        oesFilter.onInit();

        if (4104 == mode) {
            if (portraitFilter == null) {
                portraitFilter = new ReshapeFilter(context, ReshapeFilter.createVertexShader(), ReshapeFilter.createDefaultFragmentShader());
            }
            portraitFilter.onInit();
        } else {
            if (bodyFilter == null) {
                bodyFilter = new BodyReshapeFilter(context, BodyReshapeFilter.getVertexShader(), BodyReshapeFilter.getFragmentShader());
            }
            bodyFilter.onInit();
        }

        if (showLogo) {
            if (logoOverlay == null) {
                logoOverlay = new TextureRenderer();
                logoOverlay.setProgram(new TextureProgram());
                logoTextureId = logoOverlay.loadTexture(context, R.drawable.logo_cam_aiwork);
            }
        }

        if (photoFilter == null) {
            photoFilter = new PhotoReshapeFilter(context);
        }
    }

    /**
     * Sends the preview size to onSizeChanged and the surface size to the surface and viewport
     * setters. This applies to the OES filter and to the reshape filter for the current mode;
     * mirror picks setMirroredSurface over setSurface.
     */
    public void updateSize(boolean mirror, int previewWidth, int previewHeight, int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        if (oesFilter != null) {
            oesFilter.onSizeChanged(this.previewWidth, this.previewHeight);
            if (mirror) {
                oesFilter.setMirroredSurface(this.surfaceWidth, this.surfaceHeight);
            } else {
                oesFilter.setSurface(this.surfaceWidth, this.surfaceHeight);
            }
            oesFilter.updateViewport(this.surfaceWidth, this.surfaceHeight);
        }

        if (4104 == mode) {
            if (portraitFilter != null) {
                portraitFilter.onSizeChanged(this.previewWidth, this.previewHeight);
                if (mirror) {
                    portraitFilter.setMirroredSurface(this.surfaceWidth, this.surfaceHeight);
                } else {
                    portraitFilter.setSurface(this.surfaceWidth, this.surfaceHeight);
                }
                portraitFilter.updateViewport(this.surfaceWidth, this.surfaceHeight);
            }
        } else {
            if (bodyFilter != null) {
                bodyFilter.onSizeChanged(this.previewWidth, this.previewHeight);
                if (mirror) {
                    bodyFilter.setMirroredSurface(this.surfaceWidth, this.surfaceHeight);
                } else {
                    bodyFilter.setSurface(this.surfaceWidth, this.surfaceHeight);
                }
                bodyFilter.updateViewport(this.surfaceWidth, this.surfaceHeight);
            }
        }
    }

    /**
     * Strength reaches only a portrait filter that implements StrengthFilter. The counter is
     * stored in FaceBuffers only for a nonzero strength, so setStrength(2, 0f) leaves it
     * unchanged.
     */
    public void setStrength(int counter, float strength) {
        if (portraitFilter != null && portraitFilter instanceof StrengthFilter) {
            ((StrengthFilter) portraitFilter).setStrength(counter, strength);
        }

        if (strength != 0) {
            FaceBuffers.getInstance().counter = counter;
        }
    }

    /**
     * Without mirror the OES pass is skipped, and the raw oesTextureId goes straight to the
     * reshape filter with the unflipped coordinates. With mirror the OES output is fed in with
     * flippedTextureBuffer instead, and only then is the transform matrix handed over.
     */
    public int renderFrame(int oesTextureId, float[] transformMatrix, boolean mirror, int previewWidth, int previewHeight, int surfaceWidth, int surfaceHeight, int frameBuffer) {
        int texture = oesTextureId;
        this.mirrored = mirror;
        // Runs every frame, so size or mirror changes take effect on the frame they arrive with.
        updateSize(mirror, previewWidth, previewHeight, surfaceWidth, surfaceHeight);
        if ((mirror) && (oesFilter != null)) {
            if (oesFilter instanceof OesTextureFilter) {
                ((OesTextureFilter) oesFilter).setTransformMatrix(transformMatrix);
            }
            texture = oesFilter.renderTexture(texture, true, vertexBuffer, flippedTextureBuffer);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        if (4104 == mode) {
            if (portraitFilter != null) {
                if (mirror) {
                    texture = portraitFilter.renderTexture(texture, false, vertexBuffer, flippedTextureBuffer);
                } else {
                    texture = portraitFilter.renderTexture(texture, false, vertexBuffer, textureBuffer);
                }
            }
        } else {
            if (bodyFilter != null) {
                if (mirror) {
                    texture = bodyFilter.renderTexture(texture, false, vertexBuffer, flippedTextureBuffer);
                } else {
                    texture = bodyFilter.renderTexture(texture, false, vertexBuffer, textureBuffer);
                }
            }
        }

        if (showLogo) {
            if (logoOverlay != null) {
                logoOverlay.draw(logoTextureId);
            }
        }
        // The id from the last pass that ran, or the input id when no pass ran.
        return texture;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    // Picks the mirrored texture coordinates for the face orientation code (0..3)
    public void setRotation(int orientation) {
        // Each call allocates a new buffer; codes other than 0..3 keep the current one.
        if (mirrored) {
            if (orientation == 3) {
                flippedTextureBuffer = BufferUtil.createFloatBuffer(VertexCoords.defaultTexCoords);
            } else if (orientation == 2) {
                flippedTextureBuffer = BufferUtil.createFloatBuffer(VertexCoords.rotated90TexCoords);
            } else if (orientation == 1) {
                flippedTextureBuffer = BufferUtil.createFloatBuffer(VertexCoords.rotated180TexCoords);
            } else if (orientation == 0) {
                flippedTextureBuffer = BufferUtil.createFloatBuffer(VertexCoords.rotated270TexCoords);
            }
        }
    }

    /**
     * Nulls every reference, so the next init builds new filters; the logo texture is deleted only
     * while showLogo is true.
     */
    public void release() {
        if (oesFilter != null) {
            oesFilter.onDestroy();
        }
        oesFilter = null;

        if (portraitFilter != null) {
            portraitFilter.onDestroy();
        }
        portraitFilter = null;

        if (bodyFilter != null) {
            bodyFilter.onDestroy();
        }
        bodyFilter = null;

        if (showLogo) {
            if (logoOverlay != null) {
                logoOverlay.deleteTexture(logoTextureId);
            }
        }
        logoOverlay = null;

        if (photoFilter != null) {
            photoFilter.onDestroy();
        }
        photoFilter = null;
    }
}
