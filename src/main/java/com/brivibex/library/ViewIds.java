/*
 * Each constant mirrors the generated R.id value of the same name, so tests can click the dialogs'
 * views.
 */
package com.brivibex.library;

/**
 * View ids that the ad dialogs look up in their layouts.
 */
public final class ViewIds {
    // The ad image, in both dialogs
    public static final int adImage = R.id.adImage;

    // Icons of the exit ad dialog
    public static final int exitIcon = R.id.exitIcon;
    public static final int exitCloseIcon = R.id.exitCloseIcon;
    /**
     * Opens the developer's store page.
     */
    public static final int moreIcon = R.id.moreIcon;

    // Close icon of the full house ad dialog
    public static final int fullAdCloseIcon = R.id.fullAdCloseIcon;
}
