/*
 * Callback for playback end, flagged by one of the three constants, and for the number of frames
 * played.
 */
package com.galravia.attention.shanghai.gif;

public interface GifListener {
	public static final int LOOP_ONLY = 1;
	public static final int FRAME_COUNT_ONLY = 2;
	public static final int LOOP_AND_FRAME_COUNT = 3;
	
	// 播放完后回调
	public abstract void gifEnd(int flag);
	
	// 返回播放的帧数
	public abstract void frameCount(int count);

}
