/*
 * Runs a timed intro as a phase counter that advances once per update. Phase 0 moves to 1. Phase 1
 * fades the logo in during the first second and the title in during the next. Phase 2 makes both
 * opaque. Phase 3 loads the game and starts music. Phase 4 fades both out and then switches to
 * GameScreen2. A touch latches a skip flag that either jumps ahead to the load or, once loading
 * has run, switches screens at once.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/**
 * The developer intro screen; fades the logo and title in and out, then moves on to the next screen.
 * A touch skips the intro.
 */
public class IntroScreen extends GameScreen {
  private Texture introTexture = null;
  private float   elapsed;
  private float   logoAlpha;
  private float   titleAlpha;
  /**
   * Step of the intro sequence, from 0 to 4; draw shows the images only while it is between 1 and
   * 4.
   */
  private int     phase;
  /**
   * Set once Game9.loadGame has run, so loading and the music start happen a single time.
   */
  private boolean started;
  private boolean skipped;

  public IntroScreen() {
    Game9.log("ScreenIntro begin : "+(System.currentTimeMillis() - Game9.startTime)+"ms");
    transitionTimer = 0f;
    transitionAlpha = 0f;
    transitionSpeed = 0.06f;
    transitionScale = 1f;
    elapsed = 0;
    logoAlpha = 0f;
    titleAlpha = 0f;
    if (Game9.introMode != 1) phase = 0;
    else {
      // With introMode 1 the logo starts opaque and elapsed is already past 2 s, so the next
      // update skips both fade-ins and goes straight to phase 2.
      phase = 1;
      logoAlpha = 1f;
      elapsed = 3;
    }

    introTexture = new Texture(Gdx.files.internal("textures/_warlock-game-intro.png"), Pixmap.Format.RGBA8888, false);
    introTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

    started = false;
    skipped = false;

    Game9.log("ScreenIntro end : "+(System.currentTimeMillis() - Game9.startTime)+"ms");
  }

  @Override
  public boolean update(final float delta) {
    Game9.touchPoint.x = 0;
    Game9.touchPoint.y = 0;

    elapsed += delta;
    if (phase == 0) {
      phase = 1;
    } else if (phase == 1) {
      if (elapsed <= 1.0f) {
        if (logoAlpha < 1.0f) logoAlpha += delta * 1.0f;
        if (logoAlpha > 1) logoAlpha = 1.0f;
      } else if (elapsed > 1.0f && elapsed <= 2.0f) {
        if (titleAlpha < 1.0f) titleAlpha += delta * 1.0f;
        if (titleAlpha > 1) titleAlpha = 1.0f;
      } else {
        phase = 2;
      }
    } else if (phase == 2) {
      // show game-intro screen
      logoAlpha = 1.0f;
      titleAlpha = 1.0f;
      phase = 3;
    } else if (phase == 3) {
      if (started == false) {
        Game9.loadGame();
        started = true;
        GameAssets.updateMusic();
      }
      phase = 4;
      elapsed = 0;
    } else if (phase == 4) {
      if (elapsed < 1.0f) {
        // At 5/4.25, about 1.18 per second, an alpha of 1 reaches 0 after about 0.85 s, before the
        // one-second hold ends.
        logoAlpha -= delta * (5/4.25f);
        titleAlpha -= delta * (5/4.25f);
        if (logoAlpha < 0) logoAlpha = 0.0f;
        if (titleAlpha < 0) titleAlpha = 0.0f;
      } else {
        logoAlpha = 0.0f;
        elapsed = 0;
        Game9.setScreen(new GameScreen2(), 0);
      }
    }
    boolean handled = false;
    if (Gdx.input.justTouched() || skipped) {
      handled = true;
      skipped = true;
      if (started == false) {
        // Before loading, a touch jumps to phase 2 so the following updates run the load. Skipped
        // stays true, so once started is set a later update switches screens.
        if (phase != 3) phase = 2;
      } else Game9.setScreen(new GameScreen2(), 0);
    }
    return handled;
  }

  @Override
  public void draw(float delta, boolean uiloaded) {
    if (uiloaded) clearScreen();

    Game9.uiCamera.update();
    Game9.batch.setProjectionMatrix(Game9.uiCamera.combined);
    Game9.batch.begin();
    Game9.batch.enableBlending();

    if (phase > 0 && phase < 5) {
      Game9.batch.setColor(1f, 1f, 1f, logoAlpha);
      GameUtils.drawTexture(introTexture, 284, 960, 632, 248, 0, 0, 512, 200, false, false);
      Game9.batch.setColor(1f, 1f, 1f, titleAlpha);
      GameUtils.drawTexture(introTexture, 284, 860, 632,  76, 0, 200, 512, 64,  false, false);
    }
    Game9.batch.end();
  }

  @Override
  public void dispose() {
    Gdx.app.log("Game#9", "ScreenIntro.dispose");
    // With phase 0, draw renders nothing, so the released texture is never drawn.
    phase = 0;
    if (introTexture != null) {
      introTexture.dispose();
      introTexture = null;
    }
  }

  @Override public void show() { }
  @Override public void hide() { }
  @Override public void pause() { }
  @Override public void resume() { }
  @Override public void resize() { }
}
