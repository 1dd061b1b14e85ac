/*
 * Holds an oriented box built from an axis-aligned BoundingBox: a center that an optional offset
 * can shift, half extents, and three local axes that an optional matrix can rotate.
 */
package com.vellelia.game9;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public class BoundingBoxHelper
{
	// Oriented box: center, half extents and local axes
	Vector3 center = new Vector3();
	Vector3 halfExtents = new Vector3();
	Vector3 axisX = new Vector3();
	Vector3 axisY = new Vector3();
	Vector3 axisZ = new Vector3();

	private static float matrixBuffer[][] = new float[3][3];
	private static float matrixBufferAlt[][] = new float[3][3];
	private static Matrix4 tmpMatrix = new Matrix4();

	private static float scratchFloats[] = new float[3];
	private static final Vector3 origin = new Vector3();
	private static Quaternion tmpQuaternion = new Quaternion();

	private static final Vector3[] corners = new Vector3[3];
	private static final Vector3[] cornersAlt = new Vector3[3];
	private static Vector3 tmpVectorA = new Vector3(), tmpVectorB = new Vector3();

	BoundingBoxHelper() {
		reset();
	}

	void updateBounds(BoundingBox inBounds, Vector3 offset, Matrix4 inMatrix) {
		center.set(inBounds.getCenterX(), inBounds.getCenterY(), inBounds.getCenterZ());
		// Half of each dimension, e.g. a box from 0 to 4 on x gives 2.
		inBounds.getDimensions(halfExtents); halfExtents.scl(0.5f);
		// The offset is added in world terms and is not turned by the matrix.
		if (offset != null) center.add(offset);
		axisX.set(1,0,0); axisY.set(0,1,0); axisZ.set(0,0,1);
		if (inMatrix != null) {
			// Translation is cleared so that Vector3.mul only rotates and scales the axes; the
			// axes are not normalized, so scale in the matrix changes their length.
			tmpMatrix.set(inMatrix).setTranslation(0, 0, 0);
			axisX.mul(tmpMatrix); axisY.mul(tmpMatrix); axisZ.mul(tmpMatrix);
		}
	}

	void reset() {
		center.set(0,0,0);
		halfExtents.set(0,0,0);
		axisX.set(1,0,0); axisY.set(0,1,0); axisZ.set(0,0,1);
	}
}
