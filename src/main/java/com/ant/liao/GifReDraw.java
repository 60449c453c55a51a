package com.ant.liao;

/**
 * 包对外接口
 * 重绘 {@link GifView}
 */

public interface GifReDraw {
    // 根据gif帧设置View大小，重绘
    int reDraw();
}
