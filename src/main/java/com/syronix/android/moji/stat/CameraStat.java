/*
 * Static front for camera analytics. Every call is forwarded to the CameraUmengStat singleton.
 * recordPhotoPageExit reports a snapshot of camera settings only when the snapshot changed or a
 * day has passed; the last snapshot and report time are kept in SETTING preferences.
 * reportTakeEvent sends the beauty levels under the capture event itself, then capture details
 * under a second event id chosen by the capture kind, plus a background event when a background is
 * set. The other methods turn clicks into event ids and labels.
 */
package com.syronix.android.moji.stat;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.camera.CameraManager;
import com.bralefen.camera.model.TabCategory;

import java.util.HashMap;
import java.util.Map;

public class CameraStat{

    public static void setEnabled(boolean enabled) {
        CameraUmengStat.getInstance().setEnabled(enabled);
    }

    public static void onEvent(String eventId){
        CameraUmengStat.getInstance().onEvent(eventId);
    }

    public static void onEvent(String eventId, String label){
        CameraUmengStat.getInstance().onEvent(eventId, label);
    }

    public static void onEvent(String eventId, Map<String, String> values) {
        CameraUmengStat.getInstance().onEvent(eventId, values);
    }

    public static void onPageStart(Activity activity) {
        CameraUmengStat.getInstance().onPageStart(activity);
    }

    public static void onPageEnd(Activity activity) {
        CameraUmengStat.getInstance().onPageEnd(activity);
    }

    public static void recordPhotoPageExit(Context context) {
        // This is the time of the last report, not of the last exit.
        long beauty_page_exit_time = PrefsManager.getInstance(context).getLong("photo_page_exit_time", PrefsManager.PrefsType.SETTING);
        HashMap<String,String> map = new HashMap<>();
        // collectCameraState is the left operand, so it always runs, filling the map and storing
        // the new snapshot. The report is skipped only when nothing changed and less than
        // 86,400,000 ms have passed; Math.abs also counts a stored time in the future by its
        // distance.
        if (!collectCameraState(context, map) && Math.abs(System.currentTimeMillis() - beauty_page_exit_time) < 24 * 60 * 60 * 1000) {
            return;
        }
        // The time is stored before sending, so the next day-window starts now.
        PrefsManager.getInstance(context).putLong("photo_page_exit_time", System.currentTimeMillis(), PrefsManager.PrefsType.SETTING);
        onEvent("beauty_camera_page_set_exit", map);
    }

    public static boolean collectCameraState(Context context, HashMap map) {
        String lastState = PrefsManager.getInstance(context).getString("photo_page_switch_state", PrefsManager.PrefsType.SETTING);
        int ratio = PrefsManager.getInstance(context).getInt("key_aiphoto_ratio", PrefsManager.PrefsType.SETTING);
        // A stored -1 is treated like 0, so it reports 4:3. Ratios other than 0–2 add no
        // displayratio key but still enter the snapshot.
        if (ratio == -1) {
            ratio = 0;
        }
        if (ratio == 0) {
            map.put("displayratio", "4:3");
        } else if (ratio == 1) {
            map.put("displayratio", "1:1");
        } else if (ratio == 2) {
            map.put("displayratio", "full");
        }
        // Ids other than the back and front facing constants (0 and 1) add no direction key.
        int camearDirection = CameraManager.getInstance().getCameraId();
        if (camearDirection == Camera.CameraInfo.CAMERA_FACING_BACK) {
            map.put("camear_direction", "back");
        } else if (camearDirection == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            map.put("camear_direction", "front");
        }
        boolean flashState = CameraManager.getInstance().isTorchOn(CameraManager.getInstance().getCameraId());
        map.put("flash", flashState ? "on" : "off");
        // Any non-zero countdown setting counts as on.
        boolean countDowmState = PrefsManager.getInstance(context).getIntOrDefault("key_count_down", 0, PrefsManager.PrefsType.SETTING) != 0;
        map.put("countdown", countDowmState ? "on" : "off");
        boolean touchscreenState = PrefsManager.getInstance(context).getBooleanOrDefault("key_take_photo", false, PrefsManager.PrefsType.SETTING);
        map.put("touch_screen", touchscreenState ? "on" : "off");
        boolean sublineState = PrefsManager.getInstance(context).getBooleanOrDefault("key_subline", false, PrefsManager.PrefsType.SETTING);
        map.put("subline", sublineState ? "on" : "off");
        boolean smileState = PrefsManager.getInstance(context).getBooleanOrDefault("key_smile", false, PrefsManager.PrefsType.SETTING);
        map.put("smile", smileState ? "on" : "off");
        boolean autoSaveState = PrefsManager.getInstance(context).getBooleanOrDefault("auto_save", false, PrefsManager.PrefsType.SETTING);
        map.put("auto_save_state", autoSaveState ? "on" : "off");
        boolean highResolutionState = PrefsManager.getInstance(context).getBooleanOrDefault("hight_picture_quality", false, PrefsManager.PrefsType.SETTING);
        map.put("high_resolution_state", highResolutionState ? "on" : "off");
        StringBuilder curState = new StringBuilder();
        // Joins the nine values with colons, for example
        // "0:1:false:true:false:false:false:true:false". The ratio is used after the -1 change, so
        // -1 and 0 give the same snapshot.
        curState.append(ratio).append(":").append(camearDirection).append(":").append(flashState).append(":").append(countDowmState)
         .append(":").append(touchscreenState).append(":").append(sublineState).append(":").append(smileState).append(":")
         .append(autoSaveState).append(":").append(highResolutionState);
        // When the snapshot is unchanged, false is returned and the preference is left as it is.
        if (curState.toString().equals(lastState)) {
            return false;
        }

        // Stored so the next call compares against this snapshot.
        PrefsManager.getInstance(context).putString("photo_page_switch_state", curState.toString(), PrefsManager.PrefsType.SETTING);
        return true;
    }

    public static void reportTakeEvent(Context context, String eventType, String stickerId, String realtimeId, String backgroundId) {
        // Photo captures get type 0 and everything else gets -1.
        int type = "take_photo_parameters".equals(eventType) ? 0 : -1;
        reportTakeEvent(context, eventType, type, stickerId, realtimeId, backgroundId);
    }

    public static void reportTakeEvent(Context context,String eventType,int type,String stickerId,String realtimeId,String backgroundId) {
        // The beauty map is sent under the capture event id itself, before the detail events.
        onEvent(eventType, collectBeautyParams(context));
        String parameters2 = null;
        String parameters3 = null;
        // For an eventType other than these three, both ids stay null and are passed on unchanged.
        if (eventType.equals("take_photo_parameters")) {
            parameters2 = "take_photo_parameters_2";
            parameters3 = "take_photo_background_swap";
        } else if(eventType.equals("take_video_parameters")) {
            parameters2 = "take_video_parameters_2";
            parameters3 = "take_video_background_swap";
        } else if(eventType.equals("take_gif_parameters")) {
            parameters2 = "take_gif_parameters_2";
            parameters3 = "take_gif_background_swap";
        }

        HashMap<String, String> params = buildTakeParams(type, stickerId, realtimeId, backgroundId);
        onEvent(parameters2, params);
        // The background event reuses the same params map and fires only when a background id is
        // set.
        if (!TextUtils.isEmpty(backgroundId)) {
            onEvent(parameters3, params);
        }
    }

    private static HashMap<String, String> collectBeautyParams(Context context) {
        HashMap<String,String> map = new HashMap<>();
        // The overall face and body levels default to 50 and the others to 0. Each level is sent
        // as a decimal string under a report key that differs from its preference name.
        int allBeautyNum = PrefsManager.getInstance(context).getIntOrDefault("beauty_level", 50, PrefsManager.PrefsType.SETTING);
        int faceNum = PrefsManager.getInstance(context).getIntOrDefault("beauty_face_level", 0, PrefsManager.PrefsType.SETTING);
        int eyeNum = PrefsManager.getInstance(context).getIntOrDefault("beauty_eye_level", 0, PrefsManager.PrefsType.SETTING);
        int noseNum = PrefsManager.getInstance(context).getIntOrDefault("beauty_nose_level", 0, PrefsManager.PrefsType.SETTING);
        int faceNum2 = PrefsManager.getInstance(context).getIntOrDefault("beauty_morph_level", 0, PrefsManager.PrefsType.SETTING);
        int faceNum3 = PrefsManager.getInstance(context).getIntOrDefault("beauty_eyebright_level", 0, PrefsManager.PrefsType.SETTING);
        map.put("onekey_beauty_num", String.valueOf(allBeautyNum));
        map.put("face_num",String.valueOf(faceNum));
        map.put("eye_num",String.valueOf(eyeNum));
        map.put("nose_num",String.valueOf(noseNum));
        map.put("smooth_num",String.valueOf(faceNum2));
        map.put("bright_num",String.valueOf(faceNum3));
        int allBeautyBodyLevel = PrefsManager.getInstance(context).getIntOrDefault("all_body_level", 50, PrefsManager.PrefsType.SETTING);
        int heightLevel = PrefsManager.getInstance(context).getIntOrDefault("body_stature_level", 0, PrefsManager.PrefsType.SETTING);
        int thinLegLevel = PrefsManager.getInstance(context).getIntOrDefault("body_thin_leg_level", 0, PrefsManager.PrefsType.SETTING);
        int thinWaistLevel = PrefsManager.getInstance(context).getIntOrDefault("body_thin_waist_level", 0, PrefsManager.PrefsType.SETTING);
        map.put("onekey_beauty_body",String.valueOf(allBeautyBodyLevel));
        map.put("hight_num",String.valueOf(heightLevel));
        map.put("leg_num",String.valueOf(thinLegLevel));
        map.put("waist_num",String.valueOf(thinWaistLevel));
        return map;
    }

    private static HashMap<String, String> buildTakeParams(int type, String stickerId, String realtimeId, String backgroundId) {
        HashMap<String,String> map = new HashMap<>();
        // The type is sent as text, for example "-1".
        map.put("type", "" + type);
        // Null ids become "", so the map never holds null values.
        map.put("sticker_id", stickerId == null ? "" : stickerId);
        map.put("realtime_id", realtimeId == null ? "" : realtimeId);
        map.put("background_swap_id", backgroundId == null ? "" : backgroundId);
        // Unlike collectCameraState, any id that is not front is reported as back.
        map.put("camear_direction", CameraManager.getInstance().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        return map;
    }

    public static void onModularClick(int moduleId){
        String module = String.valueOf(moduleId);
        // String.valueOf of an int is never empty, so this always passes. For example, moduleId 7
        // gives "click_modular_7".
        if(!TextUtils.isEmpty(module)){
            onEvent("click_modular_" + module);
        }
    }

    public static void onRecentUsedClick(TabCategory tab){
        if(tab == null) return;
        // The label carries the tab's category id, for example "recent_module_" followed by that
        // id.
        onEvent("click_recent_used_photo","recent_module_" + tab.getCid());
    }

}
