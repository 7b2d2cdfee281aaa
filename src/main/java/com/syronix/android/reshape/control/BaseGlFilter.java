package com.syronix.android.reshape.control;

import android.content.Context;
import android.opengl.GLES20;

import com.syronix.android.moji.camera.GlHelper;
import com.syronix.android.moji.image.TextureLoader;

import java.nio.FloatBuffer;

/**
 * One GL pass: a program made of the given shaders (attributes aPosition and aTextureCoord,
 * sampler inputTexture) draws an input texture either into the filter's own framebuffer or into
 * the one currently bound. Subclasses add their uniforms in the hooks. Runs on the GL thread.
 */
public class BaseGlFilter {
    protected Context context;
    private final String vertexShader;
    private final String fragmentShader;

    /** -1 until onInit has built the program. */
    protected int programId = -1;
    private int positionLocation = -1;
    private int textureCoordLocation = -1;
    private int inputTextureLocation = -1;

    protected int inputWidth;
    protected int inputHeight;
    protected int outputWidth;
    protected int outputHeight;
    private int viewportWidth;
    private int viewportHeight;

    private int frameBuffer = -1;
    private int frameTexture = -1;
    private int frameWidth;
    private int frameHeight;

    public BaseGlFilter(Context context, String vertexShader, String fragmentShader) {
        this.context = context;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void onInit() {
        int program = TextureLoader.createProgram(vertexShader, fragmentShader);
        // A program id of 0 or below counts as a failed build; programId then stays -1 and no
        // locations are looked up.
        programId = program > 0 ? program : -1;
        if (programId != -1) {
            positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
            textureCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");
            inputTextureLocation = GLES20.glGetUniformLocation(programId, "inputTexture");
        }
    }

    /** Size of the input texture, and of the filter's own framebuffer. */
    public void onSizeChanged(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /** The output surface; mirroring is carried by the texture coordinates handed to renderTexture. */
    public void setSurface(int width, int height) {
        onOutputSizeChanged(width, height);
    }

    public void setMirroredSurface(int width, int height) {
        onOutputSizeChanged(width, height);
    }

    /** Viewport used when drawing into the caller's framebuffer. */
    public void updateViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /** Called after the program is in use, before the attributes are set. */
    public void onDrawFrameBegin() {
    }

    /** Called right before the draw call. */
    public void onDraw() {
    }

    /**
     * Draws texture with the given quad. With toOwnFbo the result goes to the filter's own
     * framebuffer and its texture is returned; otherwise it goes to the bound framebuffer and
     * texture is returned.
     */
    public int renderTexture(int texture, boolean toOwnFbo, FloatBuffer vertices, FloatBuffer texCoords) {
        // Without a program nothing is drawn, and the next pass gets the input texture unchanged.
        if (programId == -1) {
            return texture;
        }
        if (toOwnFbo) {
            // The own framebuffer takes the input size, so onSizeChanged must come first; a later
            // size change reallocates it on the next draw.
            ensureFrameBuffer();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
        } else {
            // Both stay zero until updateViewport is called.
            GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        }
        GLES20.glUseProgram(programId);
        // The program is already in use here, so a subclass's glUniform calls in this hook reach
        // it.
        onDrawFrameBegin();
        // GL reads a client-side buffer from its current position, so both buffers are rewound
        // before use.
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), texture);
        // The sampler and the bound texture must share unit 0.
        GLES20.glUniform1i(inputTextureLocation, 0);
        onDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        // Texture and program are unbound, so the next pass starts with neither bound.
        GLES20.glBindTexture(getTextureTarget(), 0);
        GLES20.glUseProgram(0);
        if (toOwnFbo) {
            // This rebinds the default framebuffer 0, not whatever the caller had bound before.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return frameTexture;
        }
        return texture;
    }

    private void ensureFrameBuffer() {
        // The framebuffer is reused while the input size is unchanged.
        if (frameBuffer != -1 && frameWidth == inputWidth && frameHeight == inputHeight) {
            return;
        }
        deleteFrameBuffer();
        frameWidth = inputWidth;
        frameHeight = inputHeight;
        frameTexture = GlHelper.createTexture(GLES20.GL_TEXTURE_2D);
        GlHelper.allocateTexture(frameTexture, GLES20.GL_TEXTURE_2D, frameWidth, frameHeight);
        frameBuffer = GlHelper.createFramebuffer(frameTexture);
    }

    private void deleteFrameBuffer() {
        if (frameBuffer != -1) {
            GlHelper.deleteFramebuffers(new int[]{frameBuffer});
            GlHelper.deleteTextures(new int[]{frameTexture});
        }
        // Both are reset even when nothing was allocated, so a later ensureFrameBuffer builds
        // afresh.
        frameBuffer = -1;
        frameTexture = -1;
    }

    /**
     * Call on the GL thread with the context current; a second call deletes nothing more.
     */
    public void onDestroy() {
        deleteFrameBuffer();
        if (programId != -1) {
            GLES20.glDeleteProgram(programId);
        }
        programId = -1;
    }
}
