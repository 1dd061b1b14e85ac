/*
 * Holds one drawable model instance: its asset names, the meshes, textures and shader fetched from
 * GameAssets.assetManager, a model matrix built from origin, rotation, position and scale, and
 * bounds and material settings. The expected sequence is setAssetNames, setInfo, then loadAssets,
 * which fetches the assets, rebuilds the transform and, when asked, the inverse transform and
 * bounds. After that, render or renderDepth draws it each frame and intersectRay tests a line
 * segment against its triangles. dispose comes last. Scratch vectors and matrices are static and
 * shared by every instance, so these methods assume one caller at a time.
 */
package com.vellelia.game9;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.nio.FloatBuffer;

// Mesh + material + bounds
public class ShadedMesh {
	
	/**
	 * Shared scratch vector, used by updateBounds, intersectRay and renderDepth. intersectRay
	 * keeps its closest hit here until the loop ends, so nothing else may touch it during that
	 * loop.
	 */
	static Vector3 tmpVertex = new Vector3();
	static Matrix4 tmpModelView = new Matrix4(); // temporary matrix to avoid GC
	static Matrix4 tmpProjection = new Matrix4(); // temporary matrix to avoid GC
	static Matrix4 tmpNormal = new Matrix4(); // temporary matrix to avoid GC
	
	private static final Plane tmpPlane = new Plane(new Vector3(), 0);    // temp plane instance
	private static final Vector3 tmpHitPoint = new Vector3();    // temp Vector3 instance
	private static final Vector3 tmpEdgeA = new Vector3();    // temp Vector3 instance
	private static final Vector3 tmpEdgeB = new Vector3();    // temp Vector3 instance
	private static final Vector3 tmpToHit = new Vector3();    // temp Vector3 instance
	static float[] tmpDistance = new float[1];

	final static Vector3 tmpV0 = new Vector3();
	final static Vector3 tmpV1 = new Vector3();
	final static Vector3 tmpV2 = new Vector3();
	/**
	 * Reused by every intersectRay call; its origin and direction are overwritten on each query,
	 * so the starting values never matter.
	 */
	final static Ray downRay   = new Ray(new Vector3(0.0f, 0.0f, 0.0f), new Vector3(0.0f, -1.0f, 0.0f));
	
	private static Vector3 tmpRayStart = new Vector3();
	private static Vector3 tmpRayEnd   = new Vector3();
	private static Vector3 tmpRayDir   = new Vector3();
	
	private static Vector3 tmpSegHit   = new Vector3();
	private static Vector3 tmpScratch  = new Vector3();
	private static Plane   tmpTriPlane = new Plane();
	
	/**
	 * Per-frame scratch for render's lighting uniforms, shared by all instances.
	 */
	static Vector3 lightDirection = new Vector3();
	static Vector3 lightPosition = new Vector3();
	static Vector3 viewDirection = new Vector3();
	
	// Mesh data
	Mesh mesh = null;
	
	// Material data
	Texture texture = null;
	Texture bumpTexture = null;
	Texture skinTexture = null;
	ShaderProgram shader = null;
	/**
	 * Model matrix, rebuilt by updateTransform and read by render, renderDepth, updateBounds and
	 * intersectRay.
	 */
	Matrix4 transform = new Matrix4(); 
	Matrix4 tmpMatrix = new Matrix4();
	/**
	 * Only recomputed in loadAssets when recalcBounds is true. render and intersectRay read
	 * whatever value it last received, so it lags behind any later updateTransform call.
	 */
	Matrix4 inverseTransform = new Matrix4(); 
	
	// Bounds info
	BoundingBox localBounds = new BoundingBox();
	BoundingBox worldBounds = new BoundingBox();
	BoundingBoxHelper boundsCalc = new BoundingBoxHelper();

	// Optional mesh used for ray intersection
	Mesh collisionMesh = null;
	
	// Visibility
	boolean visible = true;
	boolean blended = false;
	
	// Rendering
	boolean lightingEnabled = true;
	boolean fogEnabled = true;
	boolean colorMultEnabled = false;
	boolean colorVecEnabled = false;
	boolean textureShiftEnabled = false;
	boolean outlineEnabled = true;
	float outlineDotFactor = 0.15f;
	
	/**
	 * Largest distance of a scaled vertex from the mesh's own origin, ignoring position and
	 * rotation.
	 */
	float boundRadius = 0.0f;
	float cameraDistanceSq = 0.0f;
	
	float rotationY = 0.0f;
	float rotationX = 0.0f;
	float rotationZ = 0.0f;
	
	float colorMult = 1.0f;
	float textureShiftU = 0.0f;
	float textureShiftV = 0.0f;
	
	float textureShiftRateU = 0.0f;
	float textureShiftRateV = 0.0f;
	
	ModelEntity info = null;
	int parentIndex = -1;
	
	// Transform modifiers
	Vector3 origin = new Vector3(0.0f, 0.0f, 0.0f);
	Vector3 position = new Vector3(0.0f, 0.0f, 0.0f);
	Vector3 scale = new Vector3(1.0f, 1.0f, 1.0f);
	/**
	 * True unless all three scale components are exactly 1.0f, compared without tolerance.
	 */
	boolean isScaled = false;
	/**
	 * Fourth component of every material colour uniform sent by render.
	 */
	float alpha = 1.0f;
	
	// Material properties
	Vector3 ambientColor = new Vector3(1.0f, 1.0f, 1.0f); 
	Vector3 diffuseColor = new Vector3(1.0f, 1.0f, 1.0f);
	Vector3 specularColor = new Vector3(1.0f, 1.0f, 1.0f);
	float specularPower = 1.0f;
	Color outlineColor = new Color(0.0f, 0.0f, 0.0f, 0.85f);
	
	// Special material colours
	int materialMode = 0;
	Vector3 altAmbient = new Vector3(0.0f, 0.0f, 0.0f); 
	Vector3 altDiffuse = new Vector3(0.0f, 0.0f, 0.0f);
	
	// Asset names
	String meshName = null;
	String collisionMeshName = null;
	String textureName = null;
	String bumpName = null;
	String skinName = null;
	String shaderName = null;
	
	// State flags
	boolean loaded = false;
	
	ShadedMesh() {
	}
	
	void setAssetNames(String mesh, String texture, String bump, String shader, String collisionMesh) {
		
		meshName = mesh;
		textureName = texture;
		bumpName = bump;
		shaderName = shader;
		collisionMeshName = collisionMesh;
		
	}
	
	/**
	 * Every name except meshName and shaderName may be null, in which case that asset is skipped.
	 * meshName and shaderName are passed to the asset manager as they are, so those assets must
	 * already be loaded there.
	 */
	void loadAssets(boolean recalcBounds) {
		
		loaded = false;
		mesh = GameAssets.assetManager.get(meshName, Mesh.class);
		
		if (textureName != null) {
			texture = GameAssets.assetManager.get(textureName, Texture.class);
		}

		if (bumpName != null) {
			bumpTexture = GameAssets.assetManager.get(bumpName, Texture.class);
		}
		if (skinName != null) {
			skinTexture = GameAssets.assetManager.get(skinName, Texture.class);
		}
		
		shader = GameAssets.assetManager.get(shaderName, ShaderProgram.class);
		
		if (collisionMeshName != null) {
			collisionMesh = GameAssets.assetManager.get(collisionMeshName, Mesh.class);
		}
		
		updateTransform();
		if (recalcBounds) {
			// The inverse is taken after updateTransform, so it matches the freshly built matrix.
			// updateBounds runs only in this branch.
			inverseTransform.set(transform).inv();
			updateBounds();
		}
	}
	
	/**
	 * Each call multiplies onto the right, so a vertex is scaled first, then moved by position,
	 * then rotated Z, Y, X, then moved by origin. For example, with rotationY 90 and position
	 * (1,0,0), the mesh origin lands at (0,0,-1), because position is applied in the rotated
	 * frame.
	 */
	void updateTransform() {
		
		// Set up identity transformation.
		transform.idt();
		transform.translate(origin);
		transform.rotate(1, 0, 0, rotationX);
		transform.rotate(0, 1, 0, rotationY);
		transform.rotate(0, 0, 1, rotationZ);
		transform.translate(position);
		transform.scale(scale.x, scale.y, scale.z);
		
		// isScaled is derived from scale here, so it only changes when updateTransform runs.
		if ((scale.x == 1.0f) && (scale.y == 1.0f) && (scale.z == 1.0f)) {
			isScaled = false;
		} else {
			isScaled = true;
		}
	}
	
	void setInfo(ModelEntity entity) {
		info = entity;
	}
	
	/**
	 * Requires info to be set, since its flags are read without a null check. Throws
	 * GdxRuntimeException for a mesh with no vertices.
	 */
	void updateBounds() {
		
		int vertexCount;
		FloatBuffer verticesBuffer;
		int pos, step;
		
		// Calculate the bounds
		mesh.calculateBoundingBox(localBounds);
		
		// Apply model scaling and position in local space
		localBounds.min.scl(scale).add(position);
		// Only scale and position are applied here, not rotation or origin. boundsCalc then maps
		// these local bounds through the full transform.
		localBounds.max.scl(scale).add(position);
		
		// Shrink the bounds horizontally for flagged models of variant 11
		
		if ((info.flags & 0x1000) != 0) {
			// The multiply scales about the x=0 and z=0 axes, not the box centre; for example
			// min.x -5 and max.x 3 become -1 and 0.6.
			if (info.variant == 11) {
				localBounds.min.x *= 0.2f;
				localBounds.max.x *= 0.2f;
				localBounds.min.z *= 0.2f;
				localBounds.max.z *= 0.2f;
			}
		}
		
		// Transform the bounds with the model matrix
		boundsCalc.updateBounds(localBounds, null, transform);
		
		// This check comes after localBounds is already changed, so a zero-vertex mesh leaves
		// localBounds updated but worldBounds and boundRadius untouched.
		vertexCount = mesh.getNumVertices();
		
		if (vertexCount == 0) {
			throw new GdxRuntimeException("No vertices defined");
		}
		
		verticesBuffer = mesh.getVerticesBuffer();
		
		worldBounds.inf();
		
		// Attribute offset and vertex size are in bytes, so dividing by 4 gives float indices. For
		// example, a 32-byte vertex gives a step of 8 floats.
		pos = mesh.getVertexAttribute(VertexAttributes.Usage.Position).offset / 4;
		step = mesh.getVertexSize() / 4;
		
		boundRadius = 0.0f;
		
		for (int i = 0; i < vertexCount; ++i) {
			tmpVertex.set(verticesBuffer.get(pos), verticesBuffer.get(pos + 1), verticesBuffer.get(pos + 2));

			// Scale the vertices
			tmpVertex.scl(scale);
			// Squared lengths are compared to avoid a sqrt per vertex; the single sqrt follows the
			// loop.
			float rr = tmpVertex.len2();
			if (boundRadius < rr) {
				boundRadius = rr;
			}
			
			// The vertex is read again unscaled, because transform already contains the scale.
			tmpVertex.set(verticesBuffer.get(pos), verticesBuffer.get(pos + 1), verticesBuffer.get(pos + 2));
			tmpVertex.mul(transform);
			worldBounds.ext(tmpVertex);
			pos += step;
		}
		
		boundRadius = (float)Math.sqrt(boundRadius);
		
	}
	
	/**
	 * Uses static scratch fields, so it is not reentrant. out is written only on a hit and may be
	 * null.
	 */
	public static boolean intersectTriangle (final Ray ray, final Vector3 t1, final Vector3 t2, final Vector3 t3, Vector3 out) {
        tmpPlane.set(t1, t2, t3);
        // Three collinear or coincident points give a zero normal, so they are rejected before the
        // plane test.
        if (tmpPlane.normal.isZero()) {
            return false;
        }

        if (!Intersector.intersectRayPlane(ray, tmpPlane, tmpHitPoint)) {
            return false;
        }

        // Barycentric test of the hit point
        tmpEdgeA.set(t3).sub(t1);
        // u weights edge t1→t3 and v weights edge t1→t2. For t1 (0,0,0), t3 (1,0,0), t2 (0,0,1)
        // and hit (0.25,0,0.25), u and v are 0.25, inside. A hit at (0.75,0,0.5) gives u+v 1.25,
        // outside.
        tmpEdgeB.set(t2).sub(t1);
        tmpToHit.set(tmpHitPoint).sub(t1);
        final float d00 = tmpEdgeA.dot(tmpEdgeA);
        final float d01 = tmpEdgeA.dot(tmpEdgeB);
        final float d02 = tmpEdgeA.dot(tmpToHit);
        final float d11 = tmpEdgeB.dot(tmpEdgeB);
        final float d12 = tmpEdgeB.dot(tmpToHit);
        final float denom = (d00 * d11 - d01 * d01);
        // Zero only when the two edges are parallel, which the normal check above normally already
        // catches.
        if (denom == 0){
            return false;
        }
        final float u = (d11 * d02 - d01 * d12) / denom;
        final float v = (d00 * d12 - d01 * d02) / denom;
        // The edges are inclusive, so a hit exactly on an edge or corner counts.
        if (u >= 0 && v >= 0 && u + v <= 1.0f) {
            if (out != null) {
                out.set(tmpHitPoint);
            }
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * out must be non-null, since intersectTriangle writes each hit into it. On a hit it ends as
	 * the nearest point in world space, and normal, if given, as that triangle's world-space unit
	 * normal. On a miss out may still hold a hit point from mesh space.
	 */
	boolean intersectRay(Vector3 start, Vector3 end, Vector3 out, Vector3 normal) {
		
		boolean hit = false;
		
		float closestDistance = Float.MAX_VALUE;
		
		// The segment is moved into mesh space so the cached, untransformed vertices can be tested
		// directly.
		tmpRayStart.set(start).mul(inverseTransform);
		tmpRayEnd.set(end).mul(inverseTransform);
		tmpRayDir.set(tmpRayEnd).sub(tmpRayStart);
		
		downRay.set(tmpRayStart, tmpRayDir);
		downRay.direction.nor();
		
		MeshCache.MeshData mdata;
		
		// The cache is keyed by meshName, so every instance sharing that name tests the same
		// triangles. They come from whichever instance filled the entry first, preferring its
		// collisionMesh.
		if (MeshCache.hasMesh(meshName)) {
			mdata = MeshCache.getMesh(meshName);
		} else {
			
			// Not cached yet: fill a new entry from the mesh
			mdata = MeshCache.createMesh(meshName);
			
			// offset is floats per vertex and count is vertices. The array is only reallocated
			// when too small, so a reused entry may be longer than needed.
			Mesh meshSrc = (collisionMesh != null) ? collisionMesh : mesh;
			mdata.offset = meshSrc.getVertexSize() / 4;
			mdata.count = meshSrc.getNumVertices();
			
			if ((mdata.vertices == null) || (mdata.vertices.length < mdata.count * mdata.offset)) {
				mdata.vertices = null;
				mdata.vertices = new float[mdata.count * mdata.offset];
			}
			meshSrc.getVertices(mdata.vertices);
		}
		
		// Reads the data as an unindexed triangle list: each three consecutive vertices form one
		// triangle, with x, y, z taken from the first three floats of each vertex.
		for (int s = 0; s < mdata.count; s += 3) {
			
			int v0 = s * mdata.offset;
			int v1 = (s + 1) * mdata.offset;
			int v2 = (s + 2) * mdata.offset;
			
			tmpV0.set(mdata.vertices[v0 + 0], mdata.vertices[v0 + 1], mdata.vertices[v0 + 2]);
			tmpV1.set(mdata.vertices[v1 + 0], mdata.vertices[v1 + 1], mdata.vertices[v1 + 2]);
			tmpV2.set(mdata.vertices[v2 + 0], mdata.vertices[v2 + 1], mdata.vertices[v2 + 2]);
			
			tmpTriPlane.set(tmpV0, tmpV1, tmpV2);
			// The segment-plane test limits hits to triangles whose plane lies between start and
			// end. The ray test then checks that the point is inside the triangle.
			if (Intersector.intersectSegmentPlane(tmpRayStart, tmpRayEnd, tmpTriPlane, tmpSegHit)) {
				
				if (intersectTriangle(downRay, tmpV0, tmpV1, tmpV2, out)) {

					// Get the distance to the point on the triangle
					tmpV0.set(out);
					// Distances are compared in mesh space. Every hit lies on the same line, and
					// an affine map keeps their order along it, so the nearest point here is also
					// nearest in world space.
					float distance = tmpV0.sub(downRay.origin).len2();

					if (distance < closestDistance) {
						tmpVertex.set(out);
						tmpScratch.set(tmpTriPlane.normal);
						closestDistance = distance;
					}

					// Collision
					hit = true;
				}
				
			}
		}
			
		if (hit) {
			
			if (normal != null) {
				// the closest triangle's normal, turned from mesh space to world space
				normal.set(tmpScratch).rot(transform).nor();
			}
			
			// Copied back from tmpVertex, because out holds the last hit found, which may not be
			// the closest.
			out.set(tmpVertex);
			out.mul(transform);
		}
		
		return hit;
	}
	
	/**
	 * setUniform calls act on the bound program, so shader is expected to be bound already. Each
	 * optional uniform is set only when the shader declares it.
	 */
	void render(Camera camera) {
		
		tmpModelView.set(camera.view).mul(transform);
		tmpProjection.set(camera.projection);
		
		shader.setUniformMatrix("u_mvMatrix", tmpModelView);
		shader.setUniformMatrix("u_pMatrix", tmpProjection);
		
		if (lightingEnabled) {
			
			// Light direction and view position are moved into model space so the shader can light
			// in mesh coordinates.
			lightDirection.set(World.lightDirection.x, World.lightDirection.y, World.lightDirection.z);
			lightPosition.set(World.lightDirection.x, World.lightDirection.y, World.lightDirection.z);
			lightPosition.mul(camera.view);
			viewDirection.set(camera.position.x, camera.position.y, camera.position.z);
			
			// Vector3.mul applies the matrix's translation too. Zeroing M03, M13 and M23 leaves
			// only rotation and scale, which is what a direction needs.
			tmpNormal.set(transform);
			tmpNormal.val[Matrix4.M03] = 0.0f;
			tmpNormal.val[Matrix4.M13] = 0.0f;
			tmpNormal.val[Matrix4.M23] = 0.0f;
			lightPosition.mul(tmpNormal);
			
			// The camera position is a point, so the full inverse, translation included, is
			// applied before the translation is cleared for lightDirection.
			tmpNormal.set(inverseTransform);
			viewDirection.mul(tmpNormal);
			
			tmpNormal.val[Matrix4.M03] = 0.0f;
			tmpNormal.val[Matrix4.M13] = 0.0f;
			tmpNormal.val[Matrix4.M23] = 0.0f;
			lightDirection.mul(tmpNormal);
			
			// Normalise the vectors
			lightDirection.nor();
			viewDirection.nor();
			
			// Pass all the shader inputs
			if (shader.hasUniform("u_vecToLightNormModel")) {
				
				shader.setUniformf("u_vecToLightNormModel", lightDirection.x, lightDirection.y, lightDirection.z);
			}
			if (shader.hasUniform("u_lightPos")) {
				
				shader.setUniformf("u_lightPos", lightPosition.x, lightPosition.y, lightPosition.z);
			}
			if (shader.hasUniform("u_vecToViewNormModel")) {
				shader.setUniformf("u_vecToViewNormModel", viewDirection.x, viewDirection.y, viewDirection.z);
			}
			if (shader.hasUniform("u_lightColor")) {
				
				shader.setUniformf("u_lightColor", World.lightScale.x, World.lightScale.y, World.lightScale.z, 1.0f);
			}
			
			// Checked in order: 0, 1, then 0x10, then 0x20. A mode with both bits takes the 0x10
			// colour, and any other value sends no material colour this frame.
			if (materialMode == 0) {
				if (shader.hasUniform("u_materialAmbient")) {
					shader.setUniformf("u_materialAmbient", ambientColor.x, ambientColor.y, ambientColor.z, alpha);
				}
				if (shader.hasUniform("u_materialDiffuse")) {
					shader.setUniformf("u_materialDiffuse", diffuseColor.x, diffuseColor.y, diffuseColor.z, alpha);
				}
			} else if (materialMode == 1) {
				if (shader.hasUniform("u_materialAmbient")) {
					shader.setUniformf("u_materialAmbient", altAmbient.x, altAmbient.y, altAmbient.z, alpha);
				}
				if (shader.hasUniform("u_materialDiffuse")) {
					shader.setUniformf("u_materialDiffuse", altDiffuse.x, altDiffuse.y, altDiffuse.z, alpha);
				}
			} else if ((materialMode & 0x10) != 0) {
				if (shader.hasUniform("u_materialAmbient")) {
					shader.setUniformf("u_materialAmbient", 1.00f, 0.10f, 0.10f, alpha);
				}
				if (shader.hasUniform("u_materialDiffuse")) {
					shader.setUniformf("u_materialDiffuse", 1.00f, 0.10f, 0.10f, alpha);
				}
			} else if ((materialMode & 0x20) != 0) {
				if (shader.hasUniform("u_materialAmbient")) {
					shader.setUniformf("u_materialAmbient", 0.00f, 0.30f, 1.00f, alpha);
				}
				if (shader.hasUniform("u_materialDiffuse")) {
					shader.setUniformf("u_materialDiffuse", 0.00f, 0.30f, 1.00f, alpha);
				}
			}
			if (shader.hasUniform("u_materialSpecular")) {
				shader.setUniformf("u_materialSpecular", specularColor.x, specularColor.y, specularColor.z, alpha);
			}
			if (shader.hasUniform("u_materialSpecularPower")) {
				shader.setUniformf("u_materialSpecularPower", specularPower);
			}
		} else {
			
			if (shader.hasUniform("u_vecToViewNormModel")) {
				viewDirection.set(camera.position.x, camera.position.y, camera.position.z);
				viewDirection.mul(inverseTransform);
				viewDirection.nor();
				shader.setUniformf("u_vecToViewNormModel", viewDirection.x, viewDirection.y, viewDirection.z);
			}
			
			// Without lighting only the ambient colour is sent, using the same mode order as the
			// lit branch.
			if (materialMode == 0) {
				if (shader.hasUniform("u_materialAmbient")) {
					shader.setUniformf("u_materialAmbient", ambientColor.x, ambientColor.y, ambientColor.z, alpha);
				}
			} else if (materialMode == 1) {
				if (shader.hasUniform("u_materialAmbient")) {
					shader.setUniformf("u_materialAmbient", altAmbient.x, altAmbient.y, altAmbient.z, alpha);
				}
			} else if ((materialMode & 0x10) != 0) {
				if (shader.hasUniform("u_materialAmbient")) {
					shader.setUniformf("u_materialAmbient", 1.00f, 0.10f, 0.10f, alpha);
				}
			} else if ((materialMode & 0x20) != 0) {
				if (shader.hasUniform("u_materialAmbient")) {
					shader.setUniformf("u_materialAmbient", 0.00f, 0.30f, 1.00f, alpha);
				}
			}
		}
		
		// Fog is skipped for the fixed-colour modes. u_fogParams is still sent, with zeros, so its
		// fourth component can carry the skin flag.
		if ((fogEnabled) && ((materialMode & 0x30) == 0)) {
			
			if (shader.hasUniform("u_fogColor")) {
				shader.setUniformf("u_fogColor", World.ambientColor.x, World.ambientColor.y, World.ambientColor.z, 1.0f);
			}
			if (shader.hasUniform("u_fogParams")) {
				// Near and far are scaled by 0.001, so a fogNear of 500 arrives as 0.5. The fourth
				// component is 1 only when a skin texture is present.
				shader.setUniformf("u_fogParams", World.fogAmount, World.fogNear * 0.001f, World.fogFar * 0.001f, (skinTexture == null) ? 0.0f : 1.0f);
			}
		} else {
			if (shader.hasUniform("u_fogParams")) {
				shader.setUniformf("u_fogParams", 0.0f, 0.0f, 0.0f, (skinTexture == null) ? 0.0f : 1.0f);
			}
		}
		
		// If the shader lacks the uniform, the flag is cleared for good, so later frames skip the
		// lookup. textureShiftEnabled and outlineEnabled below work the same way.
		if (colorMultEnabled) {
			if (shader.hasUniform("u_colorMult")) {
				shader.setUniformf("u_colorMult", colorMult);
			} else {
				colorMultEnabled = false;
			}
		}
		
		// Unlike the other uniforms this one is set without a hasUniform check, and only in modes
		// 0 and 1.
		if (colorVecEnabled) {
			if (materialMode == 0) {
				shader.setUniformf("u_colorVec", ambientColor.x, ambientColor.y, ambientColor.z, alpha);
			} else if (materialMode == 1) {
				shader.setUniformf("u_colorVec", altAmbient.x, altAmbient.y, altAmbient.z, alpha);
			}
		}
		if (textureShiftEnabled) {
			if (shader.hasUniform("u_vecTextureShift")) {
				shader.setUniformf("u_vecTextureShift", textureShiftU, textureShiftV);
			} else {
				textureShiftEnabled = false;
			}
		}
		if (outlineEnabled) {
			if (shader.hasUniform("u_outlineColor") && shader.hasUniform("u_outlineDotFactor")) {
				shader.setUniformf("u_outlineColor", outlineColor.r, outlineColor.g, outlineColor.b, outlineColor.a);
				shader.setUniformf("u_outlineDotFactor", outlineDotFactor);
			} else {
				outlineEnabled = false;
			}
		}
		
		// Last texture unit in use, counted from unit 0
		int ix;
		
		// Units are assigned in sequence: bump on 1, skin on the next free unit, shadow map after
		// the last. With both bump and skin, ix ends at 2 and the shadow map goes on unit 3; with
		// neither, skin is skipped and the shadow map uses unit 1.
		if (bumpTexture != null) {
			// Add bump texture.
			ix = 1;
			com.badlogic.gdx.Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE1);
			bumpTexture.bind();
			if (shader.hasUniform("u_bumpMap")) {
				shader.setUniformi("u_bumpMap", 1);
			}
		} else {
			ix = 0;
		}
		
		if (skinTexture != null) {
			// Add skin texture.
			ix++;
			com.badlogic.gdx.Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0 + ix);
			skinTexture.bind();
			if (shader.hasUniform("u_skin")) {
				shader.setUniformi("u_skin", ix);
			}
		}
		
		// Back to unit 0
		com.badlogic.gdx.Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0);
		
		if ((Settings.shadowQuality == 1) && (shader.hasUniform("u_shadowMap"))) {
			
			// Placed one past ix so it never overwrites the bump or skin binding.
			int shadowUnit = ix + 1;
			com.badlogic.gdx.Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0 + shadowUnit);
			GameAssets.shadowBuffer.getColorBufferTexture().bind();
			shader.setUniformi("u_shadowMap", shadowUnit);
			
			// Calculate the shadow projection
			tmpModelView.set(GameAssets.shadowCamera.combined).mul(transform);
			// tmpModelView is reused after its earlier upload. This matrix maps model space into
			// the shadow camera's clip space.
			shader.setUniformMatrix("u_lightProjTrans", tmpModelView);
			// Back to unit 0, so the next bucket's texture binds where u_texture reads it
			com.badlogic.gdx.Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0);
		}
		
		mesh.render(shader, GL20.GL_TRIANGLES);
	}
	
	/**
	 * Uploads only transform as u_mMatrix and draws with GameAssets.shadowShader, using none of
	 * this instance's material or textures.
	 */
	void renderDepth() {
		
		// Origin in world space
		tmpVertex.set(origin).mul(transform);
		
		// Depth shader only needs the model matrix
		GameAssets.shadowShader.setUniformMatrix("u_mMatrix", transform);
		
		// Draw it
		mesh.render(GameAssets.shadowShader, GL20.GL_TRIANGLES);
	}
	
	/**
	 * After this call the instance cannot be drawn or tested again, because the transform, bounds
	 * and vectors are nulled.
	 */
	public void dispose() {
		
		// When loaded is set, the objects are disposed directly. Otherwise the references are only
		// dropped and the asset manager handles its own objects.
		if (loaded) {
			
			// General cleanup
			if (mesh != null) {
				mesh.dispose();
				mesh = null;
			}
			if (texture != null) {
				texture.dispose();
				texture = null;
			}
			if (bumpTexture != null) {
				bumpTexture.dispose();
				bumpTexture = null;
			}
			if (shader != null) {
				shader.dispose();
				shader = null;
			}
			if (collisionMesh != null) {
				collisionMesh.dispose();
				collisionMesh = null;
			}
		} else {
			
			// Null references, but do not dispose
			mesh = null;
			texture = null;
			bumpTexture = null;
			shader = null;
			collisionMesh = null;
		}
		
		// General cleanup
		transform = null;
		// Nulling these makes any later updateTransform, render or intersectRay call throw
		// NullPointerException.
		inverseTransform = null;
		localBounds = null;
		worldBounds = null;
		boundsCalc = null;
		info = null;
		origin = null;
		position = null;
		scale = null;
		ambientColor = null;
		diffuseColor = null;
		specularColor = null;
		
		// Unload from the asset manager
		if (meshName != null) {
			// Each name is cleared only after a successful unload, so a name the manager no longer
			// holds stays set.
			if (GameAssets.assetManager.isLoaded(meshName)) {
				GameAssets.assetManager.unload(meshName);
				meshName = null;
			}
		}
		if (collisionMeshName != null) {
			if (GameAssets.assetManager.isLoaded(collisionMeshName)) {
				GameAssets.assetManager.unload(collisionMeshName);
				collisionMeshName = null;
			}
		}
		if (textureName != null) {
			if (GameAssets.assetManager.isLoaded(textureName)) {
				GameAssets.assetManager.unload(textureName);
				textureName = null;
			}
		}
		if (bumpName != null) {
			if (GameAssets.assetManager.isLoaded(bumpName)) {
				GameAssets.assetManager.unload(bumpName);
				bumpName = null;
			}
		}
		if (skinName != null) {
	        if (GameAssets.assetManager.isLoaded(skinName)) {
	        	Game9.log("Assets.m_Manager.unload(m_TextureSkinName) : " + skinName);
	        	GameAssets.assetManager.unload(skinName);
	        	skinName = null;
	        }
		}
		if (shaderName != null) {
			if (GameAssets.assetManager.isLoaded(shaderName)) {
				GameAssets.assetManager.unload(shaderName);
				shaderName = null;
			}
		}
	}
}
