/*
 * Base for GL programs. The constructor builds programId from the two embedded shaders via
 * TextureLoader.createProgram, useProgram makes it current and deleteProgram frees it. The vertex
 * shader moves each point by direction times age plus a small sine wobble. The fragment shader
 * colours it from the texture alone.
 */
package com.syronix.android.moji.faceu.particle;

import static android.opengl.GLES20.glDeleteProgram;
import static android.opengl.GLES20.glUseProgram;

import com.syronix.android.moji.image.TextureLoader;

abstract class ShaderProgram {

    // Shader program
    protected final int programId;
    protected ShaderProgram() {
        programId = TextureLoader.createProgram(VERTEX_SHADER,FRAGMENT_SHADER);
    }
    public void useProgram() {
        glUseProgram(programId);
    }

    public void deleteProgram() {
        // 0 is GL's id for no program, so nothing is deleted then.
        if(programId > 0)
            glDeleteProgram(programId);
    }

    /**
     * Position = a_Position + direction*age + sin(startAngle + angleInc*age)*0.02, with age =
     * u_Time minus start time. At age 0 with zero angles, the point stays at a_Position.
     */
    private final static String VERTEX_SHADER =
            "uniform mat4 u_Matrix;\n" +
                    "uniform float u_Time;\n" +
                    "\n" +
                    "attribute vec3 a_Position;  \n" +
                    "attribute vec3 a_DirectionVector;\n" +
                    "attribute float a_ParticleStartTime;\n" +
                    "attribute float a_PointSize;\n" +
                    "attribute vec4 a_Color;\n" +
                    "attribute vec3 a_StartAngle;\n" +
                    "attribute vec3 a_AngleInc;\n" +
                    "\n" +
                    "varying vec4 v_Color;\n" +
                    "varying float v_ElapsedTime;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    v_Color = a_Color;\n" +
                    "    v_ElapsedTime = u_Time - a_ParticleStartTime;\n" +
                    "    vec3 currentPosition = a_Position +  (a_DirectionVector * v_ElapsedTime);\n" +
                    "\n" +
                    "    vec3 angle = a_StartAngle + a_AngleInc * v_ElapsedTime;\n" +
                    "    currentPosition += sin(angle)*0.02;\n" +
                    "\n" +
                    "    gl_Position = u_Matrix * vec4(currentPosition, 1.0);\n" +
                    "\n" +
                    "    gl_PointSize = a_PointSize;\n" +
                    "\n" +
                    "}\n";

    /**
     * gl_PointCoord spans 0..1 across the point sprite; 1.0 - y flips the vertical texture
     * coordinate.
     */
    private final static String FRAGMENT_SHADER =
                    "precision mediump float; \n" +
                            "uniform sampler2D u_TextureUnit;\n" +
                            "\n" +
                            "varying vec4 v_Color;\n" +
                            "varying float v_ElapsedTime;\n" +
                            "void main()\n" +
                            "{\n" +
                            "      gl_FragColor = texture2D(u_TextureUnit, vec2(gl_PointCoord.x, 1.0 - gl_PointCoord.y));\n" +
                            "}\n";



}
