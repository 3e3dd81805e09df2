package com.eltatro.integralwall.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 设备获取
 *
 */

public final class DeviceInfo {
    private static WifiManager wifiManager;
    /**
     * Mac地址
     */
    public static String getMacAddress2(Context mContext) {
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        if(TextUtils.isEmpty(macAddress)){
            macAddress = "C8:60:00:6A:B1:67";
        }
        return macAddress;
    }

    /**
     * 屏幕宽高
     */
    public static int[] getScreenSize(Context mContext) {
        int[] screenSize = null;
        try {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = null;
            if (wm != null) {
                dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
            }
            if (dm == null) {
                screenSize = new int[2];
            } else {
                screenSize = new int[] { dm.widthPixels, dm.heightPixels };
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            screenSize = new int[2];
        }
        return screenSize;
    }
    

    public static String getSerialNumber() {
        String serial = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
        }
        return serial;
    }
}
