/*
 * Holds a single payload field, set once in the constructor. Instances come from the nested
 * builder returned by b(): its b(...) stores the payload and its a() constructs the holder. c()
 * passes the holder to zze.zza to produce bytes. The static block builds one instance with a null
 * payload and discards it.
 */
package com.google.firebase.messaging.f1;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.firebase_messaging.zze;
import com.google.android.gms.internal.firebase_messaging.zzz;

public final class b_2 {
    private final com.google.firebase.messaging.f1.a_2 a;

    static {
        new a_2().a();
    }

    public static final class a_2 {
        private com.google.firebase.messaging.f1.a_2 a;

        a_2() {
            a = null;
        }

        @NonNull
        public a_2 b(@NonNull com.google.firebase.messaging.f1.a_2 payload) {
            this.a = payload;
            return this;
        }

        @NonNull
        public b_2 a() {
            return new b_2(a);
        }
    }

    b_2(com.google.firebase.messaging.f1.a_2 payload) {
        this.a = payload;
    }

    @NonNull
    public static a_2 b() {
        return new a_2();
    }

    @NonNull
    @zzz(zza = 1)
    public com.google.firebase.messaging.f1.a_2 a() {
        return a;
    }

    @NonNull
    public byte[] c() {
        return zze.zza(this);
    }
}
