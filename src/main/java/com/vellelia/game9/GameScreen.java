/*
 * Abstract base for the game's screens: subclasses supply the per-frame update and draw and the
 * lifecycle methods, may override the empty show, hide, resize and purchase hooks, and call
 * clearScreen to start a frame with their own clear colour.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

/**
 * Base of the screens Game9 switches between. Game9 calls update and then draw each frame; during
 * a transition the incoming screen is drawn on top with forced false.
 */
public abstract class GameScreen {

	// Colour the screen is cleared to before it draws
	public float clearRed = 0.0f;
	public float clearGreen = 0.0f;
	public float clearBlue = 0.0f;
	public float clearAlpha = 1.0f;

	/**
	 * No method here reads the fade and transition fields; they are public state for whichever
	 * code runs screen transitions.
	 */
	public float fadeProgress = 0.0f;
	public int transitionState = 0;
	public float transitionTimer = 0.0f;
	public float transitionAlpha = 0.0f;
	public float transitionSpeed = 0.0f;
	public float transitionScale = 1.0f;

	/**
	 * Returns true when the frame must not be throttled.
	 */
	public abstract boolean update(float delta);

	public abstract void draw(float delta, boolean forced);

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();

	public void show() {
	}

	public void hide() {
	}

	public void resize() {
	}

	// Rewarded video watched
	public void onSecondChance() {
	}

	// Premium bought
	public void onPremiumPurchased() {
	}

	public void clearScreen() {
		Gdx.gl.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
		// Depth is cleared along with colour, so 3D drawing in the new frame does not test against
		// the last frame's depth.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
	}
}
