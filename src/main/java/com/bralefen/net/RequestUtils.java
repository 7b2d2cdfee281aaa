/*
 * Builds the device, network and location query string attached to requests, plus static helpers
 * that classify the active connection. getNetworkType2 combines the ConnectivityManager connection
 * type with the radio class from getMobileSpeedClass, and getNetworkName maps the resulting code
 * to a label. buildExtraInfo gathers the user id, device id, network label, version, a random
 * value and a timestamp into one ExtraInfo. buildQueryString passes that ExtraInfo to
 * Security.init for the guid parameter, then appends device and location fields in two separately
 * guarded blocks.
 */
package com.bralefen.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bralefen.app.AppConfig;
import com.bralefen.location.LocationInfo;
import com.bralefen.utils.DeviceInfo;
import com.bralefen.utils.DeviceUtils;
import com.bralefen.utils.ExtraInfo;
import com.bralefen.utils.Security;

import java.util.Comparator;

public class RequestUtils {

    // 0 = none, 1 = wap, 2 = 2g, 3 = 3g, 4 = wifi, 5 = 4g
    public static int getNetworkType2(Context context) {
        // Stays 0 when there is no active network, when it is not connected, and for connected
        // types other than WIFI and MOBILE.
        int nType = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String type_name = networkInfo.getTypeName();
            if (type_name.equalsIgnoreCase("WIFI")) {
                nType = 4;
            } else if (type_name.equalsIgnoreCase("MOBILE")) {
                String proxyHost = android.net.Proxy.getDefaultHost();

                // Speed classes 0, 1 and 2 map to codes 2, 3 and 5. getMobileSpeedClass returns
                // only those three values, so nType is always set on this path.
                switch (getMobileSpeedClass(context)) {
                    case 0:
                        nType = 2;
                        break;
                    case 1:
                        nType = 3;
                        break;
                    case 2:
                        nType = 5;
                        break;
                }

                // A non-empty default proxy host overrides the speed result. For example, an LTE
                // connection with a proxy set returns 1, not 5.
                if (!(proxyHost == null || proxyHost.length() == 0))
                    nType = 1;
            }
        }

        return nType;
    }

    public static ExtraInfo buildExtraInfo(String userId) {
        // Seconds since the epoch, truncated by integer division. rand is a double in [0, 1),
        // stored through String.valueOf.
        final long timestamp = System.currentTimeMillis() / 1000;
        final double rand = Math.random();

        ExtraInfo ext = new ExtraInfo();
        // userId must be non-null, because trim() throws a NullPointerException on null, and
        // buildQueryString inherits that requirement.
        ext.userid = userId.trim();
        ext.deviceId = DeviceUtils.getDeviceId();
        final String network = getNetworkName(AppConfig.getContext());
        ext.network = network;
        ext.version = AppConfig.getVersion();
        ext.rand = String.valueOf(rand);
        ext.time = String.valueOf(timestamp);

        return ext;
    }

    public static String getAppChannel(Context context) {
        // A missing meta-data key and a failed lookup both yield an empty string, never null.
        Object channel = getAppMetaData(context, "UMENG_CHANNEL");
        return null == channel ? "" : String.valueOf(channel);
    }

    public static Object getAppMetaData(Context ctx, String key) {
        Object resultData = null;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            // GET_META_DATA is needed for metaData to be filled. Any exception, such as
            // NameNotFoundException, is printed and null is returned.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    resultData = applicationInfo.metaData.get(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultData;
    }

    public static String buildQueryString(String fquc,String userId) {
        StringBuffer buffer = new StringBuffer();
        // One ExtraInfo is built per call, so the rand and time sent in the query are the same
        // values handed to Security.init for guid.
        final ExtraInfo ext = buildExtraInfo(userId);

        // basic

        buffer.append("?platform=android");

        // Values in this block and the next are appended raw, without URL encoding. version is
        // emitted again in the extra block.
        buffer.append("&version=" + ext.version);
        buffer.append("&vr=" + ext.version);
        buffer.append("&ver=" + AppConfig.getVersionCode());
        // getDeviceId() is called separately for mid, qmid, deviceid and dui.
        buffer.append("&mid=" + DeviceUtils.getDeviceId());
        buffer.append("&channel=" + getAppChannel(AppConfig.getContext()));
        buffer.append("&qmid=" + DeviceUtils.getDeviceId());

        // extra


        buffer.append("&userid=" + ext.userid);
        buffer.append("&deviceid=" + DeviceUtils.getDeviceId());
        buffer.append("&network=" + ext.network);
        buffer.append("&version=" + ext.version);
        buffer.append("&rand=" + ext.rand);
        // netspeed is a fixed value, not a measurement.
        buffer.append("&netspeed=1024");
        buffer.append("&time=" + ext.time);
        buffer.append("&dui=" + DeviceUtils.getDeviceId());
        buffer.append("&imei=" + DeviceUtils.getImei());

        // guid is whatever Security.init returns for this ExtraInfo and AppConfig.appKey, and it
        // is appended without encoding.
        buffer.append("&guid=" +Security.init(AppConfig.getContext(), ext,AppConfig.appKey));

        // Build fields go through URLEncoder because they may contain spaces or reserved
        // characters. Any Throwable ends this block silently, which skips its remaining fields,
        // but the location block still runs.
        try {
            buffer.append("&device=" + java.net.URLEncoder.encode(Build.DEVICE, "utf-8"));
            buffer.append("&devicebrand=" + java.net.URLEncoder.encode(Build.BRAND, "utf-8"));
            buffer.append("&devicemanufacturer=" + java.net.URLEncoder.encode(Build.MANUFACTURER, "utf-8"));
            buffer.append("&model=" + java.net.URLEncoder.encode(DeviceInfo.model, "utf-8"));

            buffer.append("&osv=" + java.net.URLEncoder.encode(Build.VERSION.RELEASE, "utf-8"));
            // SDK_INT is boxed and turned into a string only so it can pass through URLEncoder;
            // for example, 28 becomes "28".
            buffer.append("&osvc=" + java.net.URLEncoder.encode(Integer.valueOf(Build.VERSION.SDK_INT).toString(), "utf-8"));

            buffer.append("&androidversion=" + java.net.URLEncoder.encode(Build.VERSION.RELEASE, "utf-8"));
            buffer.append("&androidversioncode=" + java.net.URLEncoder.encode(Integer.valueOf(Build.VERSION.SDK_INT).toString(), "utf-8"));
        } catch (Throwable e) {

        }

        // location

        try {
            // Longitude and latitude are appended raw. If anything throws here, such as a null
            // province passed to URLEncoder, the rest of this block is dropped, including appname,
            // fquc, mlevel and product, and no error reaches the caller.
            buffer.append("&lng=" + LocationInfo.getLongitude());
            buffer.append("&lat=" + LocationInfo.getLatitude());
            buffer.append("&province=" + java.net.URLEncoder.encode(LocationInfo.getProvince(), "utf-8"));
            buffer.append("&city=" + java.net.URLEncoder.encode(LocationInfo.getCity(), "utf-8"));
            buffer.append("&town=" + java.net.URLEncoder.encode(LocationInfo.getTown(), "utf-8"));
            buffer.append("&appname=camera");
            // fquc is appended as passed, without encoding.
            buffer.append("&fquc="+fquc);
            buffer.append("&mlevel="+DeviceUtils.getDeviceLevel());
            buffer.append("&product=sdk_360os");

        }catch (Throwable t){

        }



        // The result starts with '?', ready to be appended to a URL without its own query.
        return buffer.toString();

    }

    /**
     * Natural String order; a null lhs throws a NullPointerException.
     */
    private static Comparator<String> stringComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }

    };

    public static String getNetworkName(Context context) {
        String name = "unkown";
        // Code 0, and any value not listed, falls through to the default label.
        switch (getNetworkType2(context)) {
            case 2:
                name = "2g";
                break;
            case 3:
                name = "3g";
                break;
            case 5:
                name = "4g";
                break;
            case 4:
                name = "wifi";
                break;
            case 1:
                name = "wap";
                break;
            default:
                name = "unkown";
                break;
        }
        return name;
    }

    private static int getMobileSpeedClass( Context context )
    {
        // Defaults to 2, so radio types not listed below, including newer ones, count as the
        // fastest class.
        int nSpeedClass = 2;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch( telephonyManager.getNetworkType() )
        {
            // UNKNOWN is grouped with the slow types, so an unreported radio type yields class 0,
            // which getNetworkType2 turns into 2g.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                nSpeedClass = 0;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                nSpeedClass = 1;
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                nSpeedClass = 2;
                break;

            default:
                nSpeedClass = 2;
        }

        return nSpeedClass;
    }
}
