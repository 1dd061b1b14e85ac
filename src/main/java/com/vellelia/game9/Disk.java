package com.vellelia.game9;

public class Disk extends ModelEntity {
	
	private int topIndex;
	private float spinDelta = 0;
	private float initSpeed = 0;
	private float usedSpeed = 0;
	private boolean initialized = false;
	public boolean spinning = true;
	
	DecalEmitter glow = null;

	@Override
	public void onReady() {
		float diskDarkness = 1.0f - ((World.diskColor.r + World.diskColor.g + World.diskColor.b) / 3.0f );
		float playerDarkness = 1.0f - ((World.playerColor.r + World.playerColor.g + World.playerColor.b) / 3.0f );
		// the darker of the disk and player colours drives the specular strength
		final float darkness = diskDarkness > playerDarkness ? diskDarkness : playerDarkness;
		for(int i = 0, l = parts.length; i < l; i++) {
			parts[i].ambientColor.set(World.diskColor.r, World.diskColor.g, World.diskColor.b);
			parts[i].diffuseColor.set(World.diskColor.r, World.diskColor.g, World.diskColor.b);
			parts[i].specularColor.set(darkness, darkness, darkness);
			if(darkness > 0.65f) parts[i].specularPower = 128.0f;
			else parts[i].specularPower = 8.0f;
		}
		Player player = (Player) World.objects.get(0);	//expect the player to be a first object
		// The top part takes the player's first-part colours, with ambient and diffuse dimmed to
		// 70%.
		parts[topIndex].ambientColor.set(player.parts[0].ambientColor);
		parts[topIndex].diffuseColor.set(player.parts[0].diffuseColor);
		parts[topIndex].specularColor.set(player.parts[0].specularColor);
		parts[topIndex].ambientColor.scl(0.7f);
		parts[topIndex].diffuseColor.scl(0.7f);
		parts[topIndex].specularColor.scl(1.0f);
		if(glow != null) glow.startColor.set(World.diskColor.r, World.diskColor.g, World.diskColor.b, 1);
	}

	@Override
	public void updateBounds() {
		// Bounds are computed once for most groups, but groups above 3 recompute them on every
		// call.
		if(!initialized || groupId > 3) {
			initialized = true;
			super.updateBounds();
		}
		topIndex = parts.length - 1;
		
		// Only groups above 3 get a glow emitter, which launchTop and states 4 to 10 use.
		if(groupId > 3 && glow == null) {
			glow = new DecalEmitter();
			
			glow.delayTimer = 2.5f;
			glow.minLife = 1.05f;
			glow.stopSpawning = false;
			glow.density = 100.0f;
			glow.stopped = true;
			glow.enabled = true;
			glow.origin.x = 0.0f; 
			glow.origin.y = 0.0f; 
			glow.origin.z = 0.0f;
			glow.baseDirection.set(0.0f, 0.11f, -0.15f);
			glow.velocity.set(0.0f, 0.0f, 0.0f);
			glow.radialSpread = 0.0f;
			glow.spawnOffset.set(0.85f, 0.25f, 0.85f);
			glow.directionSpread.set(1.0f, 0.0f, 1.0f);
			glow.speedMin = 3.5f;
			glow.speedRange = 0.53f;
			glow.minScale = Game9.particleScale * 25.550001f;
			glow.scaleRange = Game9.particleScale * 3.0f;
			glow.maxScale = Game9.particleScale * 0.01f;
			glow.windForce.y = -1.0f;
			glow.initialUpSpeed = 0.2f;								//up velocity to give to particles when spawned
			glow.fallRate = 1.25f;
			
			glow.startColor.set(World.diskColor.r, World.diskColor.g, World.diskColor.b, 0.8f);
			glow.colorRange.set(0.0f, 0.0f, 0.0f, 0.2f);
			glow.endColor.set(glow.startColor.r, glow.startColor.g, glow.startColor.b, 0.0f);
			glow.rebuild();
		}
		int disksRushed = Settings.loseStreak.getValue();

    	if(disksRushed > 1) {
    		float prevSpeed = initSpeed;
    		disksRushed -= 1;	// a streak of 1 means no slowdown
    		// Each call lowers initSpeed in place, so repeated calls stack. The floor is 35 above
    		// 90 and 25 otherwise, mirrored for negative speeds. Example: speed 120 with a streak
    		// of 3 gives 120 - 15*2 = 90.
    		if(initSpeed > 90) initSpeed = initSpeed - (15 * disksRushed) > 35 ? initSpeed - (15 * disksRushed) : 35;
    		else if(initSpeed > 0) initSpeed = initSpeed - (5 * disksRushed) > 25 ? initSpeed - (5 * disksRushed) : 25;
    		else if(initSpeed < -90) initSpeed = initSpeed + (15 * disksRushed) < -35 ? initSpeed + (15 * disksRushed) : -35;
    		else if(initSpeed < 0) initSpeed = initSpeed + (5 * disksRushed) < -25 ? initSpeed + (5 * disksRushed) : -25;
    		Game9.log("Losing streak > 1. Slowdown disk speed for that try. Original speed: " + prevSpeed + ", new: " + initSpeed + ", multiplicator: " + disksRushed);
    	}
		onReady();
		state = 1;
    	computeUsedSpeed();
	}

	public void computeUsedSpeed() {
		// The segments are shown and the top part stays hidden until the launch.
		for(int i = 0; i < topIndex; i++) parts[i].visible = true;
		parts[topIndex].visible = false;
		usedSpeed = initSpeed;
		
		// Both parity buffers are cleared so the stored spinDelta is applied from zero.
		yaws[World.altParity] = 0.0f;
		yaws[World.parity] = 0.0f;
		advanceYaw(spinDelta);
		
		int loseStreak = Settings.loseStreak.getValue();
		int multiplicator = 0;
		// World.diskFailCounts is indexed from groupId 4 upward; a disk below that has no count.
		int diskOrdinal = groupId - 4;
		int ownFailCount = diskOrdinal >= 0 ? World.diskFailCounts[diskOrdinal] : 0;
		for(int i = 0, l = World.diskFailCounts.length; i < l; i++) {
			if(i != diskOrdinal) {
				int failCount = World.diskFailCounts[i];
			}
		}
		
		if(loseStreak > 1) {
			// The disk's own fail count sets the slowdown. When that count is 0, half the streak is
			// used instead. Example: usedSpeed 60 with multiplicator 3 gives 45, and the floor is
			// 25.
			multiplicator = ownFailCount > 0 ? ownFailCount : (loseStreak / 2);
			if(multiplicator > 0) {
	    		// Unlike initSpeed, usedSpeed is derived fresh from initSpeed on every call, and
	    		// fast disks floor at 30 here, not 35.
	    		if(usedSpeed > 90) usedSpeed = usedSpeed - (15 * multiplicator) > 30 ? usedSpeed - (15 * multiplicator) : 30;
	    		else if(usedSpeed > 0) usedSpeed = usedSpeed - (5 * multiplicator) > 25 ? usedSpeed - (5 * multiplicator) : 25;
	    		else if(usedSpeed < -90) usedSpeed = usedSpeed + (15 * multiplicator) < -30 ? usedSpeed + (15 * multiplicator) : -30;
	    		else if(usedSpeed < 0) usedSpeed = usedSpeed + (5 * multiplicator) < -25 ? usedSpeed + (5 * multiplicator) : -25;
	    	}
		}
        Game9.log("Disk [" + groupId + "][" + (groupId - 4) + "] init speed=" + initSpeed + ", used speed=" + usedSpeed + (usedSpeed == initSpeed ? "" : " *(" + (initSpeed - usedSpeed) + ") multiplicator=" + multiplicator));

		state = 1;
	}
	
	public void setInitSpeed(float speed) {
		this.initSpeed = speed;
	}
	
	public float getUsedSpeed() {
		return usedSpeed;
	}

	public void resetSpin(float spinStartDelta) {
		yaws[World.altParity] = yaws[World.parity] = 0.0f;
		spinDelta = spinStartDelta;
		advanceYaw(spinStartDelta);
	}
	
	
	public void launchTop() {
		// This needs at least two parts so the top is not the only one.
		if(topIndex > 0) {
			parts[topIndex].visible = true;
			state = 4;
			parts[topIndex].isScaled = true;
			parts[topIndex].scale.x = 0.1f;
			parts[topIndex].scale.z = 0.1f;
			Player player = (Player) World.objects.get(0);	//expect the player to be a first object
			parts[topIndex].ambientColor.set(player.parts[0].ambientColor);
			parts[topIndex].diffuseColor.set(player.parts[0].diffuseColor);
			parts[topIndex].specularColor.set(player.parts[0].specularColor);
			parts[topIndex].ambientColor.scl(0.7f);
			parts[topIndex].diffuseColor.scl(0.7f);
			parts[topIndex].specularColor.scl(1.0f);
			GameAssets.playDisk(World.spawnScoreEffect());
			// groups 3 and below have no glow
			if(glow != null) {
				glow.stopped = false;
				glow.origin.x = positions[World.altParity].x; 
				glow.origin.y = positions[World.altParity].y + 0.2f; 
				glow.origin.z = positions[World.altParity].z;
			
				// particle spawning is spread across several frames to avoid spawning too many in one frame.
				// so you must update the emitter so that it has particles to render before adding it to the
		        // batch. The call to update advances the particle system to create and move particles.
				glow.delayTimer = .15f;
				glow.setMaxParticles(200);
				glow.update(.1f);
			}
		}
	}

	@Override
	public boolean update(float delta, RenderBatcher renderer) {
		commitState(delta);
		
		// Spin accumulates in the altParity buffer and is mirrored to parity. Values wrap into
		// (-360, 360).
		if(spinning) yaws[World.altParity] += usedSpeed * delta;
		yaws[World.parity] = yaws[World.altParity];
		if(pitches[World.parity] >= 360) pitches[World.parity] -= 360;
		else if(pitches[World.parity] <= -360) pitches[World.parity] += 360;
		if(yaws[World.parity] >= 360) yaws[World.parity] -= 360;
		else if(yaws[World.parity] <= -360) yaws[World.parity] += 360;
		
		switch(state) {
			case 0:
			case 1:
				//stay hidden until the launcher passes the disk
				ModelEntity launcherEntity = World.objects.get(0);
				float launcherTipY = launcherEntity.getPosition().y - launcherEntity.scale.y * launcherEntity.bounds.max.y;
				float diskBottomY = getPosition().y + bounds.max.y;
				// Growth starts once the launcher tip is below the disk's bottom, beginning at
				// 0.01 scale.
				if(launcherTipY < diskBottomY) {
					scale.set(0.01f, 0.01f, 0.01f);
					state = 2;
					//refresh the world matrix
					worldTransform.idt();
					worldTransform.rotate(0, 1, 0, yaws[World.parity]);
					worldTransform.translate(positions[World.altParity]);
					worldTransform.scale(scale.x, scale.y, scale.z);
				}
				break;
			case 2: 
				//animate the scale-up
				scale.add(0.5f * delta, 1.1f * delta, 0.5f * delta);
				// Growing 0.5 per second from 0.01, x reaches 0.5 after about 0.98 s.
				if(scale.x >= 0.5f) {
					scale.set(0.5f, 1.1f, 0.5f);
					state = 3;
				}
				//refresh the world matrix
				worldTransform.idt();
				worldTransform.rotate(0, 1, 0, yaws[World.parity]);
				worldTransform.translate(positions[World.altParity]);
				worldTransform.scale(scale.x, scale.y, scale.z);
				break;
			case 3:
				//scaled state
				//refresh the world matrix
				worldTransform.idt();
				worldTransform.rotate(0, 1, 0, yaws[World.parity]);
				worldTransform.translate(positions[World.altParity]);
				worldTransform.scale(scale.x, scale.y, scale.z);
				break;
			case 4:
				//launching the top
				parts[topIndex].scale.x += 5.0f * delta;
				parts[topIndex].scale.z += 5.0f * delta;
				// At 5 per second from 0.1, the scale reaches 1.0 after 0.18 s. With no break
				// here, the glow is also updated during the launch.
				if(parts[topIndex].scale.x >= 1.0f) {
					parts[topIndex].scale.x = 1.0f;
					parts[topIndex].scale.z = 1.0f;
					state = 5;
					//the grown top now covers the disk: hide the segments
					for(int i = 0; i < topIndex; i++) parts[i].visible = false;
				}
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				if(glow != null) glow.update(delta); 
				break;
			default:
				break;
		}
		
		updateTransforms(delta);
		
		visible = Game9.perspectiveCamera.frustum.sphereInFrustumWithoutNearFar(positions[World.parity], radius);
		// Nothing is drawn in states 0 and 1.
		if(visible && state >= 2) renderer.submitFrame(this);
		return true;
	}
}
