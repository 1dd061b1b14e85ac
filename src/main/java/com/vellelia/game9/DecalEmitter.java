/*
 * Runs a pooled particle effect. rebuild sizes a fixed array of Particle slots from the longest
 * life times the density, plus one, and initDecals fills it, gives any decals one camera-facing
 * orientation and spawns the first particle. A slot counts as free whenever its life is at or
 * below zero. Each update moves the emitter origin, decides whether it is on screen, ages every
 * slot and moves the live ones, then respawns free slots at density particles per second, carrying
 * the fraction from one frame to the next. emit and clear add a burst or free every slot, and the
 * static tmpDirection vector is scratch space shared by all emitters.
 */
package com.vellelia.game9;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

public class DecalEmitter
{
    /**
     * Picks how initDecals and spawnParticle set up decals: 1 gives each particle an animation, 3
     * a fixed texture, and any other value leaves decal null.
     */
    public int mode = -1;
    public boolean enabled = false;
    /**
     * When true, update also moves origin.z and judges onScreen by the projected depth; when false
     * it tests the origin against a 0..1200 by 0..1920 rectangle.
     */
    public boolean screenSpace = true;
    boolean onScreen = true;

    /**
     * When true, mode 1 animations advance only while delayTimer is above zero; when false they
     * always advance.
     */
    boolean loopAnimation = false;
    /**
     * When true, scale growth in update uses an effective delta that drops to zero once delayTimer
     * is no longer positive.
     */
    boolean freezeWhenDelayed = false;
    /**
     * Stops only the density-driven spawning in update; emit still spawns.
     */
    boolean stopSpawning = false;
    /**
     * When true, the random spawn offset on each axis is also weighted by that axis of a random
     * unit direction.
     */
    boolean randomizeDirection = true;
    /**
     * Read only by initDecals, where it skips spawning the first particle.
     */
    boolean stopped = false;

    /**
     * Fraction of a particle carried between update calls. With density 30 and delta 1/60, the
     * first frame gives 0.5 (no spawn, 0.5 kept) and the next gives 1.0 (one spawn, 0 kept).
     */
    private float spawnRemainder = 0.0f;
    /**
     * Recounted from zero on every update; emit adds to it between updates.
     */
    private int aliveCount = 0;

    /**
     * Zero means the random spawn offset is used unscaled; any other value multiplies it.
     */
    float radialSpread = 0.0f;

    /**
     * Start vertical speed is initialUpSpeed * 9.8 plus up to upSpeedRandom, and spawnParticle
     * picks the acceleration that brings it to fallRate * 9.8 when the life runs out.
     */
    float initialUpSpeed = 0.0f;
    float fallRate = 0.0f;
    float upSpeedRandom = 0.0f;

    /**
     * Spawn speed is speedMin plus a random share of speedRange, used only when directionSpread.x
     * is not -1.
     */
    float speedMin = 0.0f;
    float speedRange = 0.0f;

    /**
     * Particles spawned per second by update, and the rate that capacity is sized for.
     */
    float density = 1.0f;
    /**
     * -1000 means no countdown. Any other value is lowered each update, and once it is below zero
     * spawning stops and update reports whether particles are still alive.
     */
    float delayTimer = -1000.0f;
    float elapsed = 0.0f;

    /**
     * Each particle lives minLife plus a random share of lifeRange seconds.
     */
    float minLife = 1.0f;
    float lifeRange = 0.0f;

    /**
     * Start scale is minScale plus a random share of scaleRange; over the life it changes by
     * maxScale - minScale.
     */
    float minScale = 1.0f;
    float maxScale = 1.0f;
    float scaleRange = 0.0f;

    /**
     * Ranges are centred on the minimum: minRotation 0 with rotationRange 90 gives -45 to 45.
     */
    float minRotation = 0.0f;
    float rotationRange = 0.0f;
    float minRotationSpeed = 0.0f;
    float rotationSpeedRange = 0.0f;

    float frameDuration = 0.0f;

    /**
     * Number of slots in use; every loop runs to capacity rather than to particles.length.
     */
    int capacity = 0;
    public DecalEmitter.Particle[] particles = null;

    /**
     * Counts 0 through 10 and wraps on each update.
     */
    int frameCounter = 0;

    DecalEmitter() {}

    public int getAliveCount() {
        return aliveCount;
    }

    /**
     * Makes an array of the same component type and copies the shorter length; for object arrays
     * the new tail slots are null.
     */
    private static Object resizeArray(Object array, int sizeNew) {
        int sizeOld = java.lang.reflect.Array.getLength(array);
        Object arrayNew = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), sizeNew);
        int size = Math.min(sizeOld, sizeNew);
        if (size > 0) System.arraycopy(array, 0, arrayNew, 0, size);
        return arrayNew;
    }

    /**
     * Treats maxParticles as a spawn rate per second. With minLife 1, lifeRange 0.5 and
     * maxParticles 20, the capacity needed is (int)(1.5 * 20) + 1 = 31.
     */
    public void setMaxParticles(int maxParticles) {
        float modifiedLifeHigh = minLife + lifeRange;
        float modifiedDensity = (float)maxParticles;
        int modifiedCapacity = (int)(modifiedLifeHigh * modifiedDensity) + 1;
        // The pool only grows, and only once particles exists; density is updated either way.
        if(modifiedCapacity > capacity) {
            if(particles != null) {
                particles = (DecalEmitter.Particle[])resizeArray(particles, modifiedCapacity);
                // New slots get bare Particle objects with no decal or animation, since initDecals
                // is not run for them.
                for(int i = capacity; i < particles.length; i++) {
                    particles[i] = new DecalEmitter.Particle();
                }
                capacity = modifiedCapacity;
            }
        }
        density = modifiedDensity;
    }


    /**
     * Shared by all emitters: camera direction in initDecals, random direction in spawnParticle,
     * projection result in update.
     */
    private static Vector3 tmpDirection = new Vector3();

    /**
     * Requires particles to hold capacity slots and the camera to exist; it replaces every slot
     * with a new Particle.
     */
    void initDecals() {
        // decals face the camera
        tmpDirection.x = Game9.perspectiveCamera.position.x - origin.x;
        tmpDirection.y = Game9.perspectiveCamera.position.y - origin.y;
        tmpDirection.z = Game9.perspectiveCamera.position.z - origin.z;
        tmpDirection.nor();

        for (int i = 0; i < capacity; i++)
        {
            particles[i] = new DecalEmitter.Particle();

            // The decal and the u, v and uWidth fields start from the keyframe at time 0 of a
            // 16-slot animation.
            if (mode == 1)
            {
                TextureRegion[] frames = new TextureRegion[4 * 4];
                for (int row = 0; row < 4; row++) {
                }
                particles[i].animTime = 0.0f;
                particles[i].animation = new Animation<TextureRegion>(frameDuration, frames);
                TextureRegion region = (TextureRegion) particles[i].animation.getKeyFrame(0.0f, false);
                particles[i].decal = Decal.newDecal(region, true);
                particles[i].u = region.getU();
                particles[i].v = region.getV();
                particles[i].uWidth = region.getU2() - region.getU();
            }
            else if (mode == 3)
            {
                particles[i].decal = Decal.newDecal(GameAssets.buttonBack);
            }

            // Decals use additive blending (source alpha, one), and only modes 1 and 3 create one.
            if(particles[i].decal != null)
            {
                particles[i].decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                particles[i].decal.setRotation(tmpDirection, Game9.perspectiveCamera.up);
            }
        }
        // Spawning slot 0 right away means an effect shows a particle before its first update.
        if (capacity > 0 && !stopped) {
            spawnParticle(0);
        }
    }

    /**
     * Discards the whole pool. With density 10, minLife 2 and lifeRange 1 the capacity is (int)(3
     * * 10) + 1 = 31, enough for one longest-lived batch plus one.
     */
    public void rebuild()
    {
        float longestLife = minLife + lifeRange;

        capacity = (int) (longestLife * density) + 1;
        particles = null;
        particles = new Particle[capacity];

        initDecals();
    }

    static Vector3 scratchVector = new Vector3();
    static Vector3 scratchVector2 = new Vector3();
    static Quaternion scratchQuat = new Quaternion();



    /**
     * Emitter position that update moves by velocity each frame; particles spawn around it and
     * homing particles head back to it.
     */
    Vector3 origin = new Vector3(0, 0, 0);
    /**
     * Per-axis extent of the spawn box; each axis gets a random offset in (-0.5, 0.5] times this
     * extent.
     */
    Vector3 spawnOffset = new Vector3(0, 0, 0);
    /**
     * One random factor is shared by all three axes, so this offset always lies along the vector.
     */
    Vector3 driftVector = new Vector3(0, 0, 0);
    Vector3 velocity = new Vector3(0, 0, 0);
    Vector3 baseDirection = new Vector3(0, 0, 0);
    /**
     * An x of -1 switches spawnParticle to homing velocities instead of baseDirection plus spread.
     */
    Vector3 directionSpread = new Vector3(0, 0, 0);
    /**
     * Added to each particle's velocity in update, scaled by that particle's vertical speed.
     */
    Vector3 windForce = new Vector3(0, 0, 0);

    /**
     * colorRange adds a random share per channel to startColor; endColor only sets the per-second
     * step.
     */
    Color startColor = new Color(1, 0, 0, 1);
    Color endColor = new Color(0, 0, 1, 1);
    Color colorRange = new Color(0, 0, 0, 0);






    /**
     * One pool slot; life at or below zero marks it free for spawnParticle.
     */
    class Particle {

        public Animation animation = null;
        public Decal decal = null;
        float u;
        float v;
        float uWidth = 1;
        float animTime;

        float life = 0;
        Vector3 position = new Vector3();
        Vector3 previousPosition = new Vector3();
        Vector3 velocity = new Vector3();
        Color color = new Color();
        /**
         * Per-second change, so color moves from startColor to endColor over the life.
         */
        Color colorStep = new Color();
        float verticalVelocity,
                verticalAccel,
                scale,
                scaleStep;

        float rotation = 0;
        float rotationSpeed = 0;


        public Particle() {

        }
    }


    /**
     * Reinitializes slot i. lifeInverse turns each total change into a per-second rate:
     * startColor.a 1, endColor.a 0 and life 2 give colorStep.a = -0.5.
     */
    void spawnParticle (int i)
    {
        particles[i].life = minLife + GameUtils.random.nextFloat() * lifeRange;
        float lifeInverse = 1.0f / particles[i].life;
        particles[i].color.a = startColor.a + GameUtils.random.nextFloat() * colorRange.a;
        particles[i].color.r = startColor.r + GameUtils.random.nextFloat() * colorRange.r;
        particles[i].color.g = startColor.g + GameUtils.random.nextFloat() * colorRange.g;
        particles[i].color.b = startColor.b + GameUtils.random.nextFloat() * colorRange.b;
        // Keeps each channel in 0..1 after the random range is added; the steps are still taken
        // from startColor, not from this randomized color.
        particles[i].color.clamp();
        particles[i].colorStep.a = (endColor.a - startColor.a) * lifeInverse;
        particles[i].colorStep.r = (endColor.r - startColor.r) * lifeInverse;
        particles[i].colorStep.g = (endColor.g - startColor.g) * lifeInverse;
        particles[i].colorStep.b = (endColor.b - startColor.b) * lifeInverse;
        particles[i].scale = minScale + GameUtils.random.nextFloat() * scaleRange;
        particles[i].scaleStep = (maxScale - minScale) * lifeInverse;
        // With initialUpSpeed 1, upSpeedRandom 0, fallRate 0 and life 2: vertical speed 9.8 and
        // acceleration -4.9, reaching 0 at death.
        particles[i].verticalVelocity = initialUpSpeed * 9.8f + GameUtils.random.nextFloat() * upSpeedRandom;
        particles[i].verticalAccel = (fallRate * 9.8f - particles[i].verticalVelocity) * lifeInverse;
        particles[i].position.x = origin.x;
        particles[i].position.y = origin.y;
        particles[i].position.z = origin.z;
        if (radialSpread == 0) {
            if (randomizeDirection) {
                // Each axis of the box offset is scaled by the matching axis of a random unit
                // vector, so the offset is shrunk unevenly per axis.
                tmpDirection.setToRandomDirection().nor();
                particles[i].position.x = particles[i].position.x + tmpDirection.x * (spawnOffset.x * (0.5f - GameUtils.random.nextFloat()));
                particles[i].position.y = particles[i].position.y + tmpDirection.y * (spawnOffset.y * (0.5f - GameUtils.random.nextFloat()));
                particles[i].position.z = particles[i].position.z + tmpDirection.z * (spawnOffset.z * (0.5f - GameUtils.random.nextFloat()));
            }
            else {
                particles[i].position.x = particles[i].position.x + spawnOffset.x * (0.5f - GameUtils.random.nextFloat());
                particles[i].position.y = particles[i].position.y + spawnOffset.y * (0.5f - GameUtils.random.nextFloat());
                particles[i].position.z = particles[i].position.z + spawnOffset.z * (0.5f - GameUtils.random.nextFloat());
            }
        } else if (randomizeDirection) {
            tmpDirection.setToRandomDirection().nor();
            particles[i].position.x = particles[i].position.x + tmpDirection.x * (spawnOffset.x * (0.5f - GameUtils.random.nextFloat()) * radialSpread);
            particles[i].position.y = particles[i].position.y + tmpDirection.y * (spawnOffset.y * (0.5f - GameUtils.random.nextFloat()) * radialSpread);
            particles[i].position.z = particles[i].position.z + tmpDirection.z * (spawnOffset.z * (0.5f - GameUtils.random.nextFloat()) * radialSpread);
        } else {
            particles[i].position.x = particles[i].position.x + spawnOffset.x * (0.5f - GameUtils.random.nextFloat()) * radialSpread;
            particles[i].position.y = particles[i].position.y + spawnOffset.y * (0.5f - GameUtils.random.nextFloat()) * radialSpread;
            particles[i].position.z = particles[i].position.z + spawnOffset.z * (0.5f - GameUtils.random.nextFloat()) * radialSpread;
        }
        float varianceFactor = 0.5f - GameUtils.random.nextFloat();
        particles[i].position.x = particles[i].position.x + driftVector.x * varianceFactor;
        particles[i].position.y = particles[i].position.y + driftVector.y * varianceFactor;
        particles[i].position.z = particles[i].position.z + driftVector.z * varianceFactor;
        // Velocity is the base direction plus a random spread, normalized, then scaled by a random
        // speed.
        if (directionSpread.x != -1) {
            particles[i].velocity.x = baseDirection.x;
            particles[i].velocity.y = baseDirection.y;
            particles[i].velocity.z = baseDirection.z;
            particles[i].velocity.x = particles[i].velocity.x + directionSpread.x * (0.5f - GameUtils.random.nextFloat());
            particles[i].velocity.y = particles[i].velocity.y + directionSpread.y * (0.5f - GameUtils.random.nextFloat());
            particles[i].velocity.z = particles[i].velocity.z + directionSpread.z * (0.5f - GameUtils.random.nextFloat());
            float magSqrd = particles[i].velocity.x * particles[i].velocity.x + particles[i].velocity.y * particles[i].velocity.y + particles[i].velocity.z * particles[i].velocity.z;
            // Zero length can't be normalized, and a length of 1 needs no change.
            if (magSqrd != 0 && magSqrd != 1) {
                float mag = 1.0f / (float) Math.sqrt(magSqrd);
                particles[i].velocity.x = particles[i].velocity.x * mag;
                particles[i].velocity.y = particles[i].velocity.y * mag;
                particles[i].velocity.z = particles[i].velocity.z * mag;
            }
            float velocity = speedMin + GameUtils.random.nextFloat() * speedRange;
            particles[i].velocity.x = particles[i].velocity.x * velocity;
            particles[i].velocity.y = particles[i].velocity.y * velocity;
            particles[i].velocity.z = particles[i].velocity.z * velocity;
        } else {
            // move back towards the origin over the particle's life
            particles[i].velocity.x = origin.x - particles[i].position.x;
            particles[i].velocity.y = origin.y - particles[i].position.y;
            particles[i].velocity.z = origin.z - particles[i].position.z;
            particles[i].velocity.x = particles[i].velocity.x * lifeInverse;
            particles[i].velocity.y = particles[i].velocity.y * lifeInverse;
            particles[i].velocity.z = particles[i].velocity.z * lifeInverse;
        }
        // Any mode 1 particle restarts at the first frame of its animation.
        particles[i].rotation = minRotation + (GameUtils.random.nextFloat() - 0.5f) * rotationRange;
        particles[i].rotationSpeed = minRotationSpeed + (GameUtils.random.nextFloat() - 0.5f) * rotationSpeedRange;

        if (mode == 1)
        {
            TextureRegion frame = (TextureRegion) particles[i].animation.getKeyFrame(0.0f, false);
            particles[i].decal.setTextureRegion(frame);
            particles[i].u = frame.getU();
            particles[i].v = frame.getV();
            particles[i].uWidth = frame.getU2() - frame.getU();
        }
    }





    /**
     * Returns true while the emitter should keep running: always while there is no delay or it has
     * not run out, and afterwards only while a particle is alive.
     */
    public boolean update (float delta)
    {
        aliveCount = 0;
        // x and y always move; z moves only in the screen-space branch below.
        origin.x += velocity.x * delta;
        origin.y += velocity.y * delta;
        if (screenSpace) {
            origin.z += velocity.z * delta;
            tmpDirection.x = origin.x;
            tmpDirection.y = origin.y;
            tmpDirection.z = origin.z;
            // Projects into a 1200 by 1920 viewport; only the projected depth is tested, with z
            // below 1 counting as on screen.
            Game9.perspectiveCamera.project(tmpDirection, 0, 0, 1200.0f, 1920.0f);
            onScreen = tmpDirection.z < 1;
        } else if(origin.x > 0 && origin.x < 1200.0f && origin.y > 0 && origin.y < 1920.0f) {
            onScreen = true;
        } else {
            onScreen = false;
        }

        float effectDelta;
        // Same as !freezeWhenDelayed || delayTimer > 0.
        if (!freezeWhenDelayed || (freezeWhenDelayed && delayTimer > 0)) {
            effectDelta = delta;
        } else {
            effectDelta = 0;
        }
        frameCounter++;
        if (frameCounter > 10) {
            frameCounter = 0;
        }
        for (int i = 0; i < capacity; i++)
        {
            // Free slots are aged too and fall further below zero, which still reads as free.
            particles[i].life = particles[i].life - delta;
            if (particles[i].life > 0) {
                TextureRegion frame;
                if(mode == 1) {
                    // getKeyFrame is called without looping, so the frame stays on the last one
                    // once animTime passes the end.
                    if ((loopAnimation && delayTimer > 0) || (!loopAnimation)) {
                        particles[i].animTime += delta;
                        frame = (TextureRegion) particles[i].animation.getKeyFrame(particles[i].animTime, false);
                        particles[i].decal.setTextureRegion(frame);
                        particles[i].u = frame.getU();
                        particles[i].v = frame.getV();
                        particles[i].uWidth = frame.getU2() - frame.getU();
                    }
                }
                particles[i].previousPosition.x = particles[i].position.x;
                particles[i].previousPosition.y = particles[i].position.y;
                particles[i].previousPosition.z = particles[i].position.z;
                particles[i].position.x = particles[i].position.x + particles[i].velocity.x * delta;
                particles[i].position.y = particles[i].position.y + particles[i].velocity.y * delta;
                particles[i].position.z = particles[i].position.z + particles[i].velocity.z * delta;
                particles[i].velocity.x = particles[i].velocity.x + windForce.x * particles[i].verticalVelocity * delta;
                particles[i].velocity.y = particles[i].velocity.y + windForce.y * particles[i].verticalVelocity * delta;
                particles[i].velocity.z = particles[i].velocity.z + windForce.z * particles[i].verticalVelocity * delta;
                particles[i].verticalVelocity = particles[i].verticalVelocity + particles[i].verticalAccel * delta;
                particles[i].color.a = particles[i].color.a + particles[i].colorStep.a * delta;
                particles[i].color.r = particles[i].color.r + particles[i].colorStep.r * delta;
                particles[i].color.g = particles[i].color.g + particles[i].colorStep.g * delta;
                particles[i].color.b = particles[i].color.b + particles[i].colorStep.b * delta;
                // Only scale uses effectDelta, so freezeWhenDelayed stops growth while colour,
                // motion and rotation go on.
                particles[i].scale = particles[i].scale + particles[i].scaleStep * effectDelta;
                particles[i].rotation = particles[i].rotation + particles[i].rotationSpeed * delta;
                if (onScreen) {
                }
                aliveCount++;
            }
        }
        float toMake = 0;
        if (!stopSpawning) {
            toMake = spawnRemainder + density * delta;
        }
        boolean continuous = true;
        // The delay countdown runs only when a delay was set; once it passes zero this frame's
        // spawns are dropped.
        if (delayTimer != -1000.0f) {
            delayTimer -= delta;
            // once the delay has run out nothing new is spawned
            if (delayTimer < 0) {
                continuous = aliveCount != 0;
                toMake = 0;
            }
        }
        // Truncation keeps whole particles to spawn and leaves the fraction in spawnRemainder.
        int spawnCount = (int) toMake;
        spawnRemainder = toMake - spawnCount;
        if (spawnCount > 0) {
            // Free slots are filled in index order; setting i to capacity ends the loop, and
            // spawns beyond the free slots are lost.
            for (int i = 0; i < capacity; i++) {
                if (particles[i].life <= 0) {
                    aliveCount++;
                    particles[i].animTime = 0;
                    spawnParticle(i);
                    if (--spawnCount == 0) {
                        i = capacity;
                    }
                }
            }
        }

        return continuous;
    }




    /**
     * Frees every slot but keeps the particle objects and their decals for reuse.
     */
    public void clear () {
        for (int i = 0; i < capacity; i++) {
            particles[i].life = 0;
        }
        aliveCount = 0;
    }

    /**
     * Spawns a burst into free slots whatever stopSpawning and delayTimer say; a count above the
     * number of free slots is cut to that number.
     */
    public void emit (int count) {
        if (count > 0) {
            for (int i = 0; i < capacity; i++) {
                if (particles[i].life <= 0) {
                    aliveCount++;
                    particles[i].animTime = 0;
                    spawnParticle(i);
                    if (--count == 0) i = capacity;
                }
            }
        }
    }
}
