/*
 * Stand-in for firebase-messaging's internal annotation that gives a getter's protobuf field
 * number. The served package's encoder knows only Firebase's own classes, so zze here reads this.
 */
package com.google.android.gms.internal.firebase_messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface zzz {
    int zza();
}
