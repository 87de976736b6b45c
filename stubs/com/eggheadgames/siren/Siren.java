// Stand-in for the Siren version-check library (stubs/): not served by any reachable registry.
// checkVersion fetches the JSON document off the main thread, compares the package's minVersionName
// (else minVersionCode) with the installed version, and calls the listener on the main thread.
// Dialogs of its own are not rebuilt: only alert type NONE acts.
package com.eggheadgames.siren;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

public class Siren {

    private static Siren sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SirenAlertType[] mVersionNameAlertTypes = new SirenAlertType[4];
    private SirenAlertType mVersionCodeAlertType;
    private SirenSupportedLocales mLocale = SirenSupportedLocales.EN;
    private ISirenListener mListener;

    private Siren() {
    }

    public static synchronized Siren getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Siren();
        }
        return sInstance;
    }

    public void setSirenListener(ISirenListener listener) {
        mListener = listener;
    }

    public void setMajorUpdateAlertType(SirenAlertType type) {
        mVersionNameAlertTypes[0] = type;
    }

    public void setMinorUpdateAlertType(SirenAlertType type) {
        mVersionNameAlertTypes[1] = type;
    }

    public void setPatchUpdateAlertType(SirenAlertType type) {
        mVersionNameAlertTypes[2] = type;
    }

    public void setRevisionUpdateAlertType(SirenAlertType type) {
        mVersionNameAlertTypes[3] = type;
    }

    public void setVersionCodeUpdateAlertType(SirenAlertType type) {
        mVersionCodeAlertType = type;
    }

    public void setLanguageLocalization(SirenSupportedLocales locale) {
        mLocale = locale;
    }

    /**
     * checkType is ignored here, so every call fetches the document; the library uses it to decide
     * how often a check actually runs (immediately, daily or weekly).
     */
    public void checkVersion(Activity activity, SirenVersionCheckType checkType, String url) {
        ISirenListener listener = mListener;
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
            return;
        }

        new Thread(() -> {
            try {
                JSONObject application = new JSONObject(fetch(url)).getJSONObject(packageInfo.packageName);
                String newVersion = null;
                SirenAlertType alertType = null;
                if (application.has("minVersionName")) {
                    newVersion = application.getString("minVersionName");
                    int position = firstHigherPart(packageInfo.versionName, newVersion);
                    alertType = position < 0 ? null : mVersionNameAlertTypes[Math.min(position, 3)];
                } else if (application.has("minVersionCode")) {
                    int minVersionCode = application.getInt("minVersionCode");
                    newVersion = String.valueOf(minVersionCode);
                    alertType = packageInfo.versionCode < minVersionCode ? mVersionCodeAlertType : null;
                }
                if (alertType == SirenAlertType.NONE && listener != null) {
                    String message = MessageFormat.format(mLocale.newVersionMessage, newVersion);
                    mMainHandler.post(() -> listener.onDetectNewVersionWithoutAlert(message));
                }
            } catch (Exception e) {
                if (listener != null) mMainHandler.post(() -> listener.onError(e));
            }
        }).start();
    }

    /**
     * The first dot-separated position where the minimum is higher than the installed version
     * (0 major, 1 minor, 2 patch, 3 revision), or -1 when no update is due or the part counts
     * differ.
     */
    private static int firstHigherPart(String installedVersion, String minVersion) {
        String[] installed = installedVersion.split("\\.");
        String[] minimum = minVersion.split("\\.");
        if (installed.length != minimum.length) return -1;
        for (int i = 0; i < minimum.length; i++) {
            int difference = Integer.parseInt(minimum[i]) - Integer.parseInt(installed[i]);
            if (difference > 0) return i;
            if (difference < 0) return -1;
        }
        return -1;
    }

    private static String fetch(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status + " for " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
