/*
 * Checks that f_2.a() equals the Kotlin runtime's major.minor.patch, and that the b_2 built around
 * an a_2 gives back that same a_2 and the bytes shown.
 */
package com.google.firebase.messaging.f1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.p.f_2;

import kotlin.KotlinVersion;

import org.junit.Test;

public class FirebasePiecesTest {
    @Test
    public void kotlinVersionIsTheRuntimesOwn() {
        assertEquals(KotlinVersion.CURRENT.getMajor() + "." + KotlinVersion.CURRENT.getMinor() + "."
                + KotlinVersion.CURRENT.getPatch(), f_2.a());
    }

    @Test
    public void holderKeepsItsPayloadAndEncodesItAsField1() {
        a_2 payload = new a_2();
        b_2 holder = b_2.b().b(payload).a();

        assertSame(payload, holder.a());
        // field 1, length-delimited, holding the payload's empty message
        assertArrayEquals(new byte[] {0x0a, 0x00}, holder.c());
        // 0x0a is field 1 shifted left three, ored with wire type 2: 8 | 2 = 10; with nothing set,
        // no bytes result.
        assertArrayEquals(new byte[0], b_2.b().a().c());
    }
}
