// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
package com.yxme.sdk;

public class InitResult {
}
