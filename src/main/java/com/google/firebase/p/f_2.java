package com.google.firebase.p;

import androidx.annotation.Nullable;

import kotlin.KotlinVersion;

public final class f_2 {
    @Nullable
    public static String a() {
        // Returns null instead of throwing when the Kotlin runtime is absent at runtime.
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ex) {
            return null;
        }
    }
}
