/*
 * Holds the app's shared mutable state as static fields: login details, the server host, tab names
 * that screens write before starting MainActivity, flags, and references to several activities,
 * all read and written directly by the activities.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class Data extends Application {
    public static String username = "";
    public static String token = "";
    public static String pwd = "";
    public static String HOSTNAME = "";
    public static String tag = "tab1";
    public static String logtag = "tab1";
    public static boolean canSubmit = true;
    public static int logarg2 = 1;
    public static boolean isselected = true;
    public static boolean isWellcompage = false;
    public static boolean isGotHost = false;
    public static boolean isLogin = false;
    public static boolean isshowguide = false;
    public static boolean isgpsrefreshed = false;
    /**
     * Each activity shown here appends itself to this list in its onCreate.
     */
    public static List<Activity> activityList = new ArrayList<>();
    public static Logcomplete logcomplete = null;
    public static Logissue logissue = null;
    public static Logcancle logcancle = null;
    public static MainActivity mainActivity = null;
    public static NearActivity nearActivity = null;
    public static ReleaseActivity releaseActivity = null;
}
