package com.google.firebase.p;

import androidx.annotation.Nullable;

import c.a_2;

public final class f_2 {
    @Nullable
    public static String a() {
        // Returns null instead of throwing when class c.a_2 is absent at runtime.
        try {
            return a_2.e.toString();
        } catch (NoClassDefFoundError ex) {
            return null;
        }
    }
}
