// Stand-in for the maker's promotion library, which no registry serves. The app list is read for
// real from the XML file that ships with the app; billing and ads do not exist here, so the app
// is never ad-free unless a test says so.
package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app list: &lt;apps&gt; holding &lt;app name="" package="" description=""/&gt; entries.
 */
public class PromotionManager {

    private static String appListPath;
    static ArrayList<AppInfo> appInfoList;
    private static AppInfo pendingPrompt;
    private static boolean adFree;

    public static void initAppList(Context context, String path) {
        appListPath = path;
    }

    /**
     * Hands the parsed list to the listener; a missing or broken file hands on nothing.
     */
    public static void loadAppInfo(Context context, AppInfoLoadedListener listener) {
        ArrayList<AppInfo> list = new ArrayList<>();
        try (InputStream in = appListPath == null ? null : PromotionManager.class.getResourceAsStream(appListPath)) {
            if (in == null) {
                return;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "app".equals(parser.getName())) {
                    list.add(new AppInfo(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "package"),
                            parser.getAttributeValue(null, "description")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        listener.onAppInfoLoaded(list);
    }

    public static void setAppInfoList(ArrayList<AppInfo> list) {
        appInfoList = list;
    }

    /**
     * The first listed app that is not installed becomes the pending prompt.
     */
    public static void applyAppInfo(Activity activity) {
        pendingPrompt = null;
        for (AppInfo appInfo : appInfoList) {
            try {
                activity.getPackageManager().getPackageInfo(appInfo.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                pendingPrompt = appInfo;
                return;
            }
        }
    }

    public static boolean hasPendingPrompt() {
        return pendingPrompt != null;
    }

    public static void showPendingPrompt(Activity activity) {
        final AppInfo appInfo = pendingPrompt;
        pendingPrompt = null;
        new AlertDialog.Builder(activity)
                .setTitle(appInfo.name)
                .setMessage(appInfo.description)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> openStorePage(activity, appInfo))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static void openStorePage(Context context, AppInfo appInfo) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appInfo.packageName)));
    }

    public static boolean isAdFree(Context context) {
        return adFree;
    }

    /**
     * For tests only: there is no billing here to buy the ad-free version.
     */
    public static void setAdFree(boolean paid) {
        adFree = paid;
    }

    public static void onBackPressed(Activity activity) {
        activity.finish();
    }

    public static void onStart(Activity activity) {
        // No billing or ads service here to connect to.
    }

    public static void onResume(Activity activity) {
        // No billing or ads service here to refresh.
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        // No purchase flow here whose result would arrive.
    }

    public static void release() {
        appInfoList = null;
        pendingPrompt = null;
    }
}
