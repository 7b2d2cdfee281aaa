/*
 * Renders a fixed set of textured point particles. initialize builds the projection, shader
 * program, 2000-slot batch, texture and emitter once, then fills the batch via emitParticles. draw
 * binds program, uniforms and attributes each frame. setPosition shifts all particles from pixel
 * input. All of this needs a current GL context, and initialize must come before draw or
 * setPosition.
 */
package com.syronix.android.moji.faceu.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.syronix.android.moji.image.TextureLoader;

import java.util.Random;

public class ParticleEffect {

    private ParticleEmitter emitter;
    private ParticleBatch batch;
    private int textureId;
    protected ParticleProgram program;

    private float particleSize = 10;
    private float[] mvpMatrix = new float[16];
    private boolean initialized = false;
    private int viewWidth;
    private int viewHeight;

    public ParticleEffect(Context context) {
        particleSize  = ParticleUtils.dpToPx(context,40);
    }

    /**
     * Fills m as a column-major perspective matrix with f = 1/tan(fovy/2). For fovy 45, zNear 1
     * and zFar 10, f ≈ 2.414, m[10] = -11/9 and m[14] = -20/9.
     */
    public static void setPerspective(float[] m, float fovy, float aspect,
                                   float zNear, float zFar) {
        float f = (float) (1.0 / Math.tan((float) (fovy * Math.PI / 180) / 2));
        float range = zFar - zNear;

        m[0] = f / aspect;
        m[1] = 0.0f;
        m[2] = 0.0f;
        m[3] = 0.0f;

        m[4] = 0.0f;
        m[5] = f;
        m[6] = 0.0f;
        m[7] = 0.0f;

        m[8] = 0.0f;
        m[9] = 0.0f;
        m[10] = -((zFar + zNear) / range);
        m[11] = -1.0f;

        m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = -(2.0f * zFar * zNear / range);
        m[15] = 0.0f;
    }

    public void initialize(int viewWidth, int viewHeight,Bitmap particleBitmap) {
        if(initialized)
            return;

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Longer side over shorter, so always at least 1; 1920 by 1080 gives about 1.778. It sets
        // the emitter's vertical spread, while the projection uses aspect 1.
        float aspectRatio = viewWidth > viewHeight ?
                (float) viewWidth / (float) viewHeight :
                (float) viewHeight / (float) viewWidth;

        setPerspective(mvpMatrix, 45, 1f, 1f, 10f);

        // set our world view to about -2.5
        float[] translationM = new float[16];
        android.opengl.Matrix.setIdentityM(translationM, 0);
        android.opengl.Matrix.translateM(translationM, 0, 0f, 0f, -2.5f);

        float[] tempMatrix = new float[16];
        // multiplyMM's result must not overlap its inputs, hence the temp array. Projection times
        // translation pushes the scene 2.5 units away.
        android.opengl.Matrix.multiplyMM(tempMatrix, 0, mvpMatrix, 0, translationM, 0);
        System.arraycopy(tempMatrix, 0, mvpMatrix, 0, tempMatrix.length);

        program = new ParticleProgram();

        batch = new ParticleBatch(2000);
        textureId = TextureLoader.loadTexture(particleBitmap, -1);

        emitter = new ParticleEmitter(aspectRatio);

        // Never cleared, so after release a second initialize does nothing.
        initialized = true;


        emitParticles();
    }

    /**
     * Time is passed as 0 and every particle starts at 0, so the shader's elapsed time is 0 and,
     * with zero angles, points sit at their stored positions. Movement comes only from
     * setPosition.
     */
    public void draw() {
        // A source factor of ONE assumes premultiplied texture colour. The usual SRC_ALPHA blend
        // is restored afterwards.
        android.opengl.GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        program.useProgram();

        // bind the projection matrix
        program.setUniforms(mvpMatrix, 0.0f, textureId);
        batch.bindAttributes(program);
        batch.draw();

        android.opengl.GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    }

    /**
     * Turns pixels into view fractions: x and z over width, y over height, so 54 on a 1080-wide
     * view gives 0.05. It boosts z by 1.2, and batch.update adds the result to earlier shifts.
     */
    public void setPosition(float x, float y,float z) {
        float positionX = x/viewWidth;
        float positionY = y/viewHeight;
        float positionZ = z/viewWidth;
        batch.update(positionX,positionY,positionZ*1.2f,particleSize);
    }

    public void emitParticles() {
        if(!initialized)
            return;
        // Rewinds the ring so the new 148 particles (100 burst, 48 trail) take slots from 0.
        batch.reset();
        emitter.emitBurst(batch, 0f,100);
        emitter.emitTrail(batch, 0f,50);
    }



    public void release() {
        if(!initialized)
            return;
        batch.release();
        program.deleteProgram();
        android.opengl.GLES20.glDeleteTextures(1,new int[]{textureId},0);
    }


    private class ParticleEmitter {

        private final Random random = new Random();
        private final ParticleUtils.Vector3 origin;
        /**
         * Shared direction vector. addParticle copies its first three values at once, so rewriting
         * offset[1] doesn't touch particles already added.
         */
        private final float[] offset = new float[4];

        public ParticleEmitter(float aspectRatio) {
            origin = new ParticleUtils.Vector3(0f, aspectRatio, 0f);
            offset[0] = 0.0f;
            offset[1] = -0.6f;
            offset[2] = 0.0f;
        }

        /**
         * Four passes pick sign pairs (1,1), (-1,-1), (1,-1) and (-1,1). Each pass adds
         * particleCount/20 large and particleCount/5 small particles; 100 gives 5 + 20 per
         * quadrant. Integer division drops remainders.
         */
        public void emitBurst(ParticleBatch batch, float elapsedTime, int particleCount) {
            float x = 1;
            float y = 1;
            for(int i = 0; i < 4; i ++){
                switch (i){
                    case 0:
                        x = 1;
                        y = 1;
                        break;
                    case 1:
                        x = -1;
                        y = -1;
                        break;
                    case 2:
                        x = 1;
                        y = -1;
                        break;
                    case 3:
                        x = -1;
                        y = 1;
                        break;
                }
                for (int j = 0; j < particleCount / 20; j++) {
                    // p in [0.5,1) sets size and depth: z = (p-0.5)*0.4+0.3 lies in [0.3,0.5), so
                    // larger particles sit nearer the camera.
                    float p = random.nextFloat() * 0.5f + 0.5f;
                    float pointSize =  p* particleSize;
                    float randomX = random.nextFloat() * x;
                    float randomY = random.nextFloat() * y;
                    float randomZ = (p -0.5f) * 2/5f;
                    randomZ += 0.3f;
                    ParticleUtils.Vector3 aPosition = new ParticleUtils.Vector3(randomX, randomY*origin.positionY, randomZ);
                    // pointSize/particleSize equals p, so this is -5p (p 0.6 gives -3); the shader
                    // scales it by elapsed time.
                    offset[1] = 0.0f - ((2*pointSize / particleSize-1)*2.5f +  2.5f);
                    batch.addParticle(aPosition, offset, android.graphics.Color
                            .argb(200, 180, 180,180), elapsedTime, pointSize,0f,0f);
                }

                for (int j = 0; j < particleCount / 5; j++) {
                    // p in [0.2,0.5) gives z = p-0.2 in [0,0.3) and a downward direction from -1
                    // to -2.5.
                    float p = random.nextFloat() * 0.3f + 0.2f;
                    float pointSize =  p* particleSize;
                    float randomX = random.nextFloat() * x;
                    float randomY = random.nextFloat() * y;
                    float randomZ =  p-0.2f;
                    ParticleUtils.Vector3 aPosition = new ParticleUtils.Vector3(randomX, randomY*origin.positionY, randomZ);
                    offset[1] = 0.0f - ((2*pointSize / particleSize-1)*2.5f +  2.5f);
                    batch.addParticle(aPosition, offset, android.graphics.Color
                            .argb(200, 180, 180,180), elapsedTime, pointSize,0f,0f);
                }
            }
        }


        /**
         * Same sizing as the small burst particles, particleCount/4 per quadrant; 50 gives 12
         * each, 48 in all.
         */
        public void emitTrail(ParticleBatch batch, float elapsedTime, int particleCount) {
            float x = 1;
            float y = 1;
            for(int i = 0; i < 4; i ++){
                switch (i){
                    case 0:
                        x = 1;
                        y = 1;
                        break;
                    case 1:
                        x = -1;
                        y = -1;
                        break;
                    case 2:
                        x = 1;
                        y = -1;
                        break;
                    case 3:
                        x = -1;
                        y = 1;
                        break;
                }

                for (int j = 0; j < particleCount / 4; j++) {
                    float p = random.nextFloat() * 0.3f + 0.2f;
                    float pointSize =  p* particleSize;
                    float randomX = random.nextFloat() * x;
                    float randomY = random.nextFloat() * y;
                    float randomZ = p-0.2f;
                    ParticleUtils.Vector3 aPosition = new ParticleUtils.Vector3(randomX, randomY*origin.positionY, randomZ);
                    offset[1] = 0.0f - ((2*pointSize / particleSize-1)*2.5f +  2.5f);
                    batch.addParticle(aPosition, offset, android.graphics.Color
                            .argb(200, 180, 180,180), elapsedTime, pointSize,0f,0f);
                }
            }
        }

    }

}
