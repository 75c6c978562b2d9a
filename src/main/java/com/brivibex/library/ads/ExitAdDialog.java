/*
 * Full-screen exit dialog that shows one house ad, drawn by weighted pick from
 * HouseAdsController.getAvailableAds() on every show and loaded from a local image file. Tapping
 * the image opens the store page for the package at the start of the ad name. The more icon opens
 * the controller's more URL, the close icon dismisses, and the exit icon ends the process.
 * Dismissal is posted to the UI thread and then reports OnExitAdClosed to the plugin callback.
 * show() must run onCreate before loadAd, because onCreate binds the image view that loadAd fills.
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

public class ExitAdDialog extends Dialog {

    // Project data
    private Activity activity;
    private HouseAdsController controller;
    private MaskImageView adImageView;

    // Ad data
    private String adName = "";
    /**
     * Kept so the bitmap on screen can be recycled once the next ad replaces it.
     */
    private Bitmap currentBitmap;

    public ExitAdDialog(Activity activity, HouseAdsController controller) {
        super(activity);
        this.activity = activity;
        this.controller = controller;
    }

    private void clickAd() {
        // Ad names have the form "<package>_full1_<id>", so the text before the first underscore
        // is the package: "com.x.game_full1_3" gives "com.x.game". With no underscore, for example
        // the initial empty name, indexOf returns -1 and substring throws.
        String packageName = adName.substring(0, adName.indexOf("_"));
        BriviBexLog.logDebugTagged("ExitDialog", "packageName : " + packageName);
        activity.runOnUiThread(() -> onPackageClicked(packageName));
    }

    private void clickMore() {
        // Acts only once an ad name has been loaded; the URL itself comes from the controller's
        // moreUrl.
        if (adName != null && adName.length() > 0) {
            BriviBexLog.logDebugTagged("ExitDialog", "moreUrl: "+adName);
            activity.runOnUiThread(() -> onMoreClicked());
        }
    }

    private void closeDialog() {
        dismiss();
    }

    private void exitApp() {
        // Ends the whole process with status 0 rather than only finishing the activity.
        System.exit(0);
    }

    private void onPackageClicked(String packageName) {
        controller.openStoreForPackage(packageName);
        if (controller.analytics != null) {
            Map<String, String> map = new HashMap<>();
            map.put("ad", adName);
            controller.analytics.trackEventWithData("MLU_HouseExitAdClick", new JSONObject(map).toString());
        }
        // The click goes to both the optional DataCollector and Umeng; the Umeng event carries
        // only the package name.
        MobclickAgent.onEvent(activity, "MLU_HouseExitAdClick", packageName);
    }

    private void onMoreClicked() {
        controller.openMoreUrl();
        MobclickAgent.onEvent(activity, "MLU_HouseExitMoreClick", adName);
    }

    private void onDismissed() {
        // Must call super.dismiss(), because this class's dismiss() only posts back to this
        // method, and calling it here would loop forever.
        super.dismiss();
        BriviBexPluginCallback callback = controller.callback;
        if (callback != null) {
            callback.OnExitAdClosed();
        }
    }

    private void onAdImageClick(View view) {
        clickAd();
    }

    private void onExitClick(View view) {
        exitApp();
    }

    private void onCloseClick(View view) {
        closeDialog();
    }

    private void onMoreClick(View view) {
        clickMore();
    }

    private void loadAd() {
        // The weighted pick only sees eligible ads, and the controller leaves out the last shown
        // ad whenever two or more are eligible.
        adName = BriviBexUtils.pickWeighted(controller.getAvailableAds());
        BriviBexLog.logDebugTagged("ExitDialog", "loadAd:" + adName);
        Bitmap bitmap = FileUtil.loadBitmap(activity, adName);
        // When the image can't be loaded, the view keeps what it showed before and no impression
        // is recorded or tracked.
        if (bitmap != null) {
            // Marking the bitmap as 160 dpi makes the view scale it up by the screen density when
            // drawing, for example twice on a 320 dpi screen.
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            adImageView.setImageBitmap(bitmap);
            //dispose of old bitmap
            if (currentBitmap != null && ! currentBitmap.isRecycled()) {
                // The old bitmap is recycled only after the new one is set, so the view never
                // draws a recycled bitmap.
                currentBitmap.recycle();
            }
            currentBitmap = bitmap;
            // Update weight sum
            controller.recordAdShown(adName);
            if (controller.analytics != null) {
                Map<String, String> map = new HashMap<>();
                map.put("ad", adName);
                controller.analytics.trackEventWithData("MLU_HouseExitAdShowed", new JSONObject(map).toString());
            }
        } else {
            BriviBexLog.logDebugTagged("ExitDialog", "bitmap:" + currentBitmap);
        }
    }

    @Override
    public void dismiss() {
       // Posting to the UI thread lets dismiss() be called from any thread; closeDialog also
       // arrives here.
       activity.runOnUiThread(() -> onDismissed());
    }

    @Override
    public void show() {
        // super.show() has to come first, because the first show triggers onCreate, which binds
        // adImageView before loadAd writes to it.
        super.show();
        loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflate and set the layout for the dialog.
        View view = LayoutInflater.from(getContext()).inflate(DialogLayouts.exitDialogLayout, null);
        setContentView(view);
        // A transparent window background and match-parent size let the inflated layout cover the
        // whole screen with its own styling.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The generic findViewById is cast to MaskImageView, so the layout must declare each of
        // these ids with that view type.
        adImageView = view.findViewById(ViewIds.adImage);
        adImageView.setOnClickListener(v -> onAdImageClick(v));

        MaskImageView exitIcon = view.findViewById(ViewIds.exitIcon);
        exitIcon.setOnClickListener(v -> onExitClick(v));
        MaskImageView closeIcon = view.findViewById(ViewIds.exitCloseIcon);
        closeIcon.setOnClickListener(v -> onCloseClick(v));
        MaskImageView moreIcon = view.findViewById(ViewIds.moreIcon);
        moreIcon.setOnClickListener(v -> onMoreClick(v));
    }
}
