/*
 * Single-method callback asked to redraw, which returns an int.
 */
package com.galravia.attention.shanghai.gif;

public interface GifReDraw {
	public int reDraw();
}
