/*
 * Loads, holds and frees the game's shared graphics and audio resources as static fields, and
 * wraps sound playback behind the Settings flags. load first calls releaseAll, then builds the
 * atlas regions, mipmapped textures, fonts, the point-sprite shader and the sound effects, so
 * calling it again replaces each resource without leaking the old GL or audio objects. The play
 * methods read Settings.soundEnabled or musicEnabled and check their field for null, so they do
 * nothing before load or after releaseAll. Shadow state (buffer, camera, shader) is built
 * separately by rebuildShadows, which picks a framebuffer size the device can allocate and turns
 * shadows off in Settings when none fits.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class GameAssets {

    // Common
    public static Texture starsTexture;
    public static Texture particle03;
    public static Texture particle04;
    public static Texture particle05;
    public static Texture particle06;
    public static Texture particle07;
    public static Texture particle08;
    public static Texture particle09;
    public static Texture particle10;
    public static Texture spareTexture;

    public static Texture handLeftTexture;
    public static Texture handRightTexture;

    public static ShaderProgram pointSpriteShader;

    public static Sound tickSound;
    public static Sound dropSound;
    public static Sound idleSound;
    public static Sound jumpSound;
    public static Sound flySound;
    public static Sound deadSound;
    public static Sound afterDeadSound;
    public static Sound diskPassedSound;
    public static Sound magicSound;
    public static Music music;

    /**
     * Shadow map target, its light camera and the shadow-generation shader; rebuildShadows fills
     * them when shadowQuality is nonzero, and both rebuildShadows and releaseAll empty them.
     */
    public static FrameBuffer shadowBuffer;
    public static OrthographicCamera shadowCamera;
    public static ShaderProgram shadowShader;
    /**
     * Edge length in pixels of the square shadow buffer; rebuildShadows resets it to 2048 before
     * each rebuild, and createShadowBuffer lowers it to whatever size it managed to allocate.
     */
    public static int bufferSize = 64;

    /**
     * Created fresh in each load with the ShaderLoader and MeshLoader registered for ShaderProgram
     * and Mesh; releaseAll clears and disposes it.
     */
    public static AssetManager assetManager;

    /**
     * Volume that updateMusic applies to the music stream on every call; it is reset to 0 whenever
     * playback has to be restarted.
     */
    private static float musicVolume;

    public static BitmapFont font;
    public static BitmapFont fontConsolas;

  // 2D
  public static TextureAtlas atlas;
  public static TextureAtlas.AtlasRegion whitePixel;
  public static TextureAtlas.AtlasRegion buttonBack;
  public static TextureAtlas.AtlasRegion buttonShadow;
  public static TextureAtlas.AtlasRegion aboutRegion;
  public static TextureAtlas.AtlasRegion shareRegion;
  public static TextureAtlas.AtlasRegion leadersRegion;
  public static TextureAtlas.AtlasRegion moreGamesRegion;
  public static TextureAtlas.AtlasRegion restoreRegion;
  public static TextureAtlas.AtlasRegion noAdsRegion;
  public static TextureAtlas.AtlasRegion soundOnRegion;
  public static TextureAtlas.AtlasRegion soundOffRegion;
  public static TextureAtlas.AtlasRegion colorRefreshRegion;
  public static TextureAtlas.AtlasRegion skinsRegion;
  public static TextureAtlas.AtlasRegion flashRegion;
    public static TextureAtlas.AtlasRegion adsRewarded1Region;
    public static TextureAtlas.AtlasRegion adsRewarded2Region;
    public static TextureAtlas.AtlasRegion badgeIcon;
    public static TextureAtlas.AtlasRegion loadingRingRegion;
    public static TextureAtlas.AtlasRegion lockedRegion;
    public static NinePatch buttonFrame;
    public static NinePatch quadPatch;

    public static void load()
    {
        // Disposing first lets load run again without leaking the previous textures, sounds and
        // shaders; on the first call every field is null and each release step is skipped.
        releaseAll();

        // The extension string is only checked to log depth-texture support; nothing below changes
        // because of it.
        String extensions = Gdx.gl20.glGetString(GL20.GL_EXTENSIONS);

        if ( extensions.contains("OES_depth_texture") )
            Game9.log("GLES20: Has OES_depth_texture extension");

    assetManager = new AssetManager();
    // Custom loaders are registered on the new manager; load itself queues nothing on it.
    assetManager.setLoader(ShaderProgram.class, new ShaderLoader(new InternalFileHandleResolver()));
    assetManager.setLoader(Mesh.class, new MeshLoader(new InternalFileHandleResolver()));

    atlas = new TextureAtlas(Gdx.files.internal("textures/atlas.atlas"));

    // 2D
    whitePixel = atlas.findRegion("white-squre");
    buttonBack = atlas.findRegion("white-circle-filled");
    buttonShadow = atlas.findRegion("white-circle-outlined");
    aboutRegion = atlas.findRegion("about-01");
    shareRegion = atlas.findRegion("share-01");
    leadersRegion = atlas.findRegion("leaders");
    moreGamesRegion = atlas.findRegion("moregames-01");
    restoreRegion = atlas.findRegion("restore-01");
    noAdsRegion = atlas.findRegion("no-ads-01");
    soundOnRegion = atlas.findRegion("sound-on");
    soundOffRegion = atlas.findRegion("sound-off");
    colorRefreshRegion = atlas.findRegion("color-refresh");
    skinsRegion = atlas.findRegion("skins");
    flashRegion = atlas.findRegion("flash-01");
        adsRewarded1Region = atlas.findRegion("ads-rewarded-01");
        adsRewarded2Region = atlas.findRegion("ads-rewarded-02");
        badgeIcon = atlas.findRegion("warning-icon");
        loadingRingRegion = atlas.findRegion("loading-ring");
        lockedRegion = atlas.findRegion("locked-01");

    buttonFrame = atlas.createPatch("white-rounded-1");

    quadPatch = atlas.createPatch("white-quad");

    // Common
    Pixmap.Format mipFormat = Pixmap.Format.RGBA8888;

    particle03 = new Texture(Gdx.files.internal("textures/particle-03.png"), mipFormat, true);
    particle04 = new Texture(Gdx.files.internal("textures/particle-04.png"), mipFormat, true);
    particle05 = new Texture(Gdx.files.internal("textures/particle-05.png"), mipFormat, true);
    particle06 = new Texture(Gdx.files.internal("textures/particle-06.png"), mipFormat, true);
    particle07 = new Texture(Gdx.files.internal("textures/particle-07.png"), mipFormat, true);
    particle08 = new Texture(Gdx.files.internal("textures/particle-08.png"), mipFormat, true);
    particle09 = new Texture(Gdx.files.internal("textures/particle-09.png"), mipFormat, true);
    particle10 = new Texture(Gdx.files.internal("textures/particle-10.png"), mipFormat, true);
    starsTexture = new Texture(Gdx.files.internal("textures/stars.png"), mipFormat, true);

    handLeftTexture = new Texture(Gdx.files.internal("textures/hand-left-02.png"), mipFormat, true);
    handRightTexture = new Texture(Gdx.files.internal("textures/hand-right-02.png"), mipFormat, true);

    // Linear filtering for both minification and magnification smooths these textures when they
    // are drawn scaled.
    particle03.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    particle04.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    particle05.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    particle06.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    particle07.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    particle08.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    particle09.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    particle10.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      starsTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      handLeftTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      handRightTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

      // Repeat wrapping makes texture coordinates outside 0..1 tile the image instead of clamping
      // to its edge pixels.
      particle03.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    particle04.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    particle05.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    particle06.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    particle07.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    particle08.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    particle09.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    particle10.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    starsTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
      handLeftTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
      handRightTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

    // The final false keeps the font's y axis pointing up; each font's page texture then gets
    // Linear filtering so scaled text is smoothed.
    font = new BitmapFont(Gdx.files.internal("font/centyry-gothic-60.fnt"), Gdx.files.internal("font/centyry-gothic-60_0.png"), false);
    TextureRegion fontRegion = font.getRegion();
    fontRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

    fontConsolas = new BitmapFont(Gdx.files.internal("font/consolas-256.fnt"),
                                  Gdx.files.internal("font/consolas-256_0.png"), false);
    fontRegion = fontConsolas.getRegion();
    fontRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);


    // Both sources are compiled at construction; if that fails, the log is written out, the
    // program is disposed, and the alternative nozr pair is loaded into the same field.
    pointSpriteShader = new ShaderProgram(Gdx.files.internal("shaders/patricle-point-sprite-3d.vert").readString(),
                                          Gdx.files.internal("shaders/patricle-point-sprite-2d.frag").readString());

    if ( !pointSpriteShader.isCompiled() )
    {
        Game9.log(pointSpriteShader.getLog());
        pointSpriteShader.dispose();

        pointSpriteShader = new ShaderProgram(Gdx.files.internal("shaders/patricle-point-sprite-3d-nozr.vert").readString(),
                                              Gdx.files.internal("shaders/patricle-point-sprite-2d-nozr.frag").readString());
    }

    // If a sound file fails to load, the exception stops load here and the remaining sound fields
    // keep the null left by releaseAll, which each play method checks for.
    tickSound = Gdx.audio.newSound(Gdx.files.internal("sounds/tick-02m.mp3"));

    dropSound = Gdx.audio.newSound(Gdx.files.internal("sounds/drop-003.mp3"));

    idleSound = Gdx.audio.newSound(Gdx.files.internal("sounds/idle-003.mp3"));

    jumpSound = Gdx.audio.newSound(Gdx.files.internal("sounds/jump-002.mp3"));

    flySound = Gdx.audio.newSound(Gdx.files.internal("sounds/fly-001.wav"));

    deadSound = Gdx.audio.newSound(Gdx.files.internal("sounds/dead-001.mp3"));

    afterDeadSound = Gdx.audio.newSound(Gdx.files.internal("sounds/after-dead-001.mp3"));

    diskPassedSound = Gdx.audio.newSound(Gdx.files.internal("sounds/disk-passed-001.mp3"));

    magicSound = Gdx.audio.newSound(Gdx.files.internal("sounds/magic-02.wav"));
}

    /**
     * Plays the tick once at full volume, skipped when sound is off or not loaded.
     */
    static public void playClick()
    {
        if ( Settings.soundEnabled && tickSound != null ) {
            float volume = 1.0f;
            tickSound.play(volume);
        }
    }

    /**
     * One-shot at 0.85 volume with pitch raised to 1.5 and centred pan.
     */
    static public void playDrop()
    {
        if ( Settings.soundEnabled && dropSound != null ) {
            float volume = 0.85f;
            float pitch = 1.5f;
            dropSound.play(volume, pitch, 0f);
        }
    }

    /**
     * Volume scales with the argument: normalVelocity 1.0 gives 0.25 and 0.5 gives 0.125, while
     * pitch stays at 1.25.
     */
    static public void playIdle( float normalVelocity )
    {
        if ( Settings.soundEnabled && idleSound != null ) {
            float volume = normalVelocity * 0.25f;
            float pitch = 1.25f;
            idleSound.play( volume, pitch, 0f);
        }
    }

    /**
     * After the one-shot jump sound, startFly begins the looping fly sound; startFly makes its own
     * soundEnabled check, so nothing plays while sound is off.
     */
    static public void playJump()
    {
        if ( Settings.soundEnabled && jumpSound != null ) {
            float volume = 1.5f;
            jumpSound.play(volume);
        }

        startFly();
    }

    /**
     * loop keeps the fly sound repeating at 0.25 volume and 1.3 pitch until stopFly calls stop on
     * it.
     */
    static public void startFly()
    {
        if ( Settings.soundEnabled && flySound != null ) {
            float volume = 0.25f;
            float pitch = 1.3f;
            flySound.loop(volume, pitch, 0f);
        }
    }

    static public void stopFly()
    {
        // Not tied to soundEnabled: a loop started before sound was turned off must stop too.
        if ( flySound != null )
            flySound.stop();
    }

    /**
     * Layers two sounds: the death sound lowered to pitch 0.45, then the after-death sound at half
     * volume, each guarded by its own null check.
     */
    static public void playDead()
    {
        if ( Settings.soundEnabled && deadSound != null ) {
            float volume = 1.0f;
            float pitch = 0.45f;
            deadSound.play(volume, pitch, 0f);
        }

        if ( Settings.soundEnabled && afterDeadSound != null ) {
            float volume = 0.5f;
            afterDeadSound.play(volume);
        }
    }

    static public void playDisk( int order )
    {
        if ( Settings.soundEnabled && diskPassedSound != null ) {
            float volume = 0.4f;
            // Pitch climbs 0.4 per step from 0.65: order 1 gives 0.65, 2 gives 1.05, 4 gives 1.85,
            // and 5 would give 2.25, which the next line caps at 2.0.
            float pitch = 0.65f + (order - 1)*0.4f;

            if ( pitch > 2.0f ) pitch = 2.0f;

            diskPassedSound.play(volume, pitch, 0f);
        }
    }

    /**
     * Plays the magic sound once at full volume, an octave down at pitch 0.5.
     */
    static public void playComplete()
    {
        if ( Settings.soundEnabled && magicSound != null ) {
            float volume = 1f;
            float pitch = 0.5f;
            magicSound.play(volume, pitch, 0f);
        }
    }

    /**
     * Each call with music enabled restarts a stream that is not playing, first resetting
     * musicVolume to 0, and then reapplies musicVolume to the stream.
     */
    static public void updateMusic()
    {
        if ( Settings.musicEnabled && music != null ) {
            if ( !music.isPlaying() ) {
                musicVolume = 0f;
                music.play();
            }
            music.setVolume(musicVolume);
        }
    }

    /**
     * Only acts while music is enabled and loaded.
     */
    static public void pauseMusic()
    {
        if ( Settings.musicEnabled && music != null )
            music.pause();
    }

    /**
     * Only acts while music is enabled and loaded; play continues a paused stream from where it
     * stopped.
     */
    static public void resumeMusic()
    {
        if ( Settings.musicEnabled && music != null )
            music.play();
    }

    /**
     * Same as rebuildShadows: discards any shadow state and builds it again from the current
     * Settings.
     */
    static public void refreshShadows()
    {
        rebuildShadows();
    }

    // Tries full size RGBA8888, then half size RGBA8888, then RGBA4444 at full and half size.
    static private void createShadowBuffer( int level )
    {
        // With bufferSize at 2048 as set by rebuildShadows, the attempts are 2048 RGBA8888, 1024
        // RGBA8888, 2048 RGBA4444 and 1024 RGBA4444; newSize is halved only after the 1024
        // RGBA8888 attempt succeeds, so its failure leaves 2048 for the next try.
        FrameBuffer newShadowBuffer = null;
        int newSize = bufferSize;

        try   {
            newShadowBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, newSize, newSize, false);
        }
        catch (Exception e1)  {
            try   {
                newShadowBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, newSize / 2, newSize / 2, false);
                newSize /= 2;
            }
            catch (Exception e2)  {
                try   {
                    newShadowBuffer = new FrameBuffer(Pixmap.Format.RGBA4444, newSize, newSize, false);
                }
                catch (Exception e3)  {
                    newSize /= 2;
                    try   {
                        newShadowBuffer = new FrameBuffer(Pixmap.Format.RGBA4444, newSize, newSize, false);
                    }
                    catch (Exception e4)  {
                        newShadowBuffer = null;
                    }
                }
            }
        }

        // On success the buffer and the size actually allocated are published; on failure
        // bufferSize keeps its old value and shadows are switched off in Settings, which the
        // caller rechecks.
        if ( newShadowBuffer != null ) {
            shadowBuffer = newShadowBuffer;
            bufferSize = newSize;
        }
        else {
            Settings.shadowsUnavailable = true;
            Settings.shadowQuality = 0;
        }
    }

    /**
     * Tears down any previous shadow buffer, camera and shader, then rebuilds them if
     * Settings.shadowQuality is nonzero; the camera holds no GL resources, so it is only dropped.
     */
    static public void rebuildShadows()
    {
        if ( shadowBuffer != null )
        {
            shadowBuffer.dispose();
            shadowBuffer = null;
        }

        if ( shadowCamera != null )
        {
            shadowCamera = null;
        }

        if ( shadowShader != null )
        {
            shadowShader.dispose();
            shadowShader = null;
        }

        // Reset on every rebuild so that a buffer halved on an earlier attempt can return to full
        // size once a new allocation fits.
        bufferSize = 2048;

        if ( Settings.shadowQuality != 0 )
        {
            createShadowBuffer( 0 );

            // Checked again because createShadowBuffer sets shadowQuality to 0 when no buffer size
            // could be allocated.
            if ( Settings.shadowQuality != 0 )
            {
                // A 6 by 6 world-unit orthographic view from (-15, 15, 0) aimed at the origin;
                // that position is about 21.2 units away, inside the far plane of 30, so the area
                // around the origin lies within the shadow camera's depth range.
                float w = 6;
                shadowCamera = new OrthographicCamera(w, w);
                shadowCamera.far = 30.0f;
                shadowCamera.position.set(-15, 15, 0);
                shadowCamera.up.set(0, 1, 0);
                shadowCamera.lookAt(0, 0, 0);
                shadowCamera.update();

                shadowShader = new ShaderProgram(
                        Gdx.files.internal("shaders/shadowgen-01.vert").readString(),
                        Gdx.files.internal("shaders/shadowgen-01.frag").readString());
                // There is no fallback shader here: a compile failure throws, with the camera,
                // buffer and shader already assigned.
                if (!shadowShader.isCompiled())
                    throw new GdxRuntimeException("Couldn't compile shadow gen shader: " + shadowShader.getLog());

                // Clears the new buffer's colour to white and its depth before first use; the
                // coverage bit is added only when the backbuffer format reports coverage sampling.
                shadowBuffer.begin();
                Gdx.gl.glClearColor(1, 1, 1, 1);
                Gdx.gl.glClear((Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0) | GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
                shadowBuffer.end();
            }
            else
            {
                // Reached when allocation failed; the buffer was already nulled above, and this
                // leaves no buffer behind.
                if ( shadowBuffer != null )
                {
                    shadowBuffer.dispose();
                    shadowBuffer = null;
                }
            }
        }
    }

/**
 * Frees what load and rebuildShadows create, disposing each non-null resource and then nulling its
 * field, so it is safe to call more than once or before anything is loaded.
 */
static public void releaseAll() {

    if ( assetManager != null )
    {
        // clear unloads everything the manager still holds before the manager itself is disposed.
        assetManager.clear();
        assetManager.dispose();
        assetManager = null;
    }

    if ( atlas != null )
    {
        atlas.dispose();
        atlas = null;
    }

    // These regions and patches point into the atlas texture just disposed; nulling them prevents
    // anything from drawing with stale references.
    whitePixel = null;
    buttonBack = null;
        buttonShadow = null;
    aboutRegion = null;
    shareRegion = null;
    leadersRegion = null;
    moreGamesRegion = null;
        restoreRegion = null;
    noAdsRegion = null;
        soundOnRegion = null;
        soundOffRegion = null;
        colorRefreshRegion = null;
        skinsRegion = null;
        flashRegion = null;
        adsRewarded1Region = null;
        adsRewarded2Region = null;
        badgeIcon = null;
        loadingRingRegion = null;
        lockedRegion = null;

    buttonFrame = null;
        quadPatch = null;

    // Common
    if ( particle03 != null )
    {
      particle03.dispose();
        particle03 = null;
    }

    if ( particle04 != null )
    {
      particle04.dispose();
        particle04 = null;
    }

    if ( particle05 != null )
    {
        particle05.dispose();
        particle05 = null;
    }

    if ( particle06 != null )
    {
        particle06.dispose();
        particle06 = null;
    }

    if ( particle07 != null )
    {
        particle07.dispose();
        particle07 = null;
    }

    if ( particle08 != null )
    {
        particle08.dispose();
        particle08 = null;
    }

    if ( particle09 != null )
    {
        particle09.dispose();
        particle09 = null;
    }

    if ( particle10 != null )
    {
        particle10.dispose();
        particle10 = null;
    }

    if ( starsTexture != null )
    {
        starsTexture.dispose();
        starsTexture = null;
    }

      if ( handLeftTexture != null )
      {
          handLeftTexture.dispose();
          handLeftTexture = null;
      }

      if ( handRightTexture != null )
      {
          handRightTexture.dispose();
          handRightTexture = null;
      }

      if ( font != null )
      {
          font.dispose();
          font = null;
      }

      if ( fontConsolas != null )
      {
          fontConsolas.dispose();
          fontConsolas = null;
      }

    if ( pointSpriteShader != null )
    {
      pointSpriteShader.dispose();
        pointSpriteShader = null;
    }

    // Each Sound holds native audio data and needs its own dispose; afterwards the play methods
    // see null and skip playback.
    if ( tickSound != null )
    {
        tickSound.dispose();
        tickSound = null;
    }

    if ( dropSound != null )
    {
        dropSound.dispose();
        dropSound = null;
    }

    if ( idleSound != null )
    {
        idleSound.dispose();
        idleSound = null;
    }

    if ( jumpSound != null )
    {
        jumpSound.dispose();
        jumpSound = null;
    }

    if ( flySound != null )
    {
        flySound.dispose();
        flySound = null;
    }

    if ( deadSound != null )
    {
        deadSound.dispose();
        deadSound = null;
    }

    if ( afterDeadSound != null )
    {
        afterDeadSound.dispose();
        afterDeadSound = null;
    }

    if ( diskPassedSound != null )
    {
        diskPassedSound.dispose();
        diskPassedSound = null;
    }

    if ( magicSound != null )
    {
        magicSound.dispose();
        magicSound = null;
    }

      if ( music != null )
      {
          music.dispose();
          music = null;
      }

    if ( shadowBuffer != null )
    {
      shadowBuffer.dispose();
        shadowBuffer = null;
    }
    if ( shadowShader != null )
    {
      shadowShader.dispose();
        shadowShader = null;
    }
    // An OrthographicCamera holds no native resources, so dropping the reference is enough.
    if ( shadowCamera != null )
    {
        shadowCamera = null;
    }
}

}
