/*
 * Rotates a point about a centre by an angle given in degrees, using the degree and radian helpers
 * below.
 */
package com.syronix.android.faceswap.support;

import android.graphics.PointF;

public class GeometryUtil {
    /**
     * Degrees per radian: degreesToRadians divides by it and radiansToDegrees multiplies by it.
     */
    static double RAD_TO_DEG = 180.0 / Math.PI;
    /**
     * 函数名称：rotatePoint
     * 函数说明：根据中心点,原始点以及旋转角度(度)求解新坐标值
     **/

    public static PointF rotatePoint(float centerX, float centerY, float x, float y, float radian) {
        // The last argument is in degrees despite its name. The point's polar angle is found in
        // [0, 360) and the argument is added to it. The new offset is rounded to whole units
        // before the centre is added back. Example: centre (0,0), point (1,0) and 90 give angle 0,
        // then 90, then (0,1).
        PointF res = new PointF();
        float x1 = (float) (x - centerX);
        float y1 = (float) (y - centerY);
        double r = Math.sqrt(x1 * x1 + y1 * y1);
        double rotatedRadian = 0;
        // 与中心点重合
        if (x1 == 0 && y1 == 0) {
            res.x = centerX;
            res.y = centerY;
            return res;
        }
        // Each quadrant takes asin from the axis that starts it and adds that axis's angle, so the
        // angle runs from +x toward +y; for example, (-1,-1) gives 45 + 180 = 225 degrees.
        if (x1 >= 0 && y1 >= 0) {
            rotatedRadian = Math.asin(y1 / r);
        } else if (x1 < 0 && y1 >= 0) {
            rotatedRadian = Math.asin(Math.abs(x1) / r) + Math.PI / 2;
        } else if (x1 < 0 && y1 < 0) {
            rotatedRadian = Math.asin(Math.abs(y1) / r) + Math.PI;
        } else if (x1 >= 0 && y1 < 0) {
            rotatedRadian = Math.asin(x1 / r) + Math.PI * 3 / 2;
        }
        // 获得所在值的角度
        double rotatedAngle = radiansToDegrees(rotatedRadian);
        // 求取新角度大小
        double newAngle = rotatedAngle + radian;
        // 求取新角度弧度
        double newRadian = degreesToRadians(newAngle);
        // 获得新点坐标
        res.x = (int) Math.round((r * Math.cos(newRadian)));
        res.y = (int) Math.round((r * Math.sin(newRadian)));
        res.x += centerX;
        res.y += centerY;
        return res;
    }

    public static double degreesToRadians(double degrees) {
        return degrees / RAD_TO_DEG;
    }

    private static double radiansToDegrees(double radians) {
        return radians * RAD_TO_DEG;
    }
}
