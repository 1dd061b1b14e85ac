/*
 * Loads a multi-part model from a properties description, queues its meshes, textures and shaders
 * with the shared asset manager, and rebuilds each part's transform every frame. loadProperties
 * reads the object material, an optional energy shield and every numbered mesh through loadPart;
 * updateBounds then merges the parts into a bounding box, a culling radius and the collider.
 * Position, velocity and yaw live in two slots picked by World.parity and World.altParity:
 * commitState copies the current slot into the alternate one before update builds the world
 * matrix, positions the parts, culls against the camera and submits to the render queue.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Properties;

public class ModelEntity {
	// shared buffers for building property keys
	private static StringBuilder keyBuilder = new StringBuilder();
	/**
	 * keyFormatter writes into keyBuffer, so text piles up there until keyBuffer.setLength(0);
	 * each lookup below clears it before the next format, or the new key would be appended to the
	 * old one. These buffers are static and shared by all instances, so loads must not overlap.
	 */
	private static StringBuilder keyBuffer = new StringBuilder();
	private static Formatter keyFormatter = new Formatter(keyBuffer);
	
	// shared scratch vectors (material colors while loading)
	private static Vector3 ambientColor = new Vector3();
	/**
	 * Shared scratch colors: loadProperties copies them into each part with set, so updateBounds
	 * and updateTransforms can later overwrite them without touching the parts.
	 */
	private static Vector3 diffuseColor = new Vector3();
	private static Vector3 specularColor = new Vector3();
	
	// properties
	int groupId;
	int state;
	int flags;
	/**
	 * With the default -1, the variant <= 5 test in updateBounds passes, so the 0.93 collider
	 * shrink then depends on flags alone.
	 */
	int variant = -1;
	int customParam = -1;
	float radius;
	float radiusSq;
	boolean visible = false, highlighted = false;
	boolean castsShadow = true, lit = true; 
	/**
	 * Index World.parity is the current slot and World.altParity the other one; the same holds for
	 * every two-element array below.
	 */
	Vector3 positions[] = new Vector3[2];
	Vector3 velocities[] = new Vector3[2];
	Vector3 up = new Vector3(0.0f, 1.0f, 0.0f);
	Vector3 scale = new Vector3(1f, 1f, 1f);
	float speeds[] = new float[2], yaws[] = new float[2], pitches[] = new float[2], rolls[] = new float[2];
	Vector3 prevVelocities[] = new Vector3[2];
	boolean dirty = false;
	int joinedIndex = -1;
	float distanceSq = 0f;
	Vector3 anchor = null;
	
	// transform properties
	Matrix4 worldTransform = new Matrix4();
	/**
	 * updateBounds only grows this with ext and never clears it, so it holds the union of the part
	 * boxes, offset by their origins, before entity scaling.
	 */
	BoundingBox bounds = new BoundingBox();
	BoundingBoxHelper collider = new BoundingBoxHelper();
	
	// model properties
	ShadedMesh parts[] = null;
	ShadedMesh shield = null;
	boolean loaded = false;
	
	public void setTargetPosition(float x, float y, float z) {
		// The current slot, which commitState copies on to the alternate one.
		positions[World.parity].set(x, y, z);
	}
	/**
	 * Returns the current-slot vector itself, so a caller that changes it moves the entity.
	 */
	public Vector3 getPosition() {
		return positions[World.parity];
	}
	/**
	 * The result waits in the alternate slot until update copies it into the current one. Two
	 * calls before an update do not add up: from a current yaw of 30, advanceYaw(5) then
	 * advanceYaw(10) leaves 40.
	 */
	public void advanceYaw(float angle) {
		yaws[World.altParity] = yaws[World.parity] + angle;
	}
	
	ModelEntity() {
		for(int i = 0; i < 2; ++i) {
			positions[i] = new Vector3();
			velocities[i] = new Vector3(0, 0, 0);
			prevVelocities[i] = new Vector3();
		}
		yaws[0] = -1f;
		yaws[1] = 0f;
		up.set(0f, 1f, 0f);
		up.nor();
	}
	
	// loads the model description and queues its assets
	Properties loadProperties(String filename) {
		// Order matters: the object material is read first because the shield and every part start
		// from the static colors it leaves.
		Properties properties = new Properties();
		
		InputStream p;
		// read() sits outside the try, so only an IOException from load is caught; on that, the
		// stream is closed and parsing goes on with whatever keys were read.
		p = Gdx.files.internal(filename).read();
		try {
			properties.load(p);
			p.close();
		} catch(IOException e) {
			try {
				if(p != null) p.close();
			} catch(IOException ex) {
				// ignored
			}
		}
		
		float specularPower = 1f;
		// Ambient.r gates the whole group: once present, the other eight components and
		// SpecularPower are required, since each is trimmed and parsed unchecked. Without it the
		// colors are white and specularPower stays 1.
		if(properties.containsKey("Object.Material.Ambient.r")) {
			ambientColor.x = Float.parseFloat(properties.getProperty("Object.Material.Ambient.r").trim());
			ambientColor.y = Float.parseFloat(properties.getProperty("Object.Material.Ambient.g").trim());
			ambientColor.z = Float.parseFloat(properties.getProperty("Object.Material.Ambient.b").trim());
			diffuseColor.x = Float.parseFloat(properties.getProperty("Object.Material.Diffuse.r").trim());
			diffuseColor.y = Float.parseFloat(properties.getProperty("Object.Material.Diffuse.g").trim());
			diffuseColor.z = Float.parseFloat(properties.getProperty("Object.Material.Diffuse.b").trim());
			specularColor.x = Float.parseFloat(properties.getProperty("Object.Material.Specular.r").trim());
			specularColor.y = Float.parseFloat(properties.getProperty("Object.Material.Specular.g").trim());
			specularColor.z = Float.parseFloat(properties.getProperty("Object.Material.Specular.b").trim());
			// A color is normalized as a whole: if any channel exceeds 1, all three are taken as
			// 0–255 and divided, so (255, 128, 0) becomes (1, about 0.502, 0) while (0.5, 0.2, 1)
			// is kept.
			if(ambientColor.x > 1f || ambientColor.y > 1f || ambientColor.z > 1f) {
				ambientColor.x = ambientColor.x / 255f;
				ambientColor.y = ambientColor.y / 255f;
				ambientColor.z = ambientColor.z / 255f;
			}
			if(diffuseColor.x > 1f || diffuseColor.y > 1f || diffuseColor.z > 1f) {
				diffuseColor.x = diffuseColor.x / 255f;
				diffuseColor.y = diffuseColor.y / 255f;
				diffuseColor.z = diffuseColor.z / 255f;
			}
			if(specularColor.x > 1f || specularColor.y > 1f || specularColor.z > 1f) {
				specularColor.x = specularColor.x / 255f;
				specularColor.y = specularColor.y / 255f;
				specularColor.z = specularColor.z / 255f;
			}
			specularPower = Float.parseFloat(properties.getProperty("Object.Material.SpecularPower").trim());
		} else {
			ambientColor.set(1f,1f,1f);
			diffuseColor.set(1f,1f,1f);
			specularColor.set(1f,1f,1f);
		}
		
		// The shield starts blended, unlit, without fog or texture scroll; its own Blended or
		// Alpha keys may change that, and it takes the object colors only when loadPart finds no
		// color group of its own.
		if(properties.containsKey("EnergyShield.name")) {
			shield = new ShadedMesh();
			shield.blended = true;
			shield.lightingEnabled = false;
			shield.fogEnabled = false;
			shield.colorMultEnabled = true;
			shield.textureShiftEnabled = false;
			if(!loadPart(properties, "EnergyShield", shield, false)) {
				shield.ambientColor.set(ambientColor);
				shield.diffuseColor.set(diffuseColor);
				shield.specularColor.set(specularColor);
				shield.specularPower = specularPower;
			}
		}
		if(properties.containsKey("Object.customParam.0")) { // custom model param 0
			customParam = Integer.parseInt(properties.getProperty("Object.customParam.0").trim());
		} else customParam = -1;
		
		// Meshes use the loader's default parameters unless flags equals 0x100000, in which case
		// loadPart passes flipV false.
		boolean flipV = flags != 0x100000;
		// Mesh.count is required; part i is read under the prefix Mesh.i, so a count of 3 reads
		// Mesh.0 to Mesh.2.
		parts = new ShadedMesh[Integer.parseInt(properties.getProperty("Mesh.count"))];
		for(int i = 0; i < parts.length; ++i) {
			parts[i] = new ShadedMesh();
			parts[i].ambientColor.set(ambientColor);
			parts[i].diffuseColor.set(diffuseColor);
			parts[i].specularColor.set(specularColor);
			parts[i].specularPower = specularPower;
			loadPart(properties, "Mesh." + i, parts[i], flipV);
			
			// updateTransforms builds parts in index order and reads the parent's tmpMatrix from
			// the same pass, so a part may only join an earlier one; a bad index is logged and
			// kept.
			if(parts[i].parentIndex >= i) {
				Game9.log("Join error in [" + filename + "] : joined to wrong model");
			}
			
			// This runs after loadPart and replaces any blending flags set from Blended or Alpha;
			// colorMult lands in [0.61, 0.96).
			if(flags == 0x100000) {
				parts[i].blended = false;
				parts[i].lightingEnabled = false;
				parts[i].fogEnabled = true;
				parts[i].colorMultEnabled = true;
				parts[i].colorVecEnabled = true;
				parts[i].textureShiftEnabled = false;
				parts[i].colorMult = GameUtils.random.nextFloat() * 0.35f + 0.61f;
				parts[i].ambientColor.scl(World.lightScale);
			} else {
				parts[i].textureShiftEnabled = true;
			}
		}
		
		return properties;
	}
	
	// reads one mesh part's settings and queues its assets
	private boolean loadPart(Properties properties, String tag, ShadedMesh part, boolean flipV) {
		// Turns true when the part defines any ambient, diffuse, specular or outline color;
		// loadProperties uses false to give the shield the object colors.
		boolean hasMaterial = false;
		keyFormatter.format("%s.name", tag);
		// name and shader are required, as each is trimmed without a null check; texture, normal
		// and collision may be absent and stay null.
		String file = properties.getProperty(keyBuffer.toString()).trim();
		String texture, normal, shaderFX, collisionMeshName = null;
		keyBuffer.setLength(0);
		keyFormatter.format("%s.texture", tag);
		texture = properties.getProperty(keyBuffer.toString());
		keyBuffer.setLength(0);
		keyFormatter.format("%s.normal", tag);
		normal = properties.getProperty(keyBuffer.toString());
		keyBuffer.setLength(0);
		keyFormatter.format("%s.collision", tag);
		if(properties.containsKey(keyBuffer.toString())) collisionMeshName = properties.getProperty(keyBuffer.toString());
		keyBuffer.setLength(0);
		texture = Settings.identity(texture);
		normal = Settings.identity(normal);
		keyBuilder.append(keyFormatter.format("%s.shader", tag).toString());
		shaderFX = properties.getProperty(keyBuilder.toString()).trim();
		keyBuffer.setLength(0); keyBuilder.setLength(0);

		// Shared by the color and normal textures; repeat wrapping tiles texture coordinates
		// outside 0–1.
		TextureLoader.TextureParameter texParams = new TextureLoader.TextureParameter();
		texParams.genMipMaps = true;
		texParams.minFilter = Texture.TextureFilter.Linear;
		texParams.magFilter = Texture.TextureFilter.Linear;
		texParams.wrapU = Texture.TextureWrap.Repeat;
		texParams.wrapV = Texture.TextureWrap.Repeat;
		
		// Each load call only queues the asset; the collision mesh always uses flipV false
		// whatever the flags.
		if(flipV) {
			GameAssets.assetManager.load(file, Mesh.class);
		} else {
			MeshLoader.MeshParameters par = new MeshLoader.MeshParameters();
			par.flipV = false;
			GameAssets.assetManager.load(file, Mesh.class, par);
		}
		if(collisionMeshName != null) {
			MeshLoader.MeshParameters par = new MeshLoader.MeshParameters();
			par.flipV = false;
			GameAssets.assetManager.load(collisionMeshName, Mesh.class, par);
		}
		if(texture != null) GameAssets.assetManager.load(texture, Texture.class, texParams);
		if(normal != null) GameAssets.assetManager.load(normal, Texture.class, texParams);
		GameAssets.assetManager.load(shaderFX, ShaderProgram.class);
		
		part.setAssetNames(file, texture, normal, shaderFX, collisionMeshName);
		part.setInfo(this);
		
		// pos.x, pos.y and pos.z are required. They form the origin, the pivot updateTransforms
		// moves to before applying the part's rotations.
		keyBuilder.append(keyFormatter.format("%s.pos.x", tag).toString());
		float x = Float.parseFloat(properties.getProperty(keyBuilder.toString()));
		keyBuffer.setLength(0); keyBuilder.setLength(0);
		keyBuilder.append(keyFormatter.format("%s.pos.y", tag).toString());
		float y = Float.parseFloat(properties.getProperty(keyBuilder.toString()));
		keyBuffer.setLength(0); keyBuilder.setLength(0);
		keyBuilder.append(keyFormatter.format("%s.pos.z", tag).toString());
		float z = Float.parseFloat(properties.getProperty(keyBuilder.toString()));
		keyBuffer.setLength(0); keyBuilder.setLength(0);
		part.origin.set(x, y, z);
		
		// Formatter.toString returns keyBuffer's text, so keyFormatter.toString() and
		// keyBuffer.toString() name the same key. Rotation and scale keys are optional and leave
		// the part's value as it is when absent.
		keyFormatter.format("%s.angle", tag);
		if(properties.containsKey(keyFormatter.toString())) { // rotY
			part.rotationY = Float.parseFloat(properties.getProperty(keyBuffer.toString()));
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.pitch", tag);
		if(properties.containsKey(keyFormatter.toString())) { // rotX
			part.rotationX = Float.parseFloat(properties.getProperty(keyBuffer.toString()));
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.roll", tag);
		if(properties.containsKey(keyFormatter.toString())) { // rotZ
			part.rotationZ = Float.parseFloat(properties.getProperty(keyBuffer.toString()));
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.scale.x", tag);
		if(properties.containsKey(keyFormatter.toString())) { // scale.x
			part.scale.x = Float.parseFloat(properties.getProperty(keyBuffer.toString()));
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.scale.y", tag);
		if(properties.containsKey(keyFormatter.toString())) { // scale.y
			part.scale.y = Float.parseFloat(properties.getProperty(keyBuffer.toString()));
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.scale.z", tag);
		if(properties.containsKey(keyFormatter.toString())) { // scale.z
			part.scale.z = Float.parseFloat(properties.getProperty(keyBuffer.toString()));
		}
		keyBuffer.setLength(0);
		// shift.x gates the offset: when present, shift.y and shift.z are required. The offset
		// goes into position, which updateTransforms applies after the rotations and which joined
		// parts do not inherit.
		keyFormatter.format("%s.shift.x", tag);
		if(properties.containsKey(keyFormatter.toString())) {
			x = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
			keyBuffer.setLength(0);
			y = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.shift.y", tag).toString().trim()));
			keyBuffer.setLength(0);
			z = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.shift.z", tag).toString().trim()));
			part.position.set(x, y, z);
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.shift.texture.U.persec", tag);
		// textureShiftRateU and textureShiftRateV hold the U and V texture scroll rates per second. 0 turns
		// scrolling off in updateTransforms.
		if(!properties.containsKey(keyFormatter.toString()))
			part.textureShiftRateU = 0f;
		else part.textureShiftRateU = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
		keyBuffer.setLength(0);
		keyFormatter.format("%s.shift.texture.V.persec", tag);
		if(!properties.containsKey(keyFormatter.toString()))
			part.textureShiftRateV = 0f;
		else part.textureShiftRateV = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
		keyBuffer.setLength(0);
		
		// ambient, diffuse, specular, specularPower
		keyFormatter.format("%s.Material.Ambient.r", tag);
		// Each color group is optional and keyed on its r component; once r exists, g and b are
		// required, and the specular group also needs SpecularPower.
		if(properties.containsKey(keyFormatter.toString())) {
			part.ambientColor.x = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
			keyBuffer.setLength(0);
			part.ambientColor.y = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Material.Ambient.g", tag).toString().trim()));
			keyBuffer.setLength(0);
			part.ambientColor.z = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Material.Ambient.b", tag).toString().trim()));
			if(part.ambientColor.x > 1f || part.ambientColor.y > 1f || part.ambientColor.z > 1f) {
				part.ambientColor.x = part.ambientColor.x / 255f;
				part.ambientColor.y = part.ambientColor.y / 255f;
				part.ambientColor.z = part.ambientColor.z / 255f;
			}
			hasMaterial = true;
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.Material.Diffuse.r", tag);
		if(properties.containsKey(keyFormatter.toString())) {
			part.diffuseColor.x = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
			keyBuffer.setLength(0);
			part.diffuseColor.y = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Material.Diffuse.g", tag).toString().trim()));
			keyBuffer.setLength(0);
			part.diffuseColor.z = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Material.Diffuse.b", tag).toString().trim()));
			if(part.diffuseColor.x > 1f || part.diffuseColor.y > 1f || part.diffuseColor.z > 1f) {
				part.diffuseColor.x = part.diffuseColor.x / 255f;
				part.diffuseColor.y = part.diffuseColor.y / 255f;
				part.diffuseColor.z = part.diffuseColor.z / 255f;
			}
			hasMaterial = true;
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.Material.Specular.r", tag);
		if(properties.containsKey(keyFormatter.toString())) {
			part.specularColor.x = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
			keyBuffer.setLength(0);
			part.specularColor.y = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Material.Specular.g", tag).toString().trim()));
			keyBuffer.setLength(0);
			part.specularColor.z = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Material.Specular.b", tag).toString().trim()));
			keyBuffer.setLength(0);
			if(part.specularColor.x > 1f || part.specularColor.y > 1f || part.specularColor.z > 1f) {
				part.specularColor.x = part.specularColor.x / 255f;
				part.specularColor.y = part.specularColor.y / 255f;
				part.specularColor.z = part.specularColor.z / 255f;
			}
			part.specularPower = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Material.SpecularPower", tag).toString().trim()));
			hasMaterial = true;
		}
		
		keyBuffer.setLength(0);
		keyFormatter.format("%s.Outline.dotfactor", tag);
		if(properties.containsKey(keyFormatter.toString())) {
			part.outlineDotFactor = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
		}
		keyBuffer.setLength(0);
		// All four outline channels are divided together, alpha included, so (255, 0, 0, 1)
		// becomes (1, 0, 0, about 0.004). Without the r key the outline is opaque black.
		keyFormatter.format("%s.Outline.Color.r", tag);
		if(properties.containsKey(keyFormatter.toString())) {
			part.outlineColor.r = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
			keyBuffer.setLength(0);
			part.outlineColor.g = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Outline.Color.g", tag).toString().trim()));
			keyBuffer.setLength(0);
			part.outlineColor.b = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Outline.Color.b", tag).toString().trim()));
			keyBuffer.setLength(0);
			part.outlineColor.a = Float.parseFloat(properties.getProperty(keyFormatter.format("%s.Outline.Color.a", tag).toString().trim()));
			keyBuffer.setLength(0);
			if(part.outlineColor.r > 1f || part.outlineColor.g > 1f || part.outlineColor.b > 1f || part.outlineColor.a > 1f) {
				part.outlineColor.r = part.outlineColor.r / 255f;
				part.outlineColor.g = part.outlineColor.g / 255f;
				part.outlineColor.b = part.outlineColor.b / 255f;
				part.outlineColor.a = part.outlineColor.a / 255f;
			}
			hasMaterial = true;
		} else {
			part.outlineColor.set(0f, 0f, 0f, 1f);
		}
		
		keyBuffer.setLength(0);
		keyFormatter.format("%s.Blended", tag);
		if(properties.containsKey(keyFormatter.toString())) {
			// Blended set to 0 clears blended, including the true preset for the shield.
			part.blended = Integer.parseInt(properties.getProperty(keyFormatter.toString().trim())) != 0;
			if(part.blended) {
				part.lightingEnabled = true;
				part.fogEnabled = false;
				part.colorMultEnabled = false;
				part.textureShiftEnabled = false;
			}
		}
		keyBuffer.setLength(0);
		keyFormatter.format("%s.Alpha", tag);
		// This runs after Blended, so an Alpha below 1 turns blending on even when Blended is 0;
		// an Alpha of 1 or more changes no flags.
		if(properties.containsKey(keyFormatter.toString())) {
			part.alpha = Float.parseFloat(properties.getProperty(keyFormatter.toString().trim()));
			if(part.alpha < 1f && !part.blended) {
				part.blended = true;
				part.lightingEnabled = true;
				part.fogEnabled = false;
				part.colorMultEnabled = false;
				part.textureShiftEnabled = false;
			}
		}
		keyBuffer.setLength(0);
		// Without joined_to the part is a root at -1 and follows only the entity's world
		// transform.
		keyFormatter.format("%s.joined_to", tag);
		if(properties.containsKey(keyFormatter.toString())) { // parent part index
			part.parentIndex = Integer.parseInt(properties.getProperty(keyFormatter.toString().trim()));
		} else part.parentIndex = -1;
		keyBuffer.setLength(0);
		
		return hasMaterial;
	}
	
	/**
	 * Run after loadProperties; it reads each part's localBounds and boundRadius right after
	 * loadAssets(true). Since bounds is never cleared here, a second call adds onto the box
	 * already held.
	 */
	public void updateBounds() {
		radius = 0.0f;
		if(shield != null) shield.loadAssets(true);
		BoundingBox temp = new BoundingBox();
		for(int i = 0; i < parts.length; ++i) {
			parts[i].loadAssets(true);
			temp.set(parts[i].localBounds);
			temp.max.add(parts[i].origin);
			temp.min.add(parts[i].origin);
			bounds.ext(temp);
			// Its own bound radius plus the lengths of both offsets; for example boundRadius 2,
			// position length 0.5 and origin length 1 give 3.5.
			float dist = parts[i].boundRadius + parts[i].position.len() + parts[i].origin.len();
			if(radius < dist) {
				radius = dist;
			}
		}
		
		float scale;
		// This 0.93 factor shrinks only the collider box built below, not the radius.
		scale = ((flags & 0xFF000FF) != 0 && variant <= 5) ? 0.93f : 1.0f;
		// Continuing the example: 3.5 × 1.12 = 3.92, and an entity scale of (1, 2, 3) averages 2,
		// giving a radius of 7.84 and radiusSq about 61.5.
		radius *= 1.12f;
		radius *= ((this.scale.x + this.scale.y + this.scale.z) / 3f);
		ambientColor.set(this.scale).scl(scale); // ambientColor is reused here as a scratch vector
		radiusSq = (radius * radius);
		
		temp.set(bounds);
		temp.min.scl(ambientColor);
		temp.max.scl(ambientColor);
		// Setting the box from its own corners refreshes its cached center and dimensions, which
		// scaling min and max in place leaves stale.
		temp.set(temp.min, temp.max);
		// With flag 0x1000 and variant 10 the x extent is replaced by twice the z extent, so z
		// from -1 to 1 gives x from -2 to 2.
		if(!((flags & 0x1000) != 0 && variant == 10)) {
			collider.updateBounds(temp, null, null);
		} else {
			temp.min.x = (temp.min.z * 2f);
			temp.max.x = (temp.max.z * 2f);
			temp.set(temp.min, temp.max);
			collider.updateBounds(temp, null, null);
		}
	}
	
	public void setGroupId(int id) {
		groupId = id;
	}
	
	public void setState(int state) {
		this.state = state;
		if(state >= 3 && state <= 9) {
			highlighted = true;
		} else {
			highlighted = false;
		}
	}
	
	/**
	 * Copies the current position and velocity into the alternate slots and stores the current
	 * velocity as the alternate previous velocity; yaws are left to update.
	 */
	public void commitState(float dt) {
		positions[World.altParity].x = positions[World.parity].x;
		positions[World.altParity].y = positions[World.parity].y;
		positions[World.altParity].z = positions[World.parity].z;
		velocities[World.altParity].x = velocities[World.parity].x;
		velocities[World.altParity].y = velocities[World.parity].y;
		velocities[World.altParity].z = velocities[World.parity].z;
		prevVelocities[World.altParity].x = velocities[World.parity].x;
		prevVelocities[World.altParity].y = velocities[World.parity].y;
		prevVelocities[World.altParity].z = velocities[World.parity].z;
	}
	
	/**
	 * Expects worldTransform already built for this frame, as update and the subclasses do before
	 * calling it.
	 */
	public void updateTransforms(float dt) {
		for(int i = 0; i < parts.length; ++i) {
			ambientColor.set(positions[World.parity]);
			// cameraDistanceSq ends up holding the squared distance from the camera to the part's world
			// center.
			ambientColor.add(parts[i].origin).add(parts[i].position); diffuseColor.set(ambientColor);
			ambientColor.sub(Game9.perspectiveCamera.position); parts[i].cameraDistanceSq = ambientColor.len2();
			
			// Offsets move against their rate and are pulled back by one after passing ±1: U 0.98
			// with rate -0.5 and dt 0.1 gives 1.03, stored as 0.03.
			if(parts[i].textureShiftRateU != 0f) {
				parts[i].textureShiftU -= (parts[i].textureShiftRateU * dt);
				if(parts[i].textureShiftU > 1f) {
					parts[i].textureShiftU = (float)(parts[i].textureShiftU - 1.0);
				}
				if(parts[i].textureShiftU < -1f) {
					parts[i].textureShiftU = (float)(parts[i].textureShiftU + 1.0);
				}
			}
			if(parts[i].textureShiftRateV != 0f) {
				parts[i].textureShiftV -= (parts[i].textureShiftRateV * dt);
				if(parts[i].textureShiftV > 1f) {
					parts[i].textureShiftV = (float)(parts[i].textureShiftV - 1.0);
				}
				if(parts[i].textureShiftV < -1f) {
					parts[i].textureShiftV = (float)(parts[i].textureShiftV + 1.0);
				}
			}
			
			// update transform
			parts[i].transform.idt();
			// tmpMatrix holds only the local chain: the parent's chain, then this part's origin
			// and its roll, yaw and pitch rotations in degrees. Matrix4 post-multiplies, so a
			// vertex is pitched, then yawed, then rolled, then moved to the origin.
			parts[i].tmpMatrix.idt();
			parts[i].transform.mul(worldTransform);
			int parentIndex = parts[i].parentIndex;
			if(parentIndex != -1) {
				parts[i].tmpMatrix.mul(parts[parentIndex].tmpMatrix);
			}
			parts[i].tmpMatrix.translate(parts[i].origin.x, parts[i].origin.y, parts[i].origin.z);
			parts[i].tmpMatrix.rotate(0.0f, 0.0f, 1.0f, parts[i].rotationZ); // roll
			parts[i].tmpMatrix.rotate(0.0f, 1.0f, 0.0f, parts[i].rotationY); // yaw
			parts[i].tmpMatrix.rotate(1.0f, 0.0f, 0.0f, parts[i].rotationX); // pitch
			parts[i].transform.mul(parts[i].tmpMatrix);
			// Position and scale are applied to transform after tmpMatrix, so they act on this
			// part but not on parts joined to it.
			parts[i].transform.translate(parts[i].position.x, parts[i].position.y, parts[i].position.z);
			if(parts[i].isScaled) {
				parts[i].transform.scale(parts[i].scale.x, parts[i].scale.y, parts[i].scale.z);
			}
			// A zero scale on the entity or part makes the matrix singular, which Matrix4.inv
			// rejects with an exception.
			parts[i].inverseTransform.set(parts[i].transform).inv();
		}
	}

	public boolean update(float dt, RenderBatcher queue) {
		commitState(dt);
		yaws[World.parity] = yaws[World.altParity];
		// Pitch wraps by one turn only at ±360, so 370 becomes 10 and -360 becomes 0.
		if(pitches[World.parity] >= 360f) {
			pitches[World.parity] -= 360f;
		} else if(pitches[World.parity] <= -360f) {
			pitches[World.parity] += 360f;
		}
		worldTransform.idt();
    		worldTransform.translate(positions[World.altParity]);
    		worldTransform.scale(scale.x, scale.y, scale.z);
    		
    		updateTransforms(dt);
    		
    		// The sphere test skips the near and far planes, using the current position and the
    		// radius from updateBounds.
    		visible = Game9.perspectiveCamera.frustum.sphereInFrustumWithoutNearFar(positions[World.parity], radius);
    		// A state-2 entity is transformed now, moved to state 3 below, and first submitted on
    		// the next update.
    		if(visible && state == 3) {
    			queue.submitFrame(this);
    		}
    		
    		switch(state) {
	    		case 2:
	    			state = 3;
	    			break;
    		}
		return true;
	}
	
	public void dispose() {
		positions = null;
		velocities = null;
		up = null;
		speeds = null;
		yaws = null;
		pitches = null;
		rolls = null;
		prevVelocities = null;
		anchor = null;
		worldTransform = null;
		bounds = null;
		collider = null;
		
		if(parts != null) {
			for(int i = 0; i < parts.length; ++i) {
				parts[i].dispose();
				parts[i] = null;
			}
			parts = null;
		}
		if(shield != null) {
			shield.dispose();
			shield = null;
		}
	}

	/**
	 * Empty here; the subclasses override it and call it at the end of every updateBounds.
	 */
	public void onReady() {		
	}
}
