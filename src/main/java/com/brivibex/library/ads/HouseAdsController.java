/*
 * Holds the house-ad catalog. On construction it parses the cached config file, then fetches a
 * fresh config on a background thread, which is cached and parsed the same way. Parsing fills
 * adWeights with orientation-specific ad names and weights, picks moreUrl, and starts a download
 * for each ad image not yet on disk. The dialogs call getAvailableAds to choose an ad,
 * recordAdShown to lower its weight and remember it, and openStoreForPackage or openMoreUrl to
 * leave the app. isPortrait is fixed at construction, so every parsed name follows the orientation
 * at that time.
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.BriviBexPluginCallback;
import com.brivibex.library.analytics.DataCollector;
import com.brivibex.library.util.FileUtil;
import com.brivibex.library.util.BriviBexLog;
import com.brivibex.library.util.BriviBexUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseAdsController {
    private String tag = "HouseAdsController";

    private String adConfigUrl = "https://houseads.example/HouseAds/master/AdConfig.json";
    private String adImageBaseUrl = "https://houseads.example/HouseAds/master/";
    {
        // The system property "houseads.url" points both at another house-ads server.
        String serverUrl = System.getProperty("houseads.url");
        if (serverUrl != null) {
            adConfigUrl = serverUrl + "AdConfig.json";
            adImageBaseUrl = serverUrl;
        }
    }
    /**
     * Developer id chosen at random from the config's moreUrl array; it stays null until a config
     * with that key is parsed.
     */
    public String moreUrl;

    /**
     * Keys look like "<package>_full1_<id>" in portrait and "_full2_" otherwise. Values are pick
     * weights, and entries are never removed. The fetch's worker thread writes it while the UI
     * thread reads it, so it is a concurrent map.
     */
    Map<String, Integer> adWeights = new ConcurrentHashMap<>();

    private Activity activity;
    public DataCollector analytics;
    public BriviBexPluginCallback callback;

    private boolean isPortrait = false;
    /**
     * getAvailableAds drops this name whenever it has more than one candidate, so the same ad is
     * not shown twice in a row.
     */
    private String lastShownAd="";

    public HouseAdsController(Activity activity, DataCollector analytics, BriviBexPluginCallback callback) {
        this.activity = activity;
        this.analytics = analytics;
        this.callback = callback;
        int orientation = activity.getResources().getConfiguration().orientation;
        //竖屏
        if (orientation == Configuration.ORIENTATION_PORTRAIT){
            isPortrait = true;
        }else {
            isPortrait = false;
        }

        // The cached config is parsed first so ads are known right away without network; the fetch
        // then rewrites the cache and merges into adWeights.
        loadCachedConfig();
        fetchAdConfig(activity);
    }

    // Load ad config from device
    private void loadCachedConfig() {
        if (FileUtil.fileExists(activity, "AdConfig")) {
            BriviBexLog.logDebugTagged(tag, "InitAdConfig");
            String cachedConfig = FileUtil.readFileText(activity, "AdConfig");
            parseAdConfig(cachedConfig);
        }
    }

    public void openStoreForPackage(String packageName) {
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is started from Unity's current activity rather than this.activity. Any
            // failure, such as no app handling market: links, is only logged.
            UnityPlayer.currentActivity.startActivity(intent);
            BriviBexLog.logDebugTagged(tag, "ad: "+packageName);
        } catch (Exception ex) {
            BriviBexLog.logDebugTagged(tag, "Exception:"+ex);
        }
    }

    public void openMoreUrl() {
        try {
            // moreUrl is used as the developer id; before any config sets it, the link ends in
            // "null".
            Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=" + moreUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
            BriviBexLog.logDebugTagged(tag, "more Url: "+moreUrl);
            if (analytics != null) {
                Map<String, String> map = new HashMap<>();
                map.put("ad", moreUrl);
                analytics.trackEventWithData("MLU_HouseExitMoreClick", new JSONObject(map).toString());
            }
        } catch (Exception ex) {
            BriviBexLog.logDebugTagged(tag, "Exception:" + ex);
        }
    }

    // Load ad config from the backend asynchronously
    public void fetchAdConfig(Context context) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    BriviBexLog.logDebugTagged(tag, adConfigUrl);
                    // A blocking call, allowed here because it runs on this worker thread;
                    // string() below reads and closes the body.
                    Response response = client.newCall(new Request.Builder().url(adConfigUrl).build()).execute();
                    BriviBexLog.logDebugTagged(tag, "isSuccessful:"+response.isSuccessful());
                    if (response.isSuccessful()){
                        String adConfig = response.body().string();
                        // The cache is written before parsing, so a config that fails to parse
                        // still replaces the cached copy.
                        FileUtil.writeFileText(context, adConfig, "AdConfig");
                        // Parsing runs on this worker thread, so adWeights gets updates
                        // concurrently with UI-thread reads, which the concurrent map allows.
                        parseAdConfig(adConfig);
                    } else{
                        BriviBexLog.logDebugTagged(tag, "okHttp is request error");
                        response.close();
                    }
                } catch (IOException e){
                    BriviBexLog.logDebugTagged(tag, e.getMessage());
                }
            }
        });
        thread.start();
    }

    //下载广告图片
    public void downloadAdImage(Context context, String intermediatePath, String fileName) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    // For example, the base URL + "FullAds/" + "com.x.game_full1_3" + ".jpg".
                    String adImageUrl = adImageBaseUrl + intermediatePath + fileName + ".jpg";
                    BriviBexLog.logDebugTagged(tag, adImageUrl);
                    Response response = client.newCall(new Request.Builder().url(adImageUrl).build()).execute();
                    BriviBexLog.logDebugTagged(tag, "isSuccessful:" +response.isSuccessful());
                    if (response.isSuccessful()){
                        byte[] imageByte = response.body().bytes();
                        BriviBexLog.logDebugTagged(tag, "imageByte:"+imageByte.length);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                        // The image is saved under the bare ad name, which is the key that
                        // getAvailableAds checks and the dialogs load.
                        FileUtil.saveBitmap(context, bitmap, fileName);
                    } else{
                        BriviBexLog.logDebugTagged(tag, "okHttp is request error");
                        response.close();
                    }
                } catch (IOException e){
                    BriviBexLog.logDebugTagged(tag, "IOException: "+e.getMessage());
                }
            }
        });
        thread.start();
    }

    // Check which full house ads are available, and which are not yet installed and eligible
    public Map<String, Integer> getAvailableAds() {
        Map<String, Integer> fullHouseAdsMap = new HashMap<>();

        for (Map.Entry<String, Integer> entry : adWeights.entrySet()) {
            String key = entry.getKey();
            // The package is the text before the first underscore of the key.
            String packageName = key.substring(0, key.indexOf("_"));

            // Ads for apps already installed are skipped unless BriviBexActivity.showInstalledAds
            // allows them.
            if (BriviBexUtils.isPackageInstalled(activity, packageName) && !BriviBexActivity.showInstalledAds) {
                BriviBexLog.logDebugTagged(tag, "Install:"+packageName);
                continue;
            }

            // Only ads whose image has already been downloaded are candidates.
            if (FileUtil.fileExists(activity, key)){
                BriviBexLog.logDebugTagged(tag, "Ad:" + key);
                fullHouseAdsMap.put(entry.getKey(), entry.getValue());
            }
        }
        if (fullHouseAdsMap.size() > 1) {
            BriviBexLog.logDebugTagged(tag, "Remove LastShowAd:"+ lastShownAd);
            // With two or more candidates the last shown ad is removed; with exactly one candidate
            // it stays, even if it was just shown.
            fullHouseAdsMap.remove(lastShownAd);
        }
        else if (adWeights.size() > 0 && fullHouseAdsMap.size() < 1) {
            // If weights exist but nothing qualifies, for example because every app is installed
            // or no image has downloaded yet, all known ads are returned, including ones without
            // an image on disk.
            fullHouseAdsMap.putAll(adWeights);
        }
        BriviBexLog.logDebugTagged(tag, "fullHouseAdsMap:" + fullHouseAdsMap.size());
        return fullHouseAdsMap;
    }

    // Update the full house ads config
    public void parseAdConfig(String rawJson) {
        BriviBexLog.logDebugTagged(tag, "UpdateAdConfig:"+rawJson);
        try {
            JSONObject json = new JSONObject(rawJson);
            if (json.has("fullAds")) {
                JSONArray fullHouseAds = json.getJSONArray("fullAds");

                for (int i = 0; i< fullHouseAds.length(); ++i) {
                    JSONArray adData = fullHouseAds.getJSONArray(i);
                    // Each entry is [package, id, weight], and shorter entries are skipped. In
                    // portrait, ["com.x.game","3",5] gives key "com.x.game_full1_3" with weight 5.
                    if(adData.length()>2) {
                        String adName;
                        if (isPortrait){
                            adName = adData.getString(0)+"_full1_" +adData.getString(1);
                        }else {
                            adName = adData.getString(0)+"_full2_" +adData.getString(1);
                        }
                        // put overwrites any weight already lowered by recordAdShown, resetting it
                        // to the config value on every parse.
                        adWeights.put(adName, adData.getInt(2));

                        // An image is downloaded only when missing, so a changed image under the
                        // same name is not fetched again.
                        if (!FileUtil.fileExists(activity, adName)){
                            downloadAdImage(activity, "FullAds/", adName);
                        }
                    }
                }
            }

            if (json.has("moreUrl")) {
                JSONArray moreUrls = json.getJSONArray("moreUrl");
                // An empty array makes nextInt(0) throw; the catch below absorbs it, and the full
                // ads parsed above remain.
                moreUrl = moreUrls.getString(new Random().nextInt(moreUrls.length()));
            }
        }
        catch (Throwable t) {
            // Catching Throwable turns any parse failure into a log line; entries parsed before
            // the failure stay in adWeights.
            BriviBexLog.logDebugTagged(tag, "Could not parse malformed JSON: " + rawJson);
        }
    }

    // Update the weight sum when an ad is shown
    public void recordAdShown(String adName) {
        BriviBexLog.logDebugTagged(tag, "UpdateAdHouseFullAdWeightSum:"+adName);

        // Stored even if the name is not in adWeights.
        lastShownAd = adName;
        for (Map.Entry<String, Integer> entry : adWeights.entrySet()) {
            if (entry.getKey().equals(adName)) {
                // The weight drops by one per showing but never below 1, so 3 becomes 2, then 1,
                // then stays at 1, and every ad remains pickable.
                if(entry.getValue() > 1)
                    adWeights.put(adName, entry.getValue()-1);
                break;
            }
        }
    }

}
