/*
 * Holder for one gesture grid point: its coordinates, an index, and a state drawn from the three
 * STATE_ constants.
 */
package com.garnonia.zhifu.wallet.activity.modules.gesture;

public class GesturePoint {
	public static int STATE_NORMAL = 0;
	public static int STATE_SELECTED = 1;
	public static int STATE_ERROR = 2;

	public float x;
	public float y;
	public int index = 0;
	public int state = 0;

	public GesturePoint() {
	}

	public GesturePoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
