/*
 * Values travel by ordinal, so adding or reordering constants changes the numbers the receiver
 * gets.
 */
package com.taldelor.api.voichannel;

/**
 * 语聊错误类型，以序号发给Unity
 */
public enum ErrorType {
    ErrorUnknown,
    ErrorNetworkInvalid,
    ErrorInvalidUserID,
    ErrorUserIDInUse,
    ErrorServerIsFull,
    ErrorWrongPassword,
    ErrorChannelIsFull,
    ErrorChannelIsNotExist,
    ErrorPermissionDenial,
    ErrorAppNotExsit,
    ErrorUserNotExsit
}
