package com.google.firebase.messaging.f1;

/**
 * The payload that b_2 holds. It has no fields of its own, so it encodes as an empty message.
 */
public final class a_2 {
}
