/*
 * Behaves exactly as ImageView; its constructor is the two-argument one that inflating a layout
 * calls with the XML attributes.
 */
package com.brivibex.library.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view that the ad dialogs' layouts use for the ad and its icons.
 */
public class MaskImageView extends ImageView {
    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
