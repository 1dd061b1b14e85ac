/*
 * Point-in-rectangle hit test that delegates to libGDX Rectangle.contains.
 */
package com.vellelia.game9;

import com.badlogic.gdx.math.Rectangle;

public class TouchUtils {

	/**
	 * True when the point lies inside the rectangle, edges included.
	 */
	public static boolean contains(Rectangle r, float x, float y) {
		return r.contains(x, y);
	}
}
