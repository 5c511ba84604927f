/*
 * Declares the pay plug-in a channel supplies; U8Pay builds it and forwards pay calls to it.
 */
package com.u8.sdk;

public interface IPay {
    void pay(PayParams params);
}
