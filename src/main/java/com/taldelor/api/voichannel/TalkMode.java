/*
 * Freedom is ordinal 0 and AdministratorOnly 1; order matters.
 */
package com.taldelor.api.voichannel;

/**
 * 频道说话模式，以序号传给服务和Unity
 */
public enum TalkMode {
    Freedom,
    AdministratorOnly
}
