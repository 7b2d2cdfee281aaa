/*
 * Looks up the particle shader's uniform and attribute locations once, after the base constructor
 * has built the program. It exposes them to ParticleBatch.bindAttributes. setUniforms writes into
 * whichever program is current, so useProgram must come first, as ParticleEffect.draw does.
 */
package com.syronix.android.moji.faceu.particle;

import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniformMatrix4fv;

public class ParticleProgram extends ShaderProgram {

    // Uniform locations
    private final int uMatrixLocation;
    private final int uTimeLocation;
    private final int uTextureLocation;

    // Attribute locations
    private final int  aPositionLocation;
    private final int aColorLocation;
    private final int aDirectionLocation;
    private final int aStartTimeLocation;
    private final int aPointSizeLocation;
    private final int aStartAngleLocation;
    private final int aAngleIncLocation;

    /**
     * Names must match the shader source; GL returns -1 for a name that is absent or inactive.
     */
    public  ParticleProgram() {

        uMatrixLocation = glGetUniformLocation(programId, "u_Matrix");
        uTimeLocation = glGetUniformLocation(programId, "u_Time");
        uTextureLocation = glGetUniformLocation(programId, "u_TextureUnit");

        aPositionLocation = glGetAttribLocation(programId, "a_Position");
        aColorLocation = glGetAttribLocation(programId, "a_Color");
        aDirectionLocation = glGetAttribLocation(programId, "a_DirectionVector");
        aStartTimeLocation = glGetAttribLocation(programId, "a_ParticleStartTime");
        aPointSizeLocation = glGetAttribLocation(programId, "a_PointSize");
        aStartAngleLocation = glGetAttribLocation(programId, "a_StartAngle");
        aAngleIncLocation = glGetAttribLocation(programId, "a_AngleInc");
    }

    // set our uniform values
    public void setUniforms(float[] matrix, float elapsedTime,int textureId) {
        // Column-major and not transposed, matching the matrix ParticleEffect builds.
        glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        // The vertex shader subtracts each particle's start time from this to get its age.
        glUniform1f(uTimeLocation, elapsedTime);

        // Set the active texture unit to texture unit 0.
        glActiveTexture(GL_TEXTURE0);

        // Bind the texture to this unit.
        glBindTexture(GL_TEXTURE_2D, textureId);

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        glUniform1i(uTextureLocation, 0);
    }

    // get the attribute locations
    public int getPositionLocation() {
        return aPositionLocation;
    }

    public int getColorLocation() {
        return aColorLocation;
    }

    public int getDirectionLocation() {
        return aDirectionLocation;
    }

    public int getStartTimeLocation() {
        return aStartTimeLocation;
    }

    public int getPointSizeLocation() {
        return aPointSizeLocation;
    }

    /**
     * Fed from floats 11–13 of each particle, the sx values of addParticle.
     */
    public int getStartAngleLocation() {
        return aStartAngleLocation;
    }
    /**
     * Fed from floats 14–16, the easeX values.
     */
    public int getAngleIncLocation() {
        return aAngleIncLocation;
    }

}
