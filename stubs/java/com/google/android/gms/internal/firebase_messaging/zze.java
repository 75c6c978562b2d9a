/*
 * Stand-in for firebase-messaging's internal protobuf encoder, whose served copy knows only
 * Firebase's own classes. It encodes each getter annotated with @zzz as the field of that number;
 * the values that b_2 holds are messages themselves, so each is written as a nested message.
 */
package com.google.android.gms.internal.firebase_messaging;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

public final class zze {
    public static byte[] zza(Object message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Method getter : message.getClass().getMethods()) {
            zzz field = getter.getAnnotation(zzz.class);
            Object value;
            try {
                value = field == null ? null : getter.invoke(message);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (value != null) {
                byte[] nested = zza(value);
                writeVarint(out, field.zza() << 3 | 2);
                writeVarint(out, nested.length);
                out.write(nested, 0, nested.length);
            }
        }
        return out.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) {
            out.write(value & 0x7f | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
