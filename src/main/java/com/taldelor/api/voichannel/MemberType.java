/*
 * Common is ordinal 0 and Administrator 1; order matters.
 */
package com.taldelor.api.voichannel;

/**
 * 频道成员身份，以序号传给服务和Unity
 */
public enum MemberType {
    Common,
    Administrator
}
