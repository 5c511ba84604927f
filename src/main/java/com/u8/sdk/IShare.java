/*
 * Declares the share plug-in a channel supplies; U8Share builds it and forwards share calls to it.
 */
package com.u8.sdk;

public interface IShare {
    void share(String platform, ShareParams params);
}
