/*
 * Full-screen interstitial that shows one house ad, drawn by weighted pick from the controller on
 * every show and loaded from a local image file. Tapping the image opens the store page for the
 * ad's package. The close icon records a close event with the show time and then dismisses.
 * Dismissal is posted to the UI thread and reports onInterstitialAdClosed to the plugin callback.
 * hasAds() lets callers check the same candidate list before calling show().
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.brivibex.library.DialogLayouts;
import com.brivibex.library.ViewIds;
import com.brivibex.library.BriviBexPluginCallback;
import com.brivibex.library.util.FileUtil;
import com.brivibex.library.util.BriviBexLog;
import com.brivibex.library.util.BriviBexUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FullHouseAdDialog extends Dialog {
    // Project Data
    private Activity activity;
    private HouseAdsController controller;
    private MaskImageView adImageView;
    private Bitmap currentBitmap;

    private String adName = "";
    /**
     * Set in loadAd only when analytics is present, and sent with the close event; it stays empty
     * until an ad loads.
     */
    private String showTime = "";

    public FullHouseAdDialog(Activity activity, HouseAdsController controller) {
        super(activity);
        this.activity = activity;
        this.controller = controller;
    }

    private void clickAd() {
        // Takes the package as the text before the first underscore of "<package>_full1_<id>". A
        // name without an underscore, such as the initial empty one, makes substring throw.
        String packageName = adName.substring(0, adName.indexOf("_"));
        BriviBexLog.logDebugTagged("FullHouseAdDialog", "packageName: "+packageName);
        activity.runOnUiThread(() -> onPackageClicked(packageName));
    }

    private void onAdClosed() {
        if (controller.analytics != null) {
            Map<String, String> map = new HashMap<>();
            map.put("showTime", showTime);
            map.put("ad", adName);
            controller.analytics.trackEventWithData("MLU_HouseFullAdClosed", new JSONObject(map).toString());
        }
        // Tracking happens before dismiss(), while adName and showTime still hold the ad just
        // closed.
        dismiss();
    }

    private void onPackageClicked(String packageName) {
        controller.openStoreForPackage(packageName);
        if (controller.analytics != null) {
            Map<String, String> map = new HashMap<>();
            map.put("ad", adName);
            controller.analytics.trackEventWithData("MLU_HouseFullAdClick", new JSONObject(map).toString());
        }
        MobclickAgent.onEvent(activity, "MLU_HouseFullAdClick", packageName);
    }

    private void onDismissed() {
        // Must call super.dismiss(), because the overridden dismiss() only posts back here.
        super.dismiss();
        BriviBexPluginCallback callback = controller.callback;
        if (callback != null) {
            callback.onInterstitialAdClosed("FullHosuse");
        }
    }

    private void onAdImageClick(View view) {
        clickAd();
    }

    private void onCloseClick(View view) {
        onAdClosed();
    }

    private void loadAd() {
        // The candidate map leaves out the last shown ad whenever two or more ads are eligible, so
        // consecutive shows differ.
        adName = BriviBexUtils.pickWeighted(controller.getAvailableAds());
        BriviBexLog.logDebugTagged("FullHouseAdDialog", "loadAd:" + adName);
        Bitmap bitmap = FileUtil.loadBitmap(activity, adName);
        // When the image can't be loaded, nothing is recorded and showTime keeps its previous
        // value.
        if (bitmap != null) {
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            // The density set above makes the view scale the image from 160 dpi up to the screen
            // density.
            adImageView.setImageBitmap(bitmap);
            //dispose of old bitmap
            if (currentBitmap != null && ! currentBitmap.isRecycled()) {
                // The old bitmap is recycled only after the view has switched to the new one.
                currentBitmap.recycle();
            }
            currentBitmap = bitmap;
            // Update weight sum
            controller.recordAdShown(adName);
            if (controller.analytics != null) {
                // Timestamp of this impression, later sent with MLU_HouseFullAdClosed.
                showTime = BriviBexUtils.currentTimeString();
                Map<String, String> map = new HashMap<>();
                map.put("ad", adName);
                controller.analytics.trackEventWithData("MLU_HouseFullAdShowed", new JSONObject(map).toString());
            }
        } else {
            BriviBexLog.logDebugTagged("FullHouseAdDialog", "bitmap:" + currentBitmap);
        }
    }


    public boolean hasAds() {
        // This can be true with no image on disk, because getAvailableAds falls back to every
        // known ad when none qualify.
        return controller.getAvailableAds().size() > 0;
    }

    @Override
    public void dismiss() {
        activity.runOnUiThread(() -> onDismissed());
    }

    @Override
    public void show() {
        // The first show runs onCreate, which binds adImageView before loadAd fills it.
        super.show();
        loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflate and set the layout for the dialog.
        View view = LayoutInflater.from(getContext()).inflate(DialogLayouts.fullAdDialogLayout, null);
        setContentView(view);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        adImageView = view.findViewById(ViewIds.adImage);
        adImageView.setOnClickListener(v ->onAdImageClick(v));
        MaskImageView closeIcon = view.findViewById(ViewIds.fullAdCloseIcon);
        closeIcon.setOnClickListener(v->onCloseClick(v));
    }


    public void onAdRequested(String adName) {

    }
}
