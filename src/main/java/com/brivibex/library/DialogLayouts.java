package com.brivibex.library;

/**
 * Fixed layout resource ids that the ad dialogs inflate in onCreate.
 */
public final class DialogLayouts {
    // Layout of the exit ad dialog
    public static final int exitDialogLayout = 0x7f080005;

    // Layout of the full house ad dialog
    public static final int fullAdDialogLayout = 0x7f080006;
}
