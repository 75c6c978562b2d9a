/*
 * Static helpers for checking whether a package is installed, formatting the current time, and
 * choosing a random key by weight from one shared Random.
 */
package com.brivibex.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class BriviBexUtils {
    private static Random random = new Random();

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if (packageInfos == null || packageInfos.isEmpty()) {
            return false;
        }

        for (int i = 0; i < packageInfos.size(); i++) {
            // The check is a linear scan over every installed package's name.
            if (packageName.equals(packageInfos.get(i).packageName)) {
                return true;
            }
        }

        return false;
    }

    public static String currentTimeString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The zone is fixed at GMT+08, whatever the device's own time zone.
        df.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return df.format(new Date());
    }

    /**
     * Example: weights {a=2, b=3} sum to 5, so the random number falls in 0–4; 0–1 picks a and 2–4
     * picks b. Ranges follow the map's iteration order.
     */
    public static String pickWeighted(Map<String, Integer> weightMap) {
        int currentValue = 0;
        int weightSum = 0;
        for (Integer weight : weightMap.values()) {
            weightSum += weight;
        }
        // nextInt needs a positive bound. With an empty map or all-zero weights, the clamp gives a
        // bound of 1; the loop then finds no matching range and "" is returned.
        weightSum = Math.max(1, weightSum);
        BriviBexLog.logDebugTagged("BriviBexUtils", "weightSum: " + weightSum);
        int randomNumber = random.nextInt(weightSum);
        BriviBexLog.logDebugTagged("BriviBexUtils", "Random: " + randomNumber);
        for (Map.Entry<String,Integer> entry : weightMap.entrySet()) {
            if (currentValue <= randomNumber && randomNumber < currentValue + entry.getValue()) {
                return entry.getKey();
            }
            currentValue += entry.getValue();
        }
        return "";
    }
}
