/*
 * Builds a GLSL vertex and fragment shader pair that warps a frame's texture coordinates around 22
 * body keypoint values, to slim, lengthen and enlarge body regions. It also feeds that shader its
 * uniforms on every frame. Strengths arrive through setStrength into a static array.
 * prepareFactors copies keypoints from the FaceBuffers singleton and scales those strengths each
 * frame, and onDrawFrameBegin uploads the results to uniform locations that onInit looks up once.
 * onOutputSizeChanged supplies the aspect ratio the shader uses for distances. Keypoints and raw
 * strengths are static, so all instances read and write the same values.
 */
package com.syronix.android.reshape.control;

import android.content.Context;
import android.opengl.GLES20;

import com.syronix.android.reshape.data.FaceBuffers;
import com.syronix.android.reshape.effect.StrengthFilter;
import com.syronix.android.reshape.util.ReshapeLog;

import java.nio.FloatBuffer;
import java.util.Arrays;

public class ReshapeFilter extends BaseGlFilter implements StrengthFilter {
    public static boolean reshapeEnabled;

    public static boolean fabbyEnabled;

    /**
     * Last output size, kept in static fields and so shared by all instances; the shader receives
     * only the aspectRatio derived from it.
     */
    protected static int viewWidth;
    protected static int viewHeight;
    /**
     * Holds 11 (x, y) pairs in the order of the fragment shader's index defines: nose, ERA,
     * shoulder, hip, knee and ankle, each as a start and an end point. It is static, so all
     * instances share it, and -0.1 in every slot marks that no landmarks were available.
     */
    protected static float[] bodyCoordinates = new float[22];

    /**
     * Raw strengths per effect, indexed ALL_ONE=0, LONG_LEG=1, SLIM_LEG=2, SLIM_WAIST=3,
     * SLIM_HIP=4, SLIM_CHEST=5 as in the shader. Because the array is static, a setStrength call
     * on any instance changes what every instance draws.
     */
    private static float[] reshapeFactors = new float[6];
    /**
     * Per-instance strengths after prepareFactors scales them, and the only factor array uploaded
     * to the reshapeFactor uniform. It starts as zeros and keeps its last values whenever
     * prepareFactors leaves it untouched.
     */
    private float[] scaledFactors = new float[6];

    /**
     * Sent as the shader's index uniform. Each stage weights its own factor by (1 - index) and
     * ALL_ONE by index, and the head stage uses ALL_ONE alone, so at 0 the head is left as it is.
     */
    private float reshapeType;
    /**
     * Sent as the reshape uniform, the weight of the final mix between the original and the warped
     * coordinate. It is 1.0 when landmarks were copied this frame and 0 otherwise, so without
     * landmarks the frame is sampled unwarped.
     */
    private float bodyDetected;
    /**
     * Width over height; the shader's pointDist divides vertical offsets by it.
     */
    private float aspectRatio;

    /**
     * Uniform locations fetched in onInit. onDrawFrameBegin skips any upload whose location is -1,
     * the value glGetUniformLocation returns for a name that is not an active uniform.
     */
    private int bodyCoordinateLocation, reshapeLocation, indexLocation, ratioLocation, reshapeFactorLocation;

    public ReshapeFilter(Context applicationContext, String vertexShader,
                         String fragmentShader) {
        super(applicationContext, vertexShader, fragmentShader);
        // Resets the shared keypoints to the no-landmark marker, which also clears coordinates
        // left behind by an earlier instance.
        resetBodyCoordinates();
    }

    /**
     * Pass-through vertex stage: positions go out unchanged, and only the xy of the texture
     * coordinate is handed on as textureCoordinate.
     */
    public static String createVertexShader() {
        StringBuilder builder = new StringBuilder();

        builder.append("".concat("attribute vec4 aPosition;\n"));
        builder.append("".concat("attribute vec4 aTextureCoord;\n"));
        builder.append("".concat("varying vec2 textureCoordinate;\n"));
        builder.append("".concat("\n"));
        builder.append("".concat("void main() {\n"));
        builder.append("".concat("    gl_Position = aPosition;\n"));
        builder.append("".concat("    textureCoordinate = aTextureCoord.xy;\n"));
        builder.append("".concat("}"));

        return builder.toString();
    }

    /**
     * Returns the warping fragment shader, with the given GLSL precision qualifier placed in its
     * default float precision statement. Its main function applies head, waist, hip, buttock,
     * chest and leg warps to the sampling coordinate in that order, then samples inputTexture
     * there.
     */
    public static String createFragmentShader(String precision) {
        StringBuilder builder = new StringBuilder();

        builder.append("".concat("precision")).append(" ").append(precision).append(" float;\n");
        // Indices into bodyCoordinate; they must match the layout of the 22 floats that
        // prepareFactors copies into bodyCoordinates.
        builder.append("".concat("#define NOSE_X           0\n"));
        builder.append("".concat("#define NOSE_Y           1\n"));
        builder.append("".concat("#define ERA_START_X      2\n"));
        builder.append("".concat("#define ERA_START_Y      3\n"));
        builder.append("".concat("#define ERA_END_X        4\n"));
        builder.append("".concat("#define ERA_END_Y        5\n"));
        builder.append("".concat("#define SHO_START_X      6\n"));
        builder.append("".concat("#define SHO_START_Y      7\n"));
        builder.append("".concat("#define SHO_END_X        8\n"));
        builder.append("".concat("#define SHO_END_Y        9\n"));
        builder.append("".concat("#define HIP_START_X      10\n"));
        builder.append("".concat("#define HIP_START_Y      11\n"));
        builder.append("".concat("#define HIP_END_X        12\n"));
        builder.append("".concat("#define HIP_END_Y        13\n"));
        builder.append("".concat("#define KNEE_START_X     14\n"));
        builder.append("".concat("#define KNEE_START_Y     15\n"));
        builder.append("".concat("#define KNEE_END_X       16\n"));
        builder.append("".concat("#define KNEE_END_Y       17\n"));
        builder.append("".concat("#define ANK_START_X      18\n"));
        builder.append("".concat("#define ANK_START_Y      19\n"));
        builder.append("".concat("#define ANK_END_X        20\n"));
        builder.append("".concat("#define ANK_END_Y        21\n\n"));

        // Indices into reshapeFactor, matching the imageIndex values that setStrength accepts.
        builder.append("".concat("#define ALL_ONE          0\n"));
        builder.append("".concat("#define LONG_LEG         1\n"));
        builder.append("".concat("#define SLIM_LEG         2\n"));
        builder.append("".concat("#define SLIM_WAIST       3\n"));
        builder.append("".concat("#define SLIM_HIP         4\n"));
        builder.append("".concat("#define SLIM_CHEST       5\n\n"));

        builder.append("".concat("varying vec2 textureCoordinate;\n\n"));
        builder.append("".concat("uniform sampler2D inputTexture;\n"));
        builder.append("".concat("uniform float ratio; //图像宽高比;\n"));
        builder.append("".concat("uniform float reshape;\n"));
        builder.append("".concat("uniform float index;\n"));
        // The sizes 22 and 6 must equal the counts passed to glUniform1fv in onDrawFrameBegin.
        builder.append("".concat("uniform float bodyCoordinate[22];\n"));
        builder.append("".concat("uniform float reshapeFactor[6];\n"));

        builder.append("".concat("float slimBody(float curCoord, float startCoord, float endCoord, float scale)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("   float newCoord = curCoord; \n"));
        builder.append("".concat("   float span = abs(endCoord - startCoord); \n"));
        builder.append("".concat("   float deltaX = curCoord - startCoord; \n\n"));

        builder.append("".concat("   //此处权重计算目前采用线性衰减，后续还可以进一步优化;\n"));
        builder.append("".concat("   //float newScale = (1.0 - scale) * abs(deltaX) / span + scale;\n"));
        builder.append("".concat("   float newScale = (1.0 - scale) * (1.0 + cos(3.1415926 * abs(deltaX) / span + 0.5 * 3.1415926)) + scale;\n\n"));

        builder.append("".concat("   newCoord = startCoord + deltaX / newScale;\n\n"));

        builder.append("".concat("   return newCoord;\n"));
        builder.append("".concat("}\n\n"));

        // 拉长腿部
        builder.append("".concat("float stretchLeg(float curCoord, float startCoord, float endCoord, float scale)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("   float newCoord = curCoord;\n\n"));
        builder.append("".concat("   float coordSpan = endCoord - startCoord;\n"));
        builder.append("".concat("   if(curCoord > startCoord)\n"));
        builder.append("".concat("   {\n"));
        builder.append("".concat("       float scale_end = scale * coordSpan + startCoord;\n"));
        builder.append("".concat("       if(curCoord < scale_end)\n"));
        builder.append("".concat("           newCoord = (curCoord - startCoord) / scale + startCoord;\n"));
        builder.append("".concat("       else\n"));
        builder.append("".concat("           newCoord = curCoord - coordSpan * (scale - 1.0);\n"));
        builder.append("".concat("    }\n"));
        builder.append("".concat("    return newCoord;\n"));
        builder.append("".concat("}\n\n"));

        // 两点距离，y方向按宽高比修正
        builder.append("".concat("float pointDist(vec2 p0, vec2 p1)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("   vec2 p01 = p1 - p0;\n"));
        // Distance with the vertical offset divided by ratio, so y is measured in widths. For
        // example, ratio 0.5, dx 0.1 and dy 0.1 give sqrt(0.01 + 0.04) ≈ 0.224.
        builder.append("".concat("   return sqrt(p01.x*p01.x + p01.y*p01.y/(ratio*ratio));\n"));
        builder.append("".concat("}\n\n"));

        // 对头部进行缩放
        builder.append("".concat("vec2 scalingHead2(vec2 centerPostion, vec2 currentPosition, float radius, float scaleRatio, float scaleCoeff)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("     vec2 positionToUse = currentPosition;\n"));
        builder.append("".concat("     \n"));
        builder.append("".concat("     //vec2 currentPositionToUse = vec2(currentPosition.x, currentPosition.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n"));
        builder.append("".concat("     //vec2 centerPostionToUse = vec2(centerPostion.x, centerPostion.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n"));
        builder.append("".concat("     \n"));
        builder.append("".concat("     //float r = distance(currentPositionToUse, centerPostionToUse);\n"));
        builder.append("".concat("     //float xScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 0.45; //bar(0.9 -> scaleCoeff 1.0 1.0 -> scaleCoeff 0.9)\n"));
        builder.append("".concat("     //float yScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 2.45;\n"));
        builder.append("".concat("     float xScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 0.075;\n"));
        builder.append("".concat("     float yScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 1.15;\n"));
        builder.append("".concat("     float r = pointDist(currentPosition, centerPostion);\n\n"));

        builder.append("".concat("     float newScale = (1.0 - scaleCoeff) * r / radius + scaleCoeff;\n"));
        builder.append("".concat("     if (r < radius && scaleCoeff != 1.0)\n"));
        builder.append("".concat("     {\n"));
        builder.append("".concat("         float alphaX = (1.0 + xScaleRatio * pow(r / radius - 1.0, 2.0)) / newScale;\n"));
        builder.append("".concat("         float alphaY = 1.0 + yScaleRatio * pow(r / radius - 1.0, 2.0);\n"));
        builder.append("".concat("         vec2 direction = currentPosition - centerPostion;\n"));
        builder.append("".concat("         positionToUse = centerPostion + vec2(alphaX * direction.x, alphaY * direction.y);\n"));
        builder.append("".concat("     }\n"));
        builder.append("".concat("     return positionToUse;\n"));
        builder.append("".concat("} \n\n"));

        // 对头部进行横向缩放，返回x坐标
        builder.append("".concat("float scalingHead(vec2 centerPostion, vec2 currentPosition, float radius, float scaleRatio, float scaleCoeff)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("     vec2 positionToUse = currentPosition;\n"));
        builder.append("".concat("     float xScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 0.075;\n"));
        builder.append("".concat("     float r = pointDist(currentPosition, centerPostion);\n"));
        // Inside the radius, x is pushed away from the center by alphaX = (1 + xScaleRatio *
        // (r/radius - 1)^2) / newScale, while y is kept. At the center newScale equals scaleCoeff.
        // For ALL_ONE 1.0 and index 1, main passes 0.98 and 0.06, so xScaleRatio is 0.0615 and
        // alphaX ≈ 1.0615 / 0.98 ≈ 1.083: samples come from farther out and the head looks
        // narrower. At r = radius both parts reach 1, so there is no seam, and scaleCoeff 1.0
        // skips the warp.
        builder.append("".concat("     float newScale = (1.0 - scaleCoeff) * r / radius + scaleCoeff;\n"));
        builder.append("".concat("     if (r < radius && scaleCoeff != 1.0)\n"));
        builder.append("".concat("     {\n"));
        builder.append("".concat("         float alphaX = (1.0+xScaleRatio * pow(r / radius - 1.0, 2.0)) / newScale;\n"));
        builder.append("".concat("         vec2 direction = currentPosition - centerPostion;\n"));
        builder.append("".concat("         positionToUse = centerPostion + vec2(alphaX * direction.x, direction.y);\n"));
        builder.append("".concat("     }\n"));
        builder.append("".concat("     return positionToUse.x;\n"));
        builder.append("".concat("} \n\n"));

        // 对腰进行缩放，返回x坐标
        builder.append("".concat("float scalingWaist(vec2 centerCoord, vec2 currentCoord, float radius, float scaleRatio)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("     vec2 positionToUse = currentCoord;\n"));
        builder.append("".concat("     float r = pointDist(currentCoord, centerCoord);\n"));
        builder.append("".concat("     if (r < radius){\n"));
        builder.append("".concat("        //1.0 + xx 表示缩小， 1.0 - xx 表示放大;\n"));
        // An alpha above 1 samples farther from the center, so content shrinks toward it, and
        // alpha falls to 1 at the radius. With scaleRatio 0.4, a pixel at half the radius gets
        // alpha 1 + 0.4 * 0.25 = 1.1. Only x is returned, so the waist narrows with no vertical
        // shift.
        builder.append("".concat("        float alpha = 1.0 + scaleRatio * pow(r / radius - 1.0, 2.0);\n"));
        builder.append("".concat("        vec2 direction = currentCoord - centerCoord;\n"));
        builder.append("".concat("        positionToUse = centerCoord + alpha * direction;\n"));
        builder.append("".concat("     }\n"));
        builder.append("".concat("     return positionToUse.x;\n"));
        builder.append("".concat("}\n\n"));

        // 对胯进行缩放，返回x坐标
        builder.append("".concat("float scalingHip(vec2 centerCoord, vec2 currentCoord, float radius, float scaleRatio)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("     vec2 positionToUse = currentCoord;\n"));
        builder.append("".concat("     float r = pointDist(currentCoord, centerCoord);\n"));
        builder.append("".concat("     if (r < radius){\n"));
        builder.append("".concat("        //1.0 + xx 表示缩小， 1.0 - xx 表示放大;\n"));
        // The sign is the opposite of scalingWaist: an alpha below 1 samples nearer the center and
        // enlarges the content. At the center alpha is 1 - scaleRatio, so a scaleRatio of 0.5
        // magnifies the middle twofold, and alpha returns to 1 at the radius.
        builder.append("".concat("        float alpha = 1.0 - scaleRatio * pow(r / radius - 1.0, 2.0);\n"));
        builder.append("".concat("        vec2 direction = currentCoord - centerCoord;\n"));
        builder.append("".concat("        positionToUse = centerCoord + alpha * direction;\n"));
        builder.append("".concat("     }\n"));
        builder.append("".concat("     return positionToUse.x;\n"));
        builder.append("".concat("}\n"));

        // 对区间(startCoord,endCoord)内的坐标进行缩放
        builder.append("".concat("float slimPosition(float curCoord, float startCoord, float endCoord, float scale)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("    float dis = abs(endCoord - startCoord);\n"));
        builder.append("".concat("    float pos = curCoord;\n"));
        builder.append("".concat("    if(startCoord < endCoord){\n"));
        builder.append("".concat("       float deltaX = curCoord - startCoord; \n"));
        // Works for either direction of the interval and moves only points strictly between the
        // ends. The local scale runs from scale at startCoord to 1 at endCoord, so the end stays
        // put. For example, start 0.3, end 0.5, scale 0.95 and cur 0.4 give new_scale 0.05 * 0.75
        // + 0.95 = 0.9875 and pos 0.3 + 0.1 / 0.9875 ≈ 0.4013; a scale below 1 thus pulls content
        // toward startCoord.
        builder.append("".concat("       float new_scale = (1.0 - scale) * (1.0 - pow(abs(deltaX) / dis -1.0, 2.0)) + scale;\n"));
        builder.append("".concat("       if(pos > startCoord && pos < endCoord) {\n"));
        builder.append("".concat("        pos = startCoord + (pos - startCoord) / new_scale;\n"));
        builder.append("".concat("       }\n"));
        builder.append("".concat("    }else{\n"));
        builder.append("".concat("       float deltaX = startCoord - curCoord; \n"));
        builder.append("".concat("       float new_scale = (1.0 - scale) * (1.0 - pow(abs(deltaX) / dis -1.0, 2.0)) + scale;\n"));
        builder.append("".concat("       if(pos < startCoord && pos > endCoord) {\n"));
        builder.append("".concat("        pos = startCoord - (startCoord - pos) / new_scale;\n"));
        builder.append("".concat("       }\n"));
        builder.append("".concat("    }\n"));
        builder.append("".concat("    return pos;\n"));
        builder.append("".concat("}\n\n"));

        // 对胸部进行缩放
        builder.append("".concat("vec2 scalingChest(vec2 centerCoord, vec2 currentCoord, float radius, float scaleRatio)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("     vec2 positionToUse = currentCoord;\n"));
        builder.append("".concat("     float r = pointDist(currentCoord, centerCoord);\n"));
        builder.append("".concat("     if (r < radius){\n"));
        builder.append("".concat("        //1.0 + xx 表示缩小， 1.0 - xx 表示放大;\n"));
        // Same enlarging falloff as scalingHip, but both coordinates are returned, so the chest
        // grows vertically as well.
        builder.append("".concat("        float alpha = 1.0 - scaleRatio * pow(r / radius - 1.0, 2.0);\n"));
        builder.append("".concat("        vec2 direction = currentCoord - centerCoord;\n"));
        builder.append("".concat("        positionToUse = centerCoord + alpha * direction;\n"));
        builder.append("".concat("     }\n"));
        builder.append("".concat("     return positionToUse;\n"));
        builder.append("".concat("}\n\n"));

        builder.append("".concat("//运用Andreas Gustafsson 的 Interactive Image Warping 逆变换公式\n"));
        builder.append("".concat("//对关键点进行指定选区范围内(fFaceSlimRadius)平移变换，平移向量delta，关键点keyPoint\n"));
        builder.append("".concat("vec2 wrapSlimPosition(vec2 keyPoint, vec2 currentPoint, vec2 delta, float Level/*,float aspect */)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("    //vec2 keyPointToUse = vec2(keyPoint.x, keyPoint.y * aspect);\n"));
        builder.append("".concat("    //vec2 currentPointToUse = vec2(currentPoint.x, currentPoint.y * aspect);\n"));
        // Within mcd = length(delta) of the key point, the sample moves against delta by alpha *
        // delta * Level, with alpha = ((mcd² - r²) / (2·mcd² - r²))². That gives alpha 0.25 at the
        // key point and 0 at the edge. r uses the ratio-corrected pointDist, while mcd uses plain
        // length.
        builder.append("".concat("    float r = pointDist(keyPoint, currentPoint);\n"));
        builder.append("".concat("    float mcd = length(delta);\n"));
        builder.append("".concat("    if(r < mcd){\n"));
        builder.append("".concat("        float dist = mcd * mcd - r * r;\n"));
        builder.append("".concat("        float alpha = dist / (dist + mcd * mcd);\n"));
        builder.append("".concat("        alpha = alpha * alpha;\n"));
        builder.append("".concat("        currentPoint = currentPoint - alpha * delta * Level;\n"));
        builder.append("".concat("    }\n"));
        builder.append("".concat("    return currentPoint;\n"));
        builder.append("".concat("}\n\n"));

        builder.append("".concat("//对区域[start,end]进行缩放处理，start的左区域不做处理，end的右区域进行平移//拉大时scale>1.0，缩小时<1.0\n"));
        builder.append("".concat("float scalePosition(float currentPoint, float start, float end, float scale)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("    float dis = end - start;\n"));
        builder.append("".concat("    float pos = currentPoint;\n"));
        builder.append("".concat("    if(pos > start) {\n"));
        // Content in [start, end] is stretched over [start, start + scale * dis], and everything
        // past it shifts by dis * (scale - 1). For example, start 0.4, end 0.9 and scale 1.1 send
        // 0.6 to 0.4 + 0.2 / 1.1 ≈ 0.582 and 0.97 to 0.92. Both branches give 0.9 at scale_end
        // 0.95, so there is no seam, and points at or before start are untouched.
        builder.append("".concat("        float scale_end = scale * dis + start;\n"));
        builder.append("".concat("        if(pos < scale_end) {\n"));
        builder.append("".concat("            pos = (pos - start) / scale + start;\n"));
        builder.append("".concat("        } else {\n"));
        builder.append("".concat("            pos = pos - dis * (scale - 1.0);\n"));
        builder.append("".concat("        }\n"));
        builder.append("".concat("    }\n"));
        builder.append("".concat("    return pos;\n"));
        builder.append("".concat("}\n"));

        builder.append("".concat("//对[start,end]区域内进行缩放，区域相邻的左右区域进行相应的放缩//拉大时scale<1.0，缩小时>1.0\n"));
        builder.append("".concat("float scaleRect(float currentPoint, float start, float end, float w, float scale)\n"));
        builder.append("".concat("{\n"));
        builder.append("".concat("    float center = (start + end) * 0.5;\n"));
        builder.append("".concat("    float s1 = scale;\n"));
        // With s2 = 3 - 2 * s1, the pieces meet only when the half-span (end - start) / 2 equals
        // 1.5 * w, as main passes. At pos = start + w * s1 the outer branch gives start + w, and
        // the inner branch gives center - w(1.5 - s1)/(3 - 2 s1) = center - 0.5 w, the same point.
        // Both ends and the center stay fixed, and s1 must stay below 1.5 for s2 to remain
        // positive.
        builder.append("".concat("    float s2 = 3.0 - 2.0 * s1;\n"));
        builder.append("".concat("    float pos = currentPoint;\n"));
        builder.append("".concat("    if(pos > start && pos < end) {\n"));
        builder.append("".concat("        if(pos <= start + w * s1) {\n"));
        builder.append("".concat("            pos = (pos - start) / s1 + start;\n"));
        builder.append("".concat("        } else if(pos <= center) {\n"));
        builder.append("".concat("            pos = center - (center - pos) / s2;\n"));
        builder.append("".concat("        } else if(pos < end - w * s1) {\n"));
        builder.append("".concat("            pos = (pos - center) / s2 + center;\n"));
        builder.append("".concat("        } else {            pos = end - (end - pos) / s1;\n"));
        builder.append("".concat("        }    }\n"));
        builder.append("".concat("    return pos;\n"));
        builder.append("".concat("}\n\n"));

        builder.append("".concat("void main() {\n"));
        // Each stage below reads the coordinate the previous stage produced, so the warps compose
        // in sequence and reordering them changes the image.
        builder.append("".concat("vec2 positionToUse = textureCoordinate;\n"));
        builder.append("".concat("float scaleCoeff = 0. ;\n\n"));
        builder.append("".concat("float left_sho_x = bodyCoordinate[SHO_END_X];\n"));
        builder.append("".concat("float right_sho_x = bodyCoordinate[SHO_START_X]; // this point in my left\n"));
        builder.append("".concat("float left_hip_y = bodyCoordinate[HIP_END_Y];\n"));
        builder.append("".concat("float right_hip_y = bodyCoordinate[HIP_START_Y];\n"));
        builder.append("".concat("float left_sho_y = bodyCoordinate[SHO_END_Y];\n"));
        builder.append("".concat("float right_sho_y = bodyCoordinate[SHO_START_Y];\n"));
        // Each waist edge x is the midpoint of a shoulder x and the hip x with the same start/end
        // role.
        builder.append("".concat("float waist_start_x = (left_sho_x + bodyCoordinate[HIP_END_X]) * 0.5;\n"));
        builder.append("".concat("float waist_end_x = (right_sho_x + bodyCoordinate[HIP_START_X]) * 0.5;\n"));
        builder.append("".concat("float sho_y = (right_sho_y + left_sho_y) * 0.5;\n"));
        builder.append("".concat("float hip_y = (right_hip_y + left_hip_y) * 0.5;\n"));
        // waist_y lies a tenth of the hip-to-shoulder span from the hip toward the shoulders.
        builder.append("".concat("float waist_y = hip_y - (hip_y - sho_y) * 0.1;\n"));
        builder.append("".concat("vec2 waist_l = vec2(waist_start_x, waist_y);\n"));
        builder.append("".concat("vec2 waist_r = vec2(waist_end_x, waist_y);\n\n"));
        builder.append("".concat("vec2 body_position = (waist_l + waist_r) * 0.5;\n"));
        builder.append("".concat("//float scaleCoeff = 1.9 - (reshapeFactor[ALL_ONE]*0.1 + 0.9);\n"));
        builder.append("".concat("//scaleCoeff = clamp(scaleCoeff, 0.9, 1.);\n"));
        builder.append("".concat("//横向压缩，简化实现人像整体瘦身; \n\n"));

        builder.append("".concat("float weistwidth = abs(waist_start_x - waist_end_x);\n"));
        builder.append("".concat("//头部缩小\n"));
        builder.append("".concat("vec2 noseP = vec2(bodyCoordinate[NOSE_X], bodyCoordinate[NOSE_Y]);\n"));
        // The head radius is the vertical gap from the nose to the mean shoulder height.
        builder.append("".concat("float circleR = abs(sho_y - bodyCoordinate[NOSE_Y]); //distance(noseP, shoP);\n"));
        // Equals 1 - 0.02 * ALL_ONE * index, so with index 0 it is exactly 1 and scalingHead
        // leaves x alone.
        builder.append("".concat("scaleCoeff = 1.98 - (reshapeFactor[ALL_ONE] * 0.02 * index + 0.98);\n"));
        builder.append("".concat("positionToUse.x = scalingHead(noseP, positionToUse, circleR, 0.06, scaleCoeff); \n"));
        builder.append("".concat("scaleCoeff = 1.95 - (reshapeFactor[ALL_ONE] * 0.05 * index + 0.95);\n"));
        // The scale 1 - 0.05 * ALL_ONE * index is applied on both sides of the nose, toward
        // coordinate 0 and toward the shoulder line, so each vertical half of the head is
        // compressed toward the nose.
        builder.append("".concat("positionToUse.y = slimPosition(positionToUse.y, noseP.y, 0.0, scaleCoeff);\n"));
        builder.append("".concat("positionToUse.y = slimPosition(positionToUse.y, noseP.y, sho_y, scaleCoeff);\n"));
        builder.append("".concat("\n//瘦腰\n"));
        // The waist circle is centered between the waist edges at 32% of the way from hip to
        // shoulders. Each edge is first moved 1% of the waist width inward, and the radius is 0.9
        // times the distance between the two moved points.
        builder.append("".concat("float pos_y = hip_y - (hip_y - sho_y) * 0.32;\n"));
        builder.append("".concat("vec2 pos1 = vec2(waist_start_x + weistwidth * 0.01, pos_y);\n"));
        builder.append("".concat("vec2 pos2 = vec2(waist_end_x - weistwidth * 0.01, pos_y);\n"));
        builder.append("".concat("vec2 centerWaist = (pos1 + pos2) * 0.5;\n"));
        builder.append("".concat("float radius = length(pos1 - pos2) * 0.9;\n\n"));
        // For index 0 this is 0.8 * SLIM_WAIST; for index 1 it is 0.5 * ALL_ONE.
        builder.append("".concat("scaleCoeff = reshapeFactor[SLIM_WAIST] * (1. - index) * 0.8 + reshapeFactor[ALL_ONE] * index * 0.5;\n"));
        builder.append("".concat("positionToUse.x = scalingWaist(centerWaist, positionToUse, radius, scaleCoeff);\n"));
        builder.append("".concat("\n//美胯\n"));
        builder.append("".concat("float top_pos_y = hip_y - (hip_y - sho_y) * 0.3;\n"));
        builder.append("".concat("float hip_pos_y = hip_y - (hip_y - sho_y) * 0.15;\n"));
        // kneeY takes the larger of the two knee y values.
        builder.append("".concat("float kneeY = bodyCoordinate[KNEE_START_Y]; \n"));
        builder.append("".concat("if(kneeY < bodyCoordinate[KNEE_END_Y]){\n"));
        builder.append("".concat("   kneeY = bodyCoordinate[KNEE_END_Y];\n"));
        builder.append("".concat("}\n"));
        // abs makes a negative SLIM_HIP act here like a positive one, while the buttock step below
        // keeps the sign.
        builder.append("".concat("scaleCoeff = (abs(reshapeFactor[SLIM_HIP]) * (1. - index) + reshapeFactor[ALL_ONE] * index) * 0.5;\n"));
        // 1.9 - (c * 0.1 + 0.9) reduces to 1 - 0.1 c. For c = 0.5, the band from 15% to 30% up the
        // torso uses 0.95, and the band from 15% down to the knees uses 1 - 0.25 c = 0.875.
        builder.append("".concat("float scaleY = 1.9 - (scaleCoeff * 0.1 + 0.9);\n"));
        builder.append("".concat("positionToUse.y = slimPosition(positionToUse.y, hip_pos_y, top_pos_y, scaleY);\n"));
        builder.append("".concat("scaleY = 1.75 - (scaleCoeff * 0.25 + 0.75);\n"));
        builder.append("".concat("positionToUse.y = slimPosition(positionToUse.y, hip_pos_y, kneeY, scaleY);\n"));
        builder.append("".concat("//丰臀\n"));
        // centerWaist is the midpoint between the waist edges, 1% of the torso span off the hip
        // line. Each buttock circle is centered halfway from there to a point 12% inside one waist
        // edge and 20% of the span beyond the hips. Its radius is the full distance between those
        // two points.
        builder.append("".concat("top_pos_y = hip_y - (hip_y - sho_y) * 0.01;\n"));
        builder.append("".concat("pos1 = vec2(waist_start_x + weistwidth * 0.01, top_pos_y);\n"));
        builder.append("".concat("pos2 = vec2(waist_end_x - weistwidth * 0.01, top_pos_y);\n"));
        builder.append("".concat("centerWaist = (pos1 + pos2) * 0.5;\n"));

        builder.append("".concat("hip_pos_y = hip_y + (hip_y - sho_y) * 0.2;\n"));
        builder.append("".concat("pos1 = vec2(waist_start_x + weistwidth * 0.12, hip_pos_y);\n"));
        builder.append("".concat("pos2 = vec2(waist_end_x - weistwidth * 0.12, hip_pos_y);\n"));
        builder.append("".concat("radius = length(pos1 - centerWaist);\n"));
        // For index 0 this is 1.36 * SLIM_HIP with its sign kept; for index 1 it is 0.5 * ALL_ONE.
        builder.append("".concat("scaleCoeff = 2.0 * reshapeFactor[SLIM_HIP] * (1. - index) * 0.68 + reshapeFactor[ALL_ONE] * index * 0.5;\n"));
        builder.append("".concat("positionToUse.x = scalingHip((pos1 + centerWaist)* 0.5, positionToUse, radius, scaleCoeff);"));

        builder.append("".concat("radius = length(pos2 - centerWaist);\n"));
        builder.append("".concat("positionToUse.x = scalingHip((pos2 + centerWaist)* 0.5, positionToUse, radius, scaleCoeff);\n"));
        builder.append("".concat("//丰胸\n"));
        // Each chest center sits 65% of the span from its hip point toward the shoulders. It is
        // offset from a shoulder x by a quarter of the waist width (minus for SHO_END_X, plus for
        // SHO_START_X), and the radius is 37% of the span.
        builder.append("".concat("float dist = abs(hip_y - sho_y);\n"));
        builder.append("".concat("float left_chest_y = left_hip_y -  dist * 0.65;\n"));
        builder.append("".concat("float right_chest_y = right_hip_y - dist * 0.65;\n"));
        builder.append("".concat("vec2 left_chest = vec2(left_sho_x-weistwidth*0.25, left_chest_y);\n"));
        builder.append("".concat("vec2 right_chest = vec2(right_sho_x+weistwidth*0.25, right_chest_y);\n"));
        builder.append("".concat("scaleCoeff = reshapeFactor[ALL_ONE] * 0.23 * index + reshapeFactor[SLIM_CHEST] * 0.45 * (1. - index);\n"));
        builder.append("".concat("radius = dist * 0.37;\n"));
        // Only coordinates whose y, after the earlier stages, is greater than sho_y get the chest
        // warp.
        builder.append("".concat("if(positionToUse.y > sho_y){\n"));
        builder.append("".concat("   positionToUse = scalingChest(left_chest, positionToUse, radius, scaleCoeff);\n"));
        builder.append("".concat("   positionToUse = scalingChest(right_chest, positionToUse, radius, scaleCoeff);\n"));
        builder.append("".concat("}\n"));
        builder.append("".concat("//小头\n\n"));

        // The leg stretch factor runs from 1.0 to 1.12. A scaled factor of 1.0 gives 1 + 0.12 *
        // 0.5 = 1.06, and the cap is reached at 2.0.
        builder.append("".concat("\nfloat scalef = clamp(1.0 + 0.12 * (reshapeFactor[LONG_LEG] * (1.- index)+ reshapeFactor[ALL_ONE] * index) * 0.5, 1.0, 1.12);\n\n"));

        builder.append("".concat("float legwidth = weistwidth;\n"));
        builder.append("".concat("float leg_end_y = (bodyCoordinate[ANK_START_Y]+bodyCoordinate[ANK_END_Y]) * 0.5;\n"));
        builder.append("".concat("//拉长腿\n"));
        builder.append("".concat("float legheight = leg_end_y - waist_y;\n"));
        // leg_end_y is the mean of the two ankle y values, and the span from waist_y to it is
        // stretched by scalef.
        builder.append("".concat("positionToUse.y = scalePosition(positionToUse.y, waist_y, leg_end_y, scalef);\n"));
        builder.append("".concat("//vec2 pos = vec2(positionToUse.x, new_y);\n"));
        // The leg key points lie 5% of the waist width inside each waist edge, at the leg-span
        // midpoint multiplied by scalef * 0.96. For example, a midpoint of 0.6 with scalef 1.06
        // puts them at 0.6 * 1.0176 ≈ 0.611.
        builder.append("".concat("vec2 leftleg = vec2(waist_start_x + legwidth*0.05, (leg_end_y + waist_y) * 0.5 * scalef * 0.96);\n"));
        builder.append("".concat("vec2 rightleg = vec2(waist_end_x - legwidth*0.05, (leg_end_y + waist_y) * 0.5 * scalef * 0.96);\n"));
        // Each leg point warps within half the distance between the two points. Its delta points
        // toward the other leg, so for a positive level the sample moves away from that leg. The
        // level is 0.3 times the blended SLIM_LEG and ALL_ONE factor.
        builder.append("".concat("positionToUse = wrapSlimPosition(leftleg, positionToUse, (rightleg - leftleg) * 0.5, 0.3 * (reshapeFactor[SLIM_LEG] * (1.- index) * 0.8 + reshapeFactor[ALL_ONE] * index * 0.5));\n"));
        builder.append("".concat("positionToUse = wrapSlimPosition(rightleg, positionToUse, (leftleg - rightleg) * 0.5, 0.3 * (reshapeFactor[SLIM_LEG] * (1.- index) * 0.8 + reshapeFactor[ALL_ONE] * index * 0.5));\n\n"));
        // The upper clamp is 1.15 - scalef, so 1.0 + slim_leg_factor never exceeds 1.15, which
        // keeps scaleRect's s2 at 0.7 or above. A factor of 1.0 gives 0.085 * 0.5 = 0.0425.
        builder.append("".concat("float slim_leg_factor = clamp(0.085 * (reshapeFactor[SLIM_LEG] * (1.- index) + reshapeFactor[ALL_ONE] * index)*0.5, 0.0, 1.12 - scalef + 0.03);\n"));
        builder.append("".concat("float smooth_height = legheight * 0.22;\n"));
        // The slimming fades in from waist_y to leg_end_y and fades out over the 22% band past
        // leg_end_y. In the band before waist_y the clamp gives 0, so s1 is 1.0 and scaleRect
        // returns x unchanged.
        builder.append("".concat("if(positionToUse.y > waist_y - smooth_height && positionToUse.y < leg_end_y + smooth_height) {\n"));
        builder.append("".concat("    float smooth_factor = 1.0;\n"));
        builder.append("".concat("    if(positionToUse.y < leg_end_y) {\n"));
        builder.append("".concat("        smooth_factor = clamp((positionToUse.y - waist_y) / legheight, 0.0, 1.0);\n"));
        builder.append("".concat("    } else {\n"));
        builder.append("".concat("        smooth_factor = clamp((leg_end_y + smooth_height - positionToUse.y) / smooth_height, 0.0, 1.0);\n"));
        builder.append("".concat("    }\n"));
        builder.append("".concat("    float leg_width = legwidth * 1.2;\n"));
        builder.append("".concat("    float leg_center_x = (waist_start_x + waist_end_x) * 0.5;\n"));
        // The band spans 1.5 leg widths on each side of the body center, with w = leg_width, which
        // is the proportion scaleRect needs for its pieces to meet.
        builder.append("".concat("    float left_leg_slim_start_x = leg_center_x - 1.5 * leg_width;\n"));
        builder.append("".concat("    float right_leg_slim_end_x = leg_center_x + 1.5 * leg_width;\n"));
        builder.append("".concat("    float new_x = scaleRect(positionToUse.x, left_leg_slim_start_x, right_leg_slim_end_x, leg_width, 1.0 + slim_leg_factor * smooth_factor);\n"));
        builder.append("".concat("    positionToUse = vec2(new_x, positionToUse.y);}\n"));

        // reshape is 0 or 1 from bodyDetected, so this picks either the untouched or the fully
        // warped coordinate.
        builder.append("".concat("    positionToUse = mix(textureCoordinate, positionToUse, reshape);\n"));
        builder.append("".concat("    gl_FragColor = texture2D(inputTexture, positionToUse); //mix(texture2D(inputTexture, positionToUse), color, 1.0); //\n"));

        builder.append("".concat("}"));

        return builder.toString();
    }

    /**
     * lowp float precision is the default.
     */
    public static String createDefaultFragmentShader() {
        return createFragmentShader("lowp");
    }

    /**
     * -0.1 in every slot is the same marker that prepareFactors writes when no landmarks are
     * available.
     */
    public void resetBodyCoordinates() {
        Arrays.fill(bodyCoordinates, -0.1f);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform lookups run only when the program id is not -1; otherwise the location fields
        // keep their previous values.
        if (programId != -1) {
            bodyCoordinateLocation = GLES20.glGetUniformLocation(programId, "bodyCoordinate");
            reshapeLocation = GLES20.glGetUniformLocation(programId, "reshape");
            indexLocation = GLES20.glGetUniformLocation(programId, "index");
            ratioLocation = GLES20.glGetUniformLocation(programId, "ratio");
            reshapeFactorLocation = GLES20.glGetUniformLocation(programId, "reshapeFactor");
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);

        viewWidth = width;
        viewHeight = height;
        // This is float division, so a height of 0 yields Infinity (or NaN when the width is also
        // 0) rather than an exception. The value reaches the ratio uniform on the next frame.
        aspectRatio = (float)viewWidth / (float)viewHeight;
    }

    /**
     * Runs once per frame from onDrawFrameBegin. It copies the current landmarks into the shared
     * keypoints, converts raw strengths into scaledFactors, and picks reshapeType from the
     * FaceBuffers counter.
     */
    public  void prepareFactors(){

        //init keypoint buffer
        if (FaceBuffers.getInstance().landmarksA != null){
            float [] ff = FaceBuffers.getInstance().landmarksA.array();
            // Copies ff.length floats, so the landmark array may hold at most 22 values or
            // System.arraycopy throws. With fewer values, the remaining slots keep their earlier
            // contents.
            System.arraycopy(ff,0,bodyCoordinates,0,ff.length);
            bodyDetected = 1.0f;
        }else{
            Arrays.fill(bodyCoordinates, -0.1f);
            bodyDetected = 0.0f;
        }

        //scale the reshape factors set in setStrength()
        ReshapeLog.log("preHasFabby: " + FaceBuffers.getInstance().ready + " | " + FaceBuffers.getInstance().threshold);
        // With orientation 1, every factor is rewritten each frame. It becomes strength *
        // threshold% * 0.01 while ready is false and threshold is nonzero, and strength * 0.01
        // otherwise. For example, strength 50 with threshold 80 gives 50 * 0.8 * 0.01 = 0.4, or
        // 0.5 once ready.
        if (FaceBuffers.getInstance().getOrientation() == 1) {
            for (int i = 0; i < reshapeFactors.length; i++) {
                float factorTemp;
                if (!FaceBuffers.getInstance().ready && FaceBuffers.getInstance().threshold != 0.0F) {
                    factorTemp = reshapeFactors[i] * (FaceBuffers.getInstance().threshold * 0.01F) * 0.01F;
                } else {
                    factorTemp = reshapeFactors[i] * 0.01F;
                }
                ReshapeLog.logWithTag("kku", "mmofactorTemp[" + i + "]: " + factorTemp + " reshapeFactor: " + FaceBuffers.getInstance().threshold + " runWeakFalg: " + FaceBuffers.getInstance().ready);
                scaledFactors[i] = factorTemp;
            }
        } else {
            // With any other orientation, the factors are rewritten only in the threshold case.
            // Otherwise scaledFactors keep the values of the last frame that set them, or zeros if
            // none did.
            if (!FaceBuffers.getInstance().ready && FaceBuffers.getInstance().threshold != 0.0F) {
                for (int i = 0; i < reshapeFactors.length; i++) {
                    float factorTemp = reshapeFactors[i] * (FaceBuffers.getInstance().threshold * 0.01F) * 0.01F;
                    scaledFactors[i] = factorTemp;
                }
            }
        }

        // A counter of 0 selects the combined ALL_ONE mode (index 1.0); any other value selects
        // the per-effect factors.
        if (FaceBuffers.getInstance().counter == 0){
            reshapeType = 1.0f;
        }else{
            reshapeType = 0;
        }
        ReshapeLog.logWithTag("kku", "mmomReshapeType: " + reshapeType);
    }

    @Override
    public void onDrawFrameBegin() {
        super.onDrawFrameBegin();
        ReshapeLog.logWithTag("kku", "onDrawFrameBegin.... " );

        // Must run before the uploads below, which send the keypoints, flags and factors it has
        // just computed. glUniform calls write to the program currently in use.
        prepareFactors();

        if (bodyCoordinateLocation != -1){
            GLES20.glUniform1fv(bodyCoordinateLocation, bodyCoordinates.length, FloatBuffer.wrap(bodyCoordinates));
        }

        if(reshapeLocation != -1)
            GLES20.glUniform1f(reshapeLocation, bodyDetected);

        if(indexLocation != -1)
            GLES20.glUniform1f(indexLocation, reshapeType);

        if(ratioLocation != -1)
            GLES20.glUniform1f(ratioLocation, aspectRatio);

        if(reshapeFactorLocation != -1)
            GLES20.glUniform1fv(reshapeFactorLocation, reshapeFactors.length, FloatBuffer.wrap(scaledFactors));

    }

    //params: imageIndex=0:ALLONE, imageIndex=1:LONG_LEG, imageIndex=2:SLIM_LEG, imageIndex=3:SLIM_WAIST, imageIndex=4:SLIM_HIP, imageIndex=5:SLIM_CHEST
    @Override
    public void setStrength(int imageIndex, float strength){
        // imageIndex must be 0 to 5, or the array store throws. The strength is stored raw and
        // scaled by prepareFactors on the next frame, so 100 reaches the shader as 1.0 outside the
        // threshold case.
        reshapeFactors[imageIndex] = strength;
        ReshapeLog.logWithTag("kku", "onReshapeValue: "
                + " factor[0]: " + reshapeFactors[0]
                + " factor[1]: " + reshapeFactors[1]
                + " factor[2]: " + reshapeFactors[2]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
