/*
 * Three GIF drawing modes, each carrying a fixed integer code in nativeInt.
 */
package com.galravia.attention.shanghai.gif;

public enum GifImageType {
	/**
	 * 不透明绘制，等待图片解码完毕才进行绘制，GIF会有短暂停顿。
	 */
	WAIT_FINISH(0),
	
	/**
	 * 透明绘制
	 */
	SYNC_DECODER(1),
	
	/**
	 * 不透明绘制，解码某帧图片的同时，绘制上一帧图片，GIF不会出现停顿。
	 */
	COVER(2);

	final int nativeInt;

	private GifImageType(int ni) {
		this.nativeInt = ni;
	}
}
