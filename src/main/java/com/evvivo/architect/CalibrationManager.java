/*
 * Runs the calibration page in the ArchitectView and keeps a never-show flag in private shared
 * preferences. startCalibration loads the page and marks calibration active, and finishCalibration
 * clears that mark on the UI thread and tells the view. setFilePath picks the calibration file,
 * creates its folder and passes the path to the listener. deleteCalibrationFile removes that file,
 * so setFilePath must have stored a path first.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

class CalibrationManager {

    private final Activity activity;
    private final ArchitectView architectView;
    private StringCallback listener;
    private SharedPreferences preferences;
    /**
     * Set before the page load starts, and cleared when the load fails or in finishCalibration.
     */
    private boolean calibrationActive = false;
    private String calibrationFilePath;
    private final String PREFS_NAME = "com.evvivo.architect";
    private final String PREF_SHOW_NEVER = "com.evvivo.architect.calibration_show_never";
    private String calibrationPage = "calibration/index.html";

    public CalibrationManager(final Activity activity, final ArchitectView architectView, StringCallback listener) {
        this.activity = activity;
        this.architectView = architectView;
        this.listener = listener;
    }

    /**
     * Preferences are fetched on first use and shared with setNeverShowAgain.
     */
    private boolean shouldNeverShow() {
        if (preferences == null) {
            preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return preferences.getBoolean(PREF_SHOW_NEVER, false);
    }

    public String getCalibrationPage() {
        return calibrationPage;
    }

    public boolean isCalibrationActive() {
        return calibrationActive;
    }

    public void setFilePath(String path) {
        // Does nothing while the view's loadedUrl is empty. A null path falls back to
        // Evvivo/calibration.js on external storage. The path needs a '/', because the folder is
        // the text before the last one: /sdcard/Evvivo/calibration.js gives /sdcard/Evvivo.
        if (!"".equals(architectView.loadedUrl)) {
            calibrationFilePath = path;
            if (calibrationFilePath == null) {
                calibrationFilePath = Environment.getExternalStorageDirectory() + "/Evvivo/calibration.js";
            }
            File folder = new File(calibrationFilePath.substring(0, calibrationFilePath.lastIndexOf('/')));
            if (!folder.exists()) {
                folder.mkdirs();
            }
            pathCallback.onValue(calibrationFilePath);
        }
    }

    public void startCalibration(boolean show) {
        // Skipped when show is false or the never-show preference is set.
        if (show && !shouldNeverShow()) {
            calibrationActive = true;
            try {
                architectView.load(calibrationPage);
            } catch (IOException e) {
                e.printStackTrace();
                calibrationActive = false;
            }
        }
    }

    public void finishCalibration(boolean show) {
        // Passing false stores the never-show preference, so later startCalibration(true) calls
        // skip the page.
        if (!show) {
            setNeverShowAgain(true);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                calibrationActive = false;
                architectView.onCalibrationFinished();
            }
        });
    }

    public boolean deleteCalibrationFile() {
        File file = new File(calibrationFilePath);
        return file.delete();
    }

    /**
     * Forwards the path to the listener given at construction, if there is one.
     */
    private StringCallback pathCallback = new StringCallback() {
        @Override
        public void onValue(String absoluteFilePath) {
            if (listener != null) {
                listener.onValue(absoluteFilePath);
            }
        }
    };

    public void setCalibrationPage(final String calibrationPage) {
        this.calibrationPage = calibrationPage;
    }

    public void setNeverShowAgain(boolean value) {
        if (preferences == null) {
            preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        if (value) {
            // apply writes in the background, but later reads through this preferences object see
            // the new value at once.
            preferences.edit().putBoolean(PREF_SHOW_NEVER, true).apply();
        } else {
            preferences.edit().putBoolean(PREF_SHOW_NEVER, false).apply();
        }
    }
}
