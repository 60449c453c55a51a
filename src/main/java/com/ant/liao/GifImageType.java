/*
 * Names three GIF loading modes, each holding an int code in nativeInt.
 */
package com.ant.liao;

/**
 * 加载GifImage类型枚举
 */
public enum GifImageType {
    // 等待流完全加载完毕后，再开始解码
    WAIT_FINISH (0),
    // 有多少解码多少
    SYNC_DECODER (1),
    // 仅仅加载第一帧
    COVER (2);

    GifImageType(int i) {
        nativeInt = i;
    }

    final int nativeInt;
}
