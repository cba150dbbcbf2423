package com.galravia.attention.shanghai.gif;

/**
 * Values passed to parseReturn; they don't follow event order: RETURN_FIRST is 1 and RETURN_FINISH
 * is 2.
 */
public interface GifAction {
	// 正常播放完GIF
	public static final int RETURN_FINISH = 2;
	// 播放第一帧，也表示GIF已经显示出来了
	public static final int RETURN_FIRST = 1;
	// 缓存完成，还没开始解码
	public static final int RETURN_CACHE_FINISH = 3;
	// 发生异常，或者解码过程中错误
	public static final int RETURN_ERROR = 4;

	// 每循环完成一次，就会回调一次该方法
	public abstract void loopEnd();

	// 解码状态回调，flag 为上面定义的 RETURN_* 常量之一
	public abstract void parseReturn(int flag);

}
