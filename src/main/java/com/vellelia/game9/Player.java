/*
 * Moves the player tower up the stack in World.objects through the numbered states in update: 0
 * sets targetY, 1, 2 and 5 fall onto the current object's top, 3 rests there bouncing, 4 launches
 * upward and tests its triangles against the next Disk, 6 and 7 play the failure burst, 8 to 10
 * step on once a frame, and 100 and 101 bounce in place. Positions, velocities and angles are
 * double-buffered by World.parity and World.altParity: commitState moves the write slot, the
 * handlers adjust it, and update builds worldTransform from it. updateBounds caches collision
 * vertices and emitters once, and buildModel forces that again after a skin change.
 */
package com.vellelia.game9;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Vector3;

import java.util.Arrays;

public class Player extends ModelEntity {
    /**
     * Shared by every Player: updateSwinging flips its sign at 35 degrees of roll either way, and
     * the next tower starts with whatever sign it was left at.
     */
    static float swingSpeed = 1f;

    /**
     * These scratch vectors are shared by all towers, so the collision test must not run on two
     * towers at once.
     */
    private static Vector3 tempV1 = new Vector3();
    private static Vector3 tempV2 = new Vector3();
    private static Vector3 tempV3 = new Vector3();
    private static Vector3 tempHit = new Vector3();

    /**
     * Collision vertices in model space, copied once from the mesh in updateBounds, with
     * vertexStride floats per vertex and vertexCount vertices.
     */
    private float[] vertices;
    private int vertexStride;
    private int vertexCount;

    /**
     * Multiplies the unit velocity in commitState: 5 while falling, 0 while seated, and the speed
     * multiplier times 3 while launching.
     */
    float speed = 5f;
    /**
     * Rate per second at which the bounce code changes the scales: 6.25 on landing makes the first
     * squash from 1 to 0.9 take 0.016 s, after which each turn sets 0.5.
     */
    float acceleration = 1f;
    /**
     * Height the tower should sit at: set on landing, tracked while landed or launching, and moved
     * by each frame's fall step in states 1 and 5.
     */
    float targetY = 0;
    boolean initialized=false;
    /**
     * landing is true from startLanding until startFalling; landed is true from the snap onto a
     * top until the first rebound passes scale 1.
     */
    boolean landing=false;
    boolean landed=false;
    /**
     * Two uses: in updateFalling it marks a downward move, and in the bounce code it marks the
     * squashing half of the swing.
     */
    boolean falling = true;
    boolean modelReady = false;
    float fallTop = 0;
    /**
     * Counts seconds after a failed landing in states 6 and 7; reset clears it.
     */
    float stateTimer = 0f;
    DecalEmitter dustEmitter = null;
    DecalEmitter sparkEmitter = null;

    // spin trick animation state
    private boolean spinning = false;
    /**
     * The timer keeps dropping after a spin ends, and a random spin is tried only once it is below
     * -3, so at least 3 s pass between the end of one spin and the next; the start value lets the
     * first frame try at once.
     */
    private float spinTimer = -3f;   // how much time left in this spin
    private float spinSpeed = 0f;   // degrees / sec

    @Override
    public void onReady(){
        // Axis brightness is the largest of the axis colour's three channels.
        World.axisBrightness = Math.max(World.axisColor.r, World.axisColor.g);
        World.axisBrightness = Math.max(World.axisBrightness, World.axisColor.b);

        float axisMean = (World.axisColor.r + World.axisColor.g + World.axisColor.b)/3;
        float diskMean = (World.diskColor.r + World.diskColor.g + World.diskColor.b)/3;
        float playerMean = (World.playerColor.r + World.playerColor.g + World.playerColor.b)/3;
        float twicePlayerMean = playerMean*2;
        Game9.log("Player color factor=" + playerMean + ", axis=" + axisMean + ", disk=" + diskMean);

        // Darken or lighten the player color when it is too close to the axis and disk colors
        if (twicePlayerMean<axisMean+diskMean && twicePlayerMean>(axisMean+diskMean > 0.85 ? 0.65F : 0.8F) *(axisMean+diskMean) ) {
            World.playerColor.r *= 0.6F; World.playerColor.g *= 0.6F; World.playerColor.b *= 0.6F;
            Game9.log("Fixed #1 Color player r=" + World.playerColor.r*255 +
                            ", " +
                            "g=" + World.playerColor.g*255 +
                            ", " +
                            "b=" + World.playerColor.b*255
            );
        }

        // This uses playerMean from before the first fix, so both fixes can apply in one call.
        if ( playerMean > axisMean*0.85F && playerMean < axisMean*1.15F ) {
            // Both 15% windows must hold: axis and disk means of 0.5 accept player means from
            // 0.425 to 0.575.
            if ( playerMean > diskMean*0.85F && playerMean < diskMean*1.15F ) {
                // Bright players are darkened and dark ones brightened, to move them away from
                // both colours.
                if ( playerMean > 0.5F ) {
                    World.playerColor.r *= 0.6F;
                    World.playerColor.g *= 0.6F;
                    World.playerColor.b *= 0.6F;
                } else {
                    World.playerColor.r *= 1.2F;
                    World.playerColor.g *= 1.2F;
                    World.playerColor.b *= 1.2F;
                }
                Game9.log("Fixed #2 Color player r=" + World.playerColor.r*255 +
                                ", " +
                                "g=" + World.playerColor.g*255 +
                                ", " +
                                "b=" + World.playerColor.b*255
                );
            }
        }

        // Store the player color's lightness
        RgbHslColor hsl = new RgbHslColor();
        hsl.setRgb(World.playerColor.r, World.playerColor.g, World.playerColor.b);
        hsl.rgbToHsl();

        // The lightness is taken after both fixes.
        World.playerBrightness = hsl.lightness;
        // The UI buttons take the palette too: the player colour behind, the disk colour in front.
        World.buttonBackColor.set(World.playerColor);
        World.buttonColor.set(World.diskColor);
        // The first part takes the player colour and the second, when present, the disk colour.
        parts[0].ambientColor.set(World.playerColor.r, World.playerColor.g, World.playerColor.b);
        parts[0].diffuseColor.set(World.playerColor.r, World.playerColor.g, World.playerColor.b);
        // Dust starts at alpha 0.9 here while configureEmitters sets 0.6, so whichever of the two
        // ran last decides the alpha.
        if (dustEmitter!=null) dustEmitter.startColor.set(World.playerColor.r, World.playerColor.g, World.playerColor.b, 0.9f);
        if (sparkEmitter!=null) sparkEmitter.startColor.set(World.diskColor.r, World.diskColor.g, World.diskColor.b, 0.9f);

        if (parts.length > 1){
            parts[1].ambientColor.set(World.diskColor.r, World.diskColor.g, World.diskColor.b);
            parts[1].diffuseColor.set(World.diskColor.r, World.diskColor.g, World.diskColor.b);
        }
    }

    /**
     * dustEmitter must already exist. updateBounds must have run before restart or this call.
     */
    private void configureEmitters(){
        // Sets every field the failure burst in updateImpact changes, so a call after a hit brings
        // back the small trail: 50 particles, upward wind, and the player colour fading to alpha
        // 0.
        dustEmitter.delayTimer=-1000f;
        dustEmitter.minLife = 1.35f;
        dustEmitter.stopSpawning=false;
        dustEmitter.setMaxParticles(50);
        dustEmitter.stopped = false;
        dustEmitter.enabled = true;
        dustEmitter.origin.x = 0f;
        dustEmitter.origin.y = 0f;
        dustEmitter.origin.z = 0f;
        dustEmitter.baseDirection.set(0f, 0.1f, 0);
        dustEmitter.velocity.set(0f, 0f, 0f);
        dustEmitter.radialSpread = 0.0f;
        dustEmitter.spawnOffset.set(0.1f, 0.2f, 0.25f);
        dustEmitter.directionSpread.set(1f, 1f, 1f);
        dustEmitter.speedMin = 0.3f;
        dustEmitter.speedRange = 0.01f;
        dustEmitter.minScale = Game9.particleScale * 21.900002f;
        dustEmitter.scaleRange = Game9.particleScale * 3f;
        dustEmitter.maxScale = Game9.particleScale * 0.001f;
        dustEmitter.windForce.y = 1f;
        dustEmitter.initialUpSpeed = 0.0f;
        dustEmitter.fallRate = 0.0f;
        dustEmitter.startColor.set(World.playerColor.r, World.playerColor.g, World.playerColor.b, 0.6f);
        dustEmitter.colorRange.set(0f, 0f, 0f, 0.4f);
        dustEmitter.endColor.set(dustEmitter.startColor.r, dustEmitter.startColor.g, dustEmitter.startColor.b, 0f);
        // The spark trail matches the dust with half the particles and the disk colour.
        if (sparkEmitter != null) {
            sparkEmitter.delayTimer=-1000f;
            sparkEmitter.minLife = 1.35f;
            sparkEmitter.stopSpawning=false;
            sparkEmitter.setMaxParticles(25);
            sparkEmitter.stopped = false;
            sparkEmitter.enabled = true;
            sparkEmitter.origin.x = 0f;
            sparkEmitter.origin.y = 0f;
            sparkEmitter.origin.z = 0f;
            sparkEmitter.baseDirection.set(0f, 0.1f, 0);
            sparkEmitter.velocity.set(0f, 0f, 0f);
            sparkEmitter.radialSpread = 0.0f;
            sparkEmitter.spawnOffset.set(0.1f, 0.2f, 0.25f);
            sparkEmitter.directionSpread.set(1f, 1f, 1f);
            sparkEmitter.speedMin = 0.3f;
            sparkEmitter.speedRange = 0.01f;
            sparkEmitter.minScale = Game9.particleScale * 21.900002f;
            sparkEmitter.scaleRange = Game9.particleScale * 3f;
            sparkEmitter.maxScale = Game9.particleScale * 0.001f;
            sparkEmitter.windForce.y = 1f;
            sparkEmitter.initialUpSpeed = 0.0f;
            sparkEmitter.fallRate = 0.0f;
            sparkEmitter.startColor.set(World.diskColor.r, World.diskColor.g, World.diskColor.b, 0.6f);
            sparkEmitter.colorRange.set(0f, 0f, 0f, 0.4f);
            sparkEmitter.endColor.set(sparkEmitter.startColor.r, sparkEmitter.startColor.g, sparkEmitter.startColor.b, 0f);
        }
    }

    @Override
    public void updateBounds(){
        // The caches are built once; buildModel clears initialized to rebuild them.
        if (!initialized){
            super.updateBounds();
            Mesh mesh;
            // The collision mesh is preferred when it exists, so collision uses that geometry.
            if (parts[0].collisionMesh != null){
                mesh = parts[0].collisionMesh;
            }else{
                mesh = parts[0].mesh;
            }

            // cache mesh data once
            vertexStride = mesh.getVertexSize() / 4;
            vertexCount = mesh.getNumVertices();
            // The buffer is only reallocated when it is too small. A larger one from before is
            // reused.
            if (vertices == null || vertices.length < vertexCount*vertexStride) {
                vertices = null;
                vertices = new float[vertexCount*vertexStride];
            }
            // The collision test reads only this copy of the mesh vertices.
            mesh.getVertices(vertices);

            parts[0].specularPower=16;
            // update submits the tower for drawing only while highlighted is true; a hit clears
            // it.
            highlighted=true;
            boolean buildDustEmitter = false;
            if (dustEmitter==null) {
                dustEmitter = new DecalEmitter();
                buildDustEmitter = true;
            }
            boolean buildSparkEmitter = false;
            // A spark emitter exists only with more than one part and customParam 0. Otherwise it
            // is cleared, and every later use checks it for null.
            if (parts.length > 1 && customParam==0) {
                if (sparkEmitter == null) {
                    sparkEmitter = new DecalEmitter();
                    buildSparkEmitter = true;
                }
            } else sparkEmitter = null;
            // Runs before rebuild, so new emitters are built with the trail settings.
            configureEmitters();

            // rebuild runs only for emitters created in this call. Reused ones are just
            // reconfigured.
            if (buildDustEmitter) dustEmitter.rebuild();
            if (sparkEmitter != null && buildSparkEmitter) sparkEmitter.rebuild();
            initialized=true;
        }
        // Colours are reapplied on every call, not only the first.
        onReady();
    }


    public void startLanding(){
        // Landing can start only from state 3. Both buffers get the upward velocity so the next
        // copy in commitState does not drop it.
        if (state==3){
            landing=true;
            state=4;
            velocities[World.parity].y = 1;
            velocities[World.altParity].y = 1;
            falling = false;
            // Height of the tower's base at launch: position y minus the scaled top of the bounds.
            fallTop=getPosition().y - bounds.max.y * scale.y;
            GameAssets.playJump();
        }
    }

    public void startFalling(){
        // Applies only in states 4 and up. The state itself is not changed here; updateImpact sees
        // landing false and squashes back.
        if (state>2 && state!=3) {
            landing = false;
            // Speed 0 stops the launch where it is.
            speed = 0f;
            acceleration = 6.25f;
            World.initMixer();
            GameAssets.stopFly();
        }
    }

    public void reset(){
        stateTimer = 0;
        // Both position slots go to x 0, y 3.35; restart then lowers y by the tower's height, so a
        // height of 1 leaves y at 2.35.
        positions[0].x=0f;
        positions[1].x=0f;
        positions[0].y=3.35f;
        positions[1].y=3.35f;
        // Angles are zeroed in both slots so the read and write angles agree.
        yaws[World.parity] = yaws[World.altParity] = 0f;
        pitches[World.parity] = pitches[World.altParity] = 0f;
        rolls[World.parity] = rolls[World.altParity] = 0f;
        restart();
        // Overrides restart's state 2 so the next update recomputes targetY first.
        state = 0;
    }

    public void restart(){
        // The tower is lowered by its own height and both buffers are then made equal.
        positions[World.altParity].y-=bounds.getHeight();
        positions[World.parity].y=positions[World.altParity].y;
        scale.set(1f, 1f, 1f);
        state=2;
        highlighted=true;
        configureEmitters();
    }

    private void updateFalling(float delta){
        ModelEntity thisEntity = World.objects.get(World.currentObjectIndex);
        // Top of the current object: its y plus its y scale times its bounds' top.
        float fyTop = thisEntity.getPosition().y + thisEntity.scale.y * thisEntity.bounds.max.y;
        // The tower keeps falling while its bottom is above the top of the current object.
        // Otherwise it snaps onto that top and enters state 3.
        if (fyTop < getPosition().y-bounds.max.y ) {
            // With speed 5, the next commitState moves the tower down 5 units a second.
            velocities[World.altParity].y = -1;
            falling = true;
            speed = 5f;
            // Moves targetY by the same vertical step the position took this frame.
            if (state!=2) targetY += (prevVelocities[World.altParity].y );
        } else {
            // Snaps so the tower's bottom, y minus bounds.max.y as tested above, sits on the top.
            positions[World.altParity].y = fyTop+bounds.max.y;
            speed = 0f;
            acceleration = 6.25f;
            targetY = fyTop+bounds.max.y;
            landed = true;
            state = 3;
            GameAssets.playDrop();
        }
    }

    public void startSpin() {
        spinning = true;
        // At -720 deg/s for 0.5 s this gives one full turn the other way.
        spinTimer = 0.5f;
        spinSpeed = -720f;
    }

    /**
     * Both slots are set, so the angle holds whichever slot is read.
     */
    public void setYaw(float angle) {
        yaws[0] = angle;
        yaws[1] = angle;
    }

    /**
     * Queues the parts of another skin in place of the current ones. buildModel takes them up once
     * their assets are loaded.
     */
    public void setSkin(String path) {
        ShadedMesh[] oldParts = parts;
        loadProperties(path);
        // loadProperties replaces parts, so the old array is held first and disposed only
        // afterwards.
        for (ShadedMesh part : oldParts) part.dispose();
    }

    /**
     * Rebuilds bounds, the collision vertex cache and the emitters from the current parts.
     */
    public void buildModel() {
        initialized = false;
        // bounds.inf empties the box before updateBounds runs with initialized false.
        bounds.inf();
        updateBounds();
        modelReady = true;
    }

    private void updateFinished(float delta) {
        speed = 0;
        acceleration = 6.25f;
        // Reached only through case 100; state 101 then keeps bouncing every frame.
        state = 101;
    }

    private void updateBounce(float delta){
        // ---------- Spin trick ----------------------------------------------------------------------------
        spinTimer -= delta;
        //Random chance of a spin
        if (spinTimer < -3f) if ( GameUtils.random.nextInt(100) == groupId ) {
            if (!spinning) {
                spinning = true;
                // At 360 deg/s for 1 s this gives one full turn.
                spinTimer = 1f;
                spinSpeed = 360f;
            }
        }

        if (spinning) {
            // The write slot turns and the read slot copies it, so the spin shows in this frame's
            // transform.
            yaws[World.altParity] += spinSpeed * delta;
            yaws[World.parity] = yaws[World.altParity];
            if (spinTimer < 0f) {
                spinning = false;
            }
        }

        // Same squash and stretch as updateSwinging, without the sway or the seating on a top.
        if (falling) {
            scale.y -= acceleration * delta;
            scale.x += acceleration * delta;
            scale.z += acceleration * delta;
            if (scale.y < 0.9f) {
                falling = false;
                velocities[World.altParity].y = 1;
                scale.y = 0.9f;
                scale.x = 1.1f;
                scale.z = 1.1f;
                acceleration = 0.5f;
            }
        }else{
            float prev = scale.y;
            scale.y += acceleration * delta;
            scale.x -= acceleration * delta;
            scale.z -= acceleration * delta;
            if (prev<1 && scale.y >= 1) landed = false;
            if (scale.y > 1.1f) {
                falling = true;
                velocities[World.altParity].y = -1;
                scale.y = 1.1f;
                scale.x = 0.9f;
                scale.z = 0.9f;
                acceleration = 0.5f;
            }
        }
    }

    private void updateSwinging(float delta){
        // ---------- Bounce effect --------------------------------------------------------------------------
        if (falling){
            scale.y -= acceleration*delta;
            scale.x += acceleration*delta;
            scale.z += acceleration*delta;
            // Scale y swings between 0.9 and 1.1, and x/z move the other way. At 0.5 per second
            // each half swing takes 0.4 s.
            if (scale.y<0.9f){
                falling = false;
                velocities[World.altParity].y = 1;
                scale.y = 0.9f;
                scale.x = 1.1f;
                scale.z = 1.1f;
                acceleration = 0.5f;
            }
        }else{
            float prev = scale.y;
            scale.y += acceleration*delta;
            scale.x -= acceleration*delta;
            scale.z -= acceleration*delta;
            // Crossing scale 1 on the rebound clears landed. Until then targetY tracks the
            // position.
            if (prev<1 && scale.y >= 1) landed = false;
            if (scale.y > 1.1f) {
                falling = true;
                velocities[World.altParity].y = -1;
                scale.y = 1.1f;
                scale.x = 0.9f;
                scale.z = 0.9f;
                acceleration = 0.5f;
                // The idle sound is quieter once currentObjectIndex reaches diskTotal + 3.
                GameAssets.playIdle(World.currentObjectIndex>=World.diskTotal+4-1?0.35f:1f);
            }
        }

        // Only in the final position: the tower sways sideways and in roll. The static swingSpeed
        // flips at ±35°, and that is shared by every tower.
        if (World.currentObjectIndex-3 == World.diskTotal ){
            // At swingSpeed 1 the tower drifts 0.25 units and rolls 90 degrees a second, so roll
            // goes from 0 past -35 in about 0.39 s and turns back.
            positions[World.altParity].x += (swingSpeed*delta)*0.25f;
            rolls[World.altParity] -= (swingSpeed*delta)*90f;
            if (rolls[World.altParity]>35 || rolls[World.altParity]<-35) {
                swingSpeed = -swingSpeed;
            }

            // Eases yaw back to the nearer of 0 or 360 at 180 deg/s.
            if (yaws[World.parity]>180 && yaws[World.parity]<360){
                yaws[World.altParity] += delta*180f;
                if (yaws[World.altParity]>360) yaws[World.altParity] = 360;
            }else if (yaws[World.parity]<=180 && yaws[World.parity]>0){
                yaws[World.altParity] -= delta*180f;
                if (yaws[World.altParity]<0) yaws[World.altParity] = 0;
            }
            // Angles are copied to the read slot, which update uses to build this frame's
            // transform.
            yaws[World.parity] = yaws[World.altParity];
            pitches[World.parity] = pitches[World.altParity];
            rolls[World.parity] = rolls[World.altParity];
        }

        ModelEntity thisEntity = World.objects.get(World.currentObjectIndex);
        float fyTop = thisEntity.getPosition().y + thisEntity.scale.y * thisEntity.bounds.max.y;
        // Keeps the tower's base on the current top even while its height scale changes.
        positions[World.altParity].y = fyTop+bounds.max.y*scale.y;
        if (landed) {
            targetY = positions[World.altParity].y;
        }
    }

    private void updateImpact(float delta){
        if (landing) {
            // Stretches up to 1.25 at 3 per second while staying seated on the current top. After
            // that the speed launches it upward.
            if (scale.y<1.25f) {
                scale.y+=delta*3f;
                scale.x-=delta*3f;
                scale.z-=delta*3f;
                ModelEntity thisEntity = World.objects.get(World.currentObjectIndex);
                float fyTop = thisEntity.getPosition().y + thisEntity.scale.y * thisEntity.bounds.max.y;
                positions[World.altParity].y = fyTop+bounds.max.y*scale.y;
                targetY = positions[World.altParity].y;
            } else {
                // Launch speed follows Settings.getSpeedMultiplier: a multiplier of 2 gives 6
                // units a second upward.
                speed = Settings.getSpeedMultiplier()*3f;
                targetY = positions[World.altParity].y;
            }
        } else {
            if (scale.y>1){
                scale.y-=delta*3f;
                scale.x+=delta*3f;
                scale.z+=delta*3f;
            }
            // Once back at full size, state 5 reuses the falling logic to find the next top.
            if (scale.y<=1) {
                speed = 5f;
                scale.set(1f,1f,1f);
                state = 5;
            }
        }

        if (World.currentObjectIndex+1 < World.objects.size()){
            // The next object is cast to Disk, so every object after the current index must be a
            // Disk.
            Disk disk = (Disk) World.objects.get(World.currentObjectIndex+1);
            // Bottom and top of the next disk, from its y, its y scale and its bounds.
            float bTop = disk.getPosition().y + disk.scale.y * disk.bounds.min.y;
            float fyTop = disk.getPosition().y + disk.scale.y * disk.bounds.max.y;
            // A cheap height check comes before the per-triangle test.
            if (bTop < getPosition().y + bounds.max.y*scale.y) {
                if (collidesWithNextSegment()) {
                    // The index is offset by 4, so currentObjectIndex + 1 must be at least 4 here.
                    World.diskFailCounts[World.currentObjectIndex+1-4]++;
                    Game9.log("Failed disk stats: " + Arrays.toString(World.diskFailCounts));
                    stateTimer = 0f;
                    // State 6 waits in update for the burst to die out and for the 2 s timer.
                    state = 6;
                    dustEmitter.delayTimer = 0.15f;
                    dustEmitter.setMaxParticles(1700);
                    // Particles drift against the disk's speed: a used speed of 100 gives -0.6 on
                    // x.
                    float offsetX = -disk.getUsedSpeed() * 0.006f;
                    dustEmitter.minLife = 2.0f;
                    dustEmitter.baseDirection.set(offsetX, -0.05f, 0f);
                    dustEmitter.radialSpread  = 0f;
                    dustEmitter.spawnOffset.set(bounds.getWidth(), bounds.getWidth(), bounds.getWidth());
                    dustEmitter.directionSpread.set(1f, 0.25f, 1f);
                    dustEmitter.windForce.set(0f, -1.0f, 0f);
                    dustEmitter.initialUpSpeed = 0.01f;
                    dustEmitter.fallRate = 0.75f;
                    dustEmitter.speedMin = 0.95f;
                    dustEmitter.speedRange = 0.15f;
                    dustEmitter.minScale = Game9.particleScale * 29.2f;
                    dustEmitter.maxScale = Game9.particleScale * 1f;
                    dustEmitter.scaleRange = Game9.particleScale * 1f;

                    // This block scales the one above: minLife 2 becomes 4, fallRate ends at 0.5,
                    // speedMin at 0.475, speedRange at 0.075, initialUpSpeed at 0.005, and the
                    // wind ends at (0, -1, 0).
                    dustEmitter.minLife *= 2.0f;
                    dustEmitter.windForce.scl(0.5f);
                    dustEmitter.windForce.set(0f, -1f, 0f);
                    dustEmitter.initialUpSpeed *= 0.5f;
                    dustEmitter.fallRate = 1f;
                    dustEmitter.fallRate *= 0.5f;
                    dustEmitter.speedMin *= 0.5f;
                    dustEmitter.speedRange *= 0.5f;

                    // Value is raised by half in HSV, keeping hue and saturation.
                    float[] hsv = new float[]{0f,0f,0f};
                    dustEmitter.startColor.toHsv(hsv);
                    hsv[2] *= 1.5f;  //Make it brighter
                    dustEmitter.startColor.fromHsv(hsv);
                    dustEmitter.endColor.set(dustEmitter.startColor.r, dustEmitter.startColor.g, dustEmitter.startColor.b, 0f);

                    // stopSpawning plus emit gives a single burst. maxParticles is raised first so
                    // the burst fits.
                    dustEmitter.stopSpawning = true;
                    dustEmitter.emit(350);

                    if (sparkEmitter != null) {
                        sparkEmitter.delayTimer = 0.15f;
                        sparkEmitter.setMaxParticles(850);
                        offsetX = -disk.getUsedSpeed() * 0.006f;
                        sparkEmitter.minLife = 2.0f;
                        sparkEmitter.baseDirection.set(offsetX, -0.05f, 0f);
                        sparkEmitter.radialSpread = 0f;
                        sparkEmitter.spawnOffset.set(bounds.getWidth(), bounds.getWidth(), bounds.getWidth());
                        sparkEmitter.directionSpread.set(1f, 0.25f, 1f);
                        sparkEmitter.windForce.set(0f, -1.0f, 0f);
                        sparkEmitter.initialUpSpeed = 0.01f;
                        sparkEmitter.fallRate = 0.75f;
                        sparkEmitter.speedMin = 0.95f;
                        sparkEmitter.speedRange = 0.15f;
                        sparkEmitter.minScale = Game9.particleScale * 29.2f;
                        sparkEmitter.maxScale = Game9.particleScale * 1f;
                        sparkEmitter.scaleRange = Game9.particleScale * 1f;

                        sparkEmitter.minLife *= 2.0f;
                        sparkEmitter.windForce.scl(0.5f);
                        sparkEmitter.windForce.set(0f, -1f, 0f);
                        sparkEmitter.initialUpSpeed *= 0.5f;
                        sparkEmitter.fallRate = 1f;
                        sparkEmitter.fallRate *= 0.5f;
                        sparkEmitter.speedMin *= 0.5f;
                        sparkEmitter.speedRange *= 0.5f;

                        // The hsv array is reused; toHsv first overwrites it with the spark
                        // colour.
                        sparkEmitter.startColor.toHsv(hsv);
                        hsv[2] *= 1.5f;  //Make it brighter
                        sparkEmitter.startColor.fromHsv(hsv);
                        sparkEmitter.endColor.set(sparkEmitter.startColor.r, sparkEmitter.startColor.g, sparkEmitter.startColor.b, 0f);

                        sparkEmitter.stopSpawning = true;
                        sparkEmitter.emit(175);
                    }
                    speed = 0f;
                    // With highlighted cleared, update stops submitting the tower for drawing.
                    highlighted=false;
                    // Undoes this frame's move so the tower freezes where it hit.
                    positions[World.altParity].set(positions[World.parity]);
                    GameAssets.playDead();
                }
            }

            // Once the next disk's top is below the tower's bottom, that disk is launched and
            // currentObjectIndex moves on. This is skipped after a hit.
            if (state!=6 && fyTop < getPosition().y-bounds.max.y*scale.y) {
                disk.launchTop();
                World.currentObjectIndex ++;
            }
        }
    }

    @Override
    public void commitState(float delta){
        // Starts from the current buffer, then moves the write buffer by velocity * speed * delta.
        positions[World.altParity].x = positions[World.parity].x;
        positions[World.altParity].y = positions[World.parity].y;
        positions[World.altParity].z = positions[World.parity].z;

        velocities[World.altParity].x = velocities[World.parity].x;
        velocities[World.altParity].y = velocities[World.parity].y;
        velocities[World.altParity].z = velocities[World.parity].z;

        // prevVelocities ends up holding this frame's displacement, not a velocity. updateFalling
        // adds its y to targetY.
        prevVelocities[World.altParity].x = velocities[World.parity].x;
        prevVelocities[World.altParity].y = velocities[World.parity].y;
        prevVelocities[World.altParity].z = velocities[World.parity].z;

        // The copied velocity becomes this frame's step: velocity y -1, speed 5 and delta 0.02
        // give -0.1.
        prevVelocities[World.altParity].scl(speed * delta);
        positions[World.altParity].add(prevVelocities[World.altParity]);
    }

    @Override
    public boolean update(float delta, RenderBatcher batcher) {
        // Must come first so the state handlers below see and adjust this frame's moved position.
        commitState(delta);

        // While launching, and only with customParam 0, the tower spins 720 degrees a second, two
        // turns.
        if ( state == 4 && customParam == 0) {
            yaws[World.altParity] += 720f * delta;   // degrees per second
        }
        yaws[World.parity] = yaws[World.altParity];
        pitches[World.parity] = pitches[World.altParity];
        rolls[World.parity] = rolls[World.altParity];
        if (parts.length > 2){
            // Extra parts spin in opposite directions at 100 deg/s.
            parts[1].rotationZ += 100f * delta;
            parts[2].rotationZ -= 100f * delta;
        }

        // Keep angles wrapped within (-360, 360).
        if (pitches[World.parity] >= 360f) {
            pitches[World.parity] -= 360f;
        }
        if (pitches[World.parity] <= -360f) {
            pitches[World.parity] += 360f;
        }

        if (yaws[World.parity] >= 360f) {
            yaws[World.parity] -= 360f;
        }
        if (yaws[World.parity] <= -360f) {
            yaws[World.parity] += 360f;
        }

        if (rolls[World.parity] >= 360f) {
            rolls[World.parity] -= 360f;
        }
        if (rolls[World.parity] <= -360f) {
            rolls[World.parity] += 360f;
        }

        switch (state){
            case 0:
                ModelEntity thisEntity = World.objects.get(World.currentObjectIndex);
                // Seat height: the top of the current object plus this tower's bounds top.
                targetY = thisEntity.getPosition().y + thisEntity.scale.y * thisEntity.bounds.max.y + bounds.max.y;
                state = 2;
                break;
            case 1:
            // States 1 and 2 share the fall; only state 2 leaves targetY alone.
            case 2: updateFalling(delta);
                break;
            case 3:
                updateSwinging(delta);
                break;
            case 4:
                updateImpact(delta);
                break;
            case 5: updateFalling(delta);
                break;
            // Case 6 has no break, so stateTimer already runs while the dust is still alive. The
            // switch to state 8 comes 2 s after the failure, even if state 7 was never reached.
            case 6:
                // Moves to 7 once no dust particle is alive.
                if (dustEmitter.getAliveCount()<=0) {
                    state = 7;
                }
            case 7:
                stateTimer += delta;
                if (stateTimer>2f) {
                    state = 8;
                }
                break;
            // States 8 and 9 last one frame each, and 10 then stays.
            case 8:
                state = 9;
                break;
            case 9:
                state = 10;
                break;
            case 10:
                break;
            // Falls through on purpose. updateFinished sets state 101, and the bounce runs in the
            // same frame.
            case 100:
                updateFinished(delta);
            case 101:
                updateBounce(delta);
                break;
        }

        // Scale is applied to vertices first, then roll, yaw and pitch, then translation.
        worldTransform.idt();
        worldTransform.translate(positions[World.altParity]);
        worldTransform.rotate(1F, 0.0F, 0.0F, pitches[World.parity]);
        worldTransform.rotate(0F, 1F, 0.0F, yaws[World.parity]);
        worldTransform.rotate(0F, 0.0F, 1F, rolls[World.parity]);
        worldTransform.scale(scale.x, scale.y, scale.z);

        updateTransforms(delta);
        // The emitters follow the tower, so particles spawn where it currently is.
        dustEmitter.origin.x = positions[World.altParity].x;
        dustEmitter.origin.y = positions[World.altParity].y;
        dustEmitter.origin.z = positions[World.altParity].z;
        dustEmitter.update(delta);

        if (sparkEmitter!=null){
            sparkEmitter.origin.x = positions[World.altParity].x;
            sparkEmitter.origin.y = positions[World.altParity].y;
            sparkEmitter.origin.z = positions[World.altParity].z;
            sparkEmitter.update(delta);
        }
        // State 101 is always drawn, without the frustum or highlight test.
        if (state!=101) {
            // The frustum test uses the read-slot position and radius, ignoring the near and far
            // planes; a tower out of view is not submitted.
            visible = Game9.perspectiveCamera.frustum.sphereInFrustumWithoutNearFar(positions[World.parity], radius);
            if (highlighted && visible) batcher.submitFrame(this);
        } else batcher.submitFrame(this);
        return true;
    }

    private boolean collidesWithNextSegment(){
        long start = System.currentTimeMillis();
        boolean hit = false;
        // With no object after the current one, the result is false.
        if (World.currentObjectIndex + 1 < World.objects.size()){
            Disk nextSeg = (Disk) World.objects.get(World.currentObjectIndex+1);

            // Test each triangle edge of this mesh against all but the last part of the next disk
            for ( int i = 0; i < vertexCount; i += 3){
                // Float offsets of the three corners: vertex 3 with stride 8 starts at 24.
                int i0 = i * vertexStride;
                int i1 = (i + 1) * vertexStride;
                int i2 = (i + 2) * vertexStride;

                tempV1.set( vertices[i0], vertices[i0 + 1], vertices[i0 + 2]);
                tempV2.set( vertices[i1], vertices[i1 + 1], vertices[i1 + 2]);
                tempV3.set( vertices[i2], vertices[i2 + 1], vertices[i2 + 2]);

                // Vertices are cached in model space. They are moved by the part's current
                // transform so the test matches what is drawn this frame.
                tempV1.mul( parts[0].transform);
                tempV2.mul( parts[0].transform);
                tempV3.mul( parts[0].transform);

                // The last part of the next disk is left out of the test.
                int bmax = nextSeg.parts.length - 1;
                // A next disk with a single part gives bmax 0, so nothing is tested and no hit is
                // found.
                for ( int t = 0; t < bmax; t++) {
                    // Each triangle edge is tested as a segment from one corner to another. The
                    // hit point written to tempHit is not used.
                    if ( nextSeg.parts[t].intersectRay( tempV1, tempV2, tempHit, null)
                            || nextSeg.parts[t].intersectRay( tempV1, tempV3, tempHit, null)
                            || nextSeg.parts[t].intersectRay( tempV2, tempV3, tempHit, null) ) {
                        // Pushing i to vertexCount ends the outer loop once the inner loop
                        // finishes. The first hit settles the result.
                        i = vertexCount;
                        hit = true;
                    }
                }
            }
        }
        long end = System.currentTimeMillis();
        return hit;
    }
}
