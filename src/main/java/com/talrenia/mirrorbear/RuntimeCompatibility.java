/*
 * Builds a JSON report of the app version, CPU ABIs, TV and leanback support, and the current
 * WebView package. Failures in the own-package lookup and the WebView lookup are stored as JSON
 * null, or as available false with the exception's class name, rather than thrown.
 */
package com.talrenia.mirrorbear;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RuntimeCompatibility {
    private RuntimeCompatibility() {}

    static JSONObject describe(Context context) throws JSONException {
        JSONObject result = new JSONObject();
        try {
            PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result.put("appVersion", app.versionName == null ? JSONObject.NULL : app.versionName)
                    .put("versionCode", versionCode(app));
        } catch (PackageManager.NameNotFoundException exception) {
            // If the app's own package cannot be found, both version fields become JSON null.
            result.put("appVersion", JSONObject.NULL).put("versionCode", JSONObject.NULL);
        }
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        result.put("supportedAbis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)))
                .put("leanbackSupported", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK))
                .put("isTelevision", ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        JSONObject webView = new JSONObject();
        try {
            // Returns null when no WebView package is set. Runtime and linkage failures are caught
            // so the rest of the report is still returned.
            PackageInfo info = WebView.getCurrentWebViewPackage();
            webView.put("available", info != null);
            if (info != null) {
                webView.put("packageName", info.packageName)
                        .put("versionName", info.versionName == null ? JSONObject.NULL : info.versionName)
                        .put("versionCode", versionCode(info));
            }
        } catch (RuntimeException | LinkageError exception) {
            webView.put("available", false).put("errorType", exception.getClass().getSimpleName());
        }
        return result.put("webView", webView);
    }

    private static long versionCode(PackageInfo info) {
        // getLongVersionCode exists only from API 28; older devices use the int versionCode field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }
}
