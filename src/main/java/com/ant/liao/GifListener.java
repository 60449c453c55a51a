package com.ant.liao;

/**
 * 监听Gif的帧数以及循环次数
 */
public interface GifListener {

    // 循环次数
    static final int LOOP_ONLY = 1;
    // 帧数
    static final int FRAME_COUNT_ONLY = 2;
    // 循环次数 + 帧数
    static final int LOOP_AND_FRAME_COUNT = 3;

    // 在GIF播放结束时调用
    void gifEnd(int loopCount);

    // 在GIF播放一帧时调用
    void frameCount(int frameCount);


}
