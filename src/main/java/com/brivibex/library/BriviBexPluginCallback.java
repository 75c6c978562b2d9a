/*
 * Closing the exit dialog calls OnExitAdClosed; closing the full-screen ad calls
 * onInterstitialAdClosed with an ad type.
 */
package com.brivibex.library;

/**
 * What the ad dialogs tell the game. The game hands its own implementation to HouseAdsController.
 */
public interface BriviBexPluginCallback {
    void OnExitAdClosed();

    void onInterstitialAdClosed(String adType);
}
