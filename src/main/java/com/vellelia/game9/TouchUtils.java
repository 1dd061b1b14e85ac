package com.vellelia.game9;

import com.badlogic.gdx.math.Rectangle;

public class TouchUtils {

	/**
	 * True when the point lies inside the rectangle, edges included.
	 */
	public static boolean contains(Rectangle r, float x, float y) {
		return r.x <= x && x <= r.x + r.width && r.y <= y && y <= r.y + r.height;
	}
}
