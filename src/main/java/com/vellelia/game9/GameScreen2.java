/*
 * Runs the main play screen: a staged loader, then a per-frame mode machine for the first tap,
 * play, failure, revives, a timed second chance, level completion and dialogs. update steps stage
 * (0 resets, 1 loads the world and revive table, 2 polls assets, 3 plays) and, in stage 3, mode;
 * draw renders from both. A touch listener sets buttonPressed when a touch starts on a control for
 * the mode and currentTouchDown while a finger is down. update reads a touch without a control as
 * a gameplay tap, and touchUp runs the actions. Many actions write nextMode, applied at the end of
 * update's stage-3 branch.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;

public class GameScreen2 extends GameScreen {
	
	/**
	 * Shared text measurer. Each setText overwrites the previous result, so every width or height
	 * read from it must come right after the setText it belongs to.
	 */
	private static final GlyphLayout glyphLayout = new GlyphLayout();
	
	// Texture of the falling particles, chosen randomly for each level
	public static Texture background = null;
	
	/**
	 * One preview per skin, laid over listTouchRects. It is static, so dispose clears it for the
	 * whole class, and the constructor, finishLoading, refreshButtons and the skins list all reach
	 * it through this field.
	 */
	private static SkinPreview[] levelButtons = null;
	
	/**
	 * Camera target rebuilt in each stage-3 update. After the look offset is added it is also the
	 * point the shadow camera looks at.
	 */
	private static Vector3 tmpCameraPos = new Vector3();
	/**
	 * Scratch vector reused by the shadow camera setup and by every point-sprite position in draw,
	 * so it carries no value from one use to the next.
	 */
	private static Vector3 tmpVec3 = new Vector3();
	
	// Loader animation angle
	static float logoAngle = 0.0f;
	
	/**
	 * Screen point of the touch flash and tutorial hand, taken from the last touch in touchDown or
	 * set to 840, 740 by the hint taps in update.
	 */
	private float shareButtonOffsetX;
	private float shareButtonOffsetY;
	
	/**
	 * Loader step: 0 resets stateTime, 1 loads the world, 2 polls assets through finishLoading, 3
	 * is the live game. A tap on the complete screen sets it back to 0 so the next level loads
	 * through the same steps.
	 */
	int stage = 0;
	private int returnMode = -1; // return mode, used after menu actions
	private int nextMode = -1; // next mode, applied on the next update
	/**
	 * Values set in this class: 0 waits for the first tap, 1 plays, 2 books a failure, 3 offers a
	 * revive, 4 runs the second-chance timer, 5 waits to restart, 6 and 7 are level complete, 8 to
	 * 13 and 15 to 16 are full-screen dialogs. Below 8 the top bar and side buttons respond to
	 * touch.
	 */
	private int mode = 0; // current action stage
	private int lockedSkinIndex = 0; // skin index selected for purchase
	private int newSkinBits = 0; // bit mask of skins unlocked by missions (marked with a badge)
	private boolean showSkinsBadge = false; // new skin unlocked, mark the skins button
	private float stateTime = 0.0f; // base screen state time
	private float actionStateTime = 0.0f; // current action state time
	private boolean checkAwards = false; // check missions after level complete
	private boolean startHint = true; // show first start hint
	private boolean isNewRecord = false; // new best score for current session
	private int reviveCount = 0; // restarts in a row, shortens the second chance timer
	private long lastScore = 0L; // last score for display
	
	/**
	 * Holds 47 while the second chance is still available in the level. onSecondChance adds one,
	 * which keeps checkIsCompleteSecondChance false until a plain restart or a new level sets it
	 * back to 47.
	 */
	private MaskedValues.MaskedInt levelFlags = new MaskedValues.MaskedInt(47);
	private final int zeroValue = 0;
	private final int oneValue = 1;
	private final int twoValue = 2;
	private final int threeValue = 3;
	private int reviveActionIndex = 0;
	/**
	 * Source of each available revive, filled in stage 1 in the order premium, notification gift,
	 * daily reward. The logs label the types 0 premium, 3 notification gift, 2 notification day or
	 * daily, 1 first day.
	 */
	private int[] reviveActionTypes = new int[] { 0, 0, 0 };
	/**
	 * Counter that starts at 21 and loses one per revive source found in stage 1. Mode 2 offers a
	 * revive while it is below 21, and each revive used adds one back.
	 */
	private MaskedValues.MaskedInt reviveActions = new MaskedValues.MaskedInt(20);

	private ShapeRenderer m_shapeRenderer = new ShapeRenderer();
	/**
	 * Camera placement relative to the followed point: y is added to the height and z is
	 * subtracted, so with the defaults the camera sits 0.25 up and 5 back.
	 */
	private Vector3 cameraOffset = new Vector3(0.0f, 0.25f, 5.0f);
	/**
	 * Added to the target's y before lookAt, so the camera looks 1.25 above the followed point.
	 */
	private Vector3 lookOffset = new Vector3(0.0f, 1.25f, 0.0f);
	private Player player = null;
	/**
	 * Trail emitter that runs for the whole level. Its origin moves to the player in each stage-3
	 * update, and draw renders its live particles with the per-level background texture.
	 */
	private DecalEmitter particleEffect = null;
	/**
	 * Confetti burst for a completed level, launched once in mode 6 or 7 and rendered only in mode
	 * 7.
	 */
	private DecalEmitter particleEffectComplete = null;
	/**
	 * Radial wipe drawn in mode 4 as the second-chance countdown ring.
	 */
	private RadialWipeSprite particleEffectRevive = null;
	/**
	 * Collects what player.update and World.update submit during update; draw then renders it in
	 * shadow, solid, additive, blended and overlay passes and resets it between the blended and
	 * overlay passes.
	 */
	private RenderBatcher waveRenderer = null;
	/**
	 * Point-sprite batch for the dust, spark, trail, confetti and disk glow particles, drawn after
	 * the 2D overlay has ended.
	 */
	private PointSpriteBatch particleRenderer = null;
	/**
	 * Promo chosen by tryShowPromo. Mode 10's drawing and touch handling read it, and tryShowPromo
	 * enters mode 10 only with a promo whose banner texture is loaded.
	 */
	private CrossPromo.Promo m_promo = null;
	
	// Animation
	private float rotationAngle = 0.0f;
	/**
	 * Horizontal slide of the side buttons, from 0 (in place) to 200 (pushed off the edges).
	 * Side-button touches count only at exactly 0.
	 */
	private float slideOffset = 0.0f;
	/**
	 * Overlay strength from 0 to 1. It scales the dark fade behind the UI and the side buttons'
	 * alpha, and it also steers the score colours.
	 */
	private float animAlphaPct = 1.0f;
	/**
	 * Side-button front and back colours, copied from World on each frame the UI is settling. Both
	 * stay null until the first such frame, and draw skips the side buttons until then.
	 */
	private Color fromAnimColor = null;
	private Color toAnimColor = null;
	
	// Share animation
	private boolean m_isAnimateShare = true;
	/**
	 * Pulse of the share and leaderboard buttons. update advances it only while the buttons are in
	 * place and m_isAnimateShare is set, and every switch of that flag resets it to 0.
	 */
	private GameUtils.BouncingValue shareButtonValue = new GameUtils.BouncingValue(0.0f, 10.0f, 25.0f, 0.0f);
	
	/**
	 * Set in touchDown when the touch starts on a control for the current mode. While set, update
	 * does not treat the touch as a gameplay tap, and touchUp may run the control.
	 */
	private boolean buttonPressed = false;
	/**
	 * True between touchDown and touchUp, and also toggled by the tutorial hint; update reads it
	 * as the gameplay tap.
	 */
	private boolean currentTouchDown = false;
	/**
	 * The screen's listener inside Game9.inputMultiplexer. The constructor and resume add it,
	 * pause and dispose remove it, all under Game9.inputLock.
	 */
	private InputAdapter userInput = null;
	
	// Tutorial hand
	private int hintTapCount = 0;
	/**
	 * Set on the first tap of a fresh game when the hand texture exists. update then fakes taps in
	 * mode 1 until six toggles or a real touch.
	 */
	private boolean showTutorialHand = false;
	/**
	 * Together with showTutorialHand, one of the two conditions under which draw renders the touch
	 * flash.
	 */
	private boolean allowFlash = false;
	/**
	 * When set, draw skips the top bar icons, progress bar, level numbers, score, world effects
	 * and footer.
	 */
	private boolean showClientLogs = false;
	private boolean showFlash = false;
	/**
	 * Diameter of the touch flash, grown toward 150 while showFlash is set and shrunk back to 0
	 * after release.
	 */
	private float buttonFlashSize = 0.0f;
	/**
	 * Flash growth rate per second: at 1024 the flash reaches 150 in about 0.15 s.
	 */
	private float buttonFlashDelay = 1024.0f;
	
	/**
	 * Skin index when the skins list was opened. Closing the list rebuilds the player model only
	 * if the selection now differs from it.
	 */
	private int previousSkinIndex = 0;
	private boolean infoLog = false;
	
	// Notification ids
	private int pushDayId = 1;
	private int pushDayRewardFirst = 3;
	private int pushDayRewardMiddle = 7;
	private int pushDayRewardFinal = 14;
	private int pushDayRewardLimit = 30;
	/**
	 * Compared with Game9.launchNotificationId, like pushDayId, to decide which revive sources
	 * apply and which revive texts and events are used.
	 */
	private int pushAdId = 50;
	
	/**
	 * Layout in the 1200-wide virtual canvas, built in the constructor. onPremiumPurchased may
	 * later move the gift, premium and more-games rectangles.
	 */
	private Rectangle leveluptxtRect;
	private Rectangle leveltxtRect;
	private Rectangle progressBarRect;
	private Rectangle shareButtonRect;
	private Rectangle adminButtonRect;
	private Rectangle leaderboardButtonRect;
	private Rectangle aboutButtonRect;
	private Rectangle giftButtonRect;
	private Rectangle moreGamesButtonRect;
	private Rectangle noAdsButtonRect;
	private Rectangle soundButtonRect;
	private Rectangle colorButtonRect;
	private Rectangle skinsButtonRect;
	private Rectangle okButtonRect;
	private Rectangle shopButtonRect;
	private Rectangle skinButtonRect;
	private Rectangle cancelButtonRect;
	/**
	 * One touch cell per skin in a grid of four columns, also used as the preview bounds.
	 */
	private Rectangle[] listTouchRects;
	
	/**
	 * Builds the screen in one pass: clear colour, camera, renderers and emitters, the button
	 * layout for the current layout and premium state, the skin grid and previews, and last the
	 * touch listener. stage starts at 0, so loading begins on the first update.
	 */
	GameScreen2()
	{
		Game9.log("ScreenGame begin : " + (System.currentTimeMillis() - Game9.startTime) + "ms");
		
		clearRed = 0.0f;
		clearGreen = 0.0f;
		clearRed = 0.0f;
		fadeProgress = 0.0f;
		// The final clear colour equals the top-left corner colour of the loader gradient drawn in
		// stage 2.
		clearRed = 0.16470589f;
		clearGreen = 0.4862745f;
		clearBlue = 0.7764706f;
		this.clearAlpha = 1.0f;
		transitionState = 0;
		
		// Interstitials wait their full delay from here
		Game9.resetInterstitialTimer();

		// Prepare perspective camera
		Game9.perspectiveCamera.fieldOfView = 55.0f;
		// The screen works on a virtual canvas 1200 units wide. Its height is 1920 scaled by
		// heightScale.
		Game9.perspectiveCamera.viewportWidth = 1200.0f;
		Game9.perspectiveCamera.viewportHeight = Game9.heightScale * 1920.0f;
		Game9.perspectiveCamera.near = 0.1f;
		Game9.perspectiveCamera.far = 2000.0f;
		// Position of camera
		Game9.perspectiveCamera.position.set(0.0f, 0.0f, 0.0f);
		// Direction of camera.
		Game9.perspectiveCamera.lookAt(0.0f, 0.0f, 1.0f);
		// "Up" direction of camera.
		Game9.perspectiveCamera.up.x = 0.0f;
		Game9.perspectiveCamera.up.y = 1.0f;
		Game9.perspectiveCamera.up.z = 0.0f;
		Game9.perspectiveCamera.update();
		
		// Walls renderer
		waveRenderer = new RenderBatcher();
		
		// Particle renderer
		if (particleRenderer == null) particleRenderer = new PointSpriteBatch(Game9.perspectiveCamera);
		
		// Player trail particles
		particleEffect = new DecalEmitter();
		// Trail values: density 2.25 with a long life and a slight downward pull from windForce.
		// stopped is false, so particles spawn from the first update.
		particleEffect.minLife = 16.0f;
		particleEffect.density = 2.25f;
		particleEffect.stopped = false;
		particleEffect.enabled = true;
		particleEffect.origin.x = 0.0f;
		particleEffect.origin.y = 0.0f;
		particleEffect.origin.z = 0.0f;
		particleEffect.baseDirection.set(0.0f, -1.0f, 0.0f);
		particleEffect.velocity.set(0.0f, 0.0f, 0.0f);
		particleEffect.radialSpread = 2.0f;
		particleEffect.spawnOffset.set(7.0f, 4.0f, 6.0f);
		particleEffect.directionSpread.set(1.0f, 1.0f, 1.0f);
		particleEffect.speedMin = 0.2f;
		particleEffect.speedRange = 0.001f;
		// Sizes are multiplied by Game9.particleScale, so every size range here scales with it.
		particleEffect.minScale = Game9.particleScale * 25.0f;
		particleEffect.scaleRange = Game9.particleScale * 12.0f;
		particleEffect.maxScale = Game9.particleScale * 25.0f;
		particleEffect.windForce.y = -0.1f;
		particleEffect.initialUpSpeed = 0.08f;
		particleEffect.fallRate = 0.08f;
		particleEffect.startColor.set(1.0f, 1.0f, 1.0f, 0.16f);
		particleEffect.colorRange.set(0.039215688f, 0.039215688f, 0.039215688f, 0.1f);
		particleEffect.endColor.set(1.0f, 1.0f, 1.0f, 0.15f);
		// rebuild runs after all fields are set, so it works from the final values; the confetti
		// emitter below follows the same order.
		particleEffect.rebuild();

		// Level complete confetti particles
		particleEffectComplete = new DecalEmitter();
		particleEffectComplete.delayTimer = 0.15f;
		particleEffectComplete.minLife = 15.0f;
		particleEffectComplete.density = 35.0f;
		// Starts stopped; update launches it in mode 6 or 7 once the player reaches state 3.
		particleEffectComplete.stopped = true;
		particleEffectComplete.enabled = true;
		particleEffectComplete.origin.x = 0.0f;
		particleEffectComplete.origin.y = 0.0f;
		particleEffectComplete.origin.z = 0.0f;
		particleEffectComplete.baseDirection.set(0.0f, 1.0f, 0.0f);
		particleEffectComplete.velocity.set(0.0f, 1.0f, 0.0f);
		particleEffectComplete.radialSpread = 0.0f;
		particleEffectComplete.spawnOffset.set(0.1f, 2.0f, 0.01f);
		particleEffectComplete.directionSpread.set(2.5f, 0.0f, 1.5f);
		particleEffectComplete.speedMin = 1.85f;
		particleEffectComplete.speedRange = 0.5f;
		particleEffectComplete.minScale = Game9.particleScale * 16.0f;
		particleEffectComplete.scaleRange = Game9.particleScale * 21.0f;
		particleEffectComplete.maxScale = Game9.particleScale * 100.0f;
		particleEffectComplete.windForce.y = -1.0f;
		particleEffectComplete.initialUpSpeed = 0.21f;
		particleEffectComplete.fallRate = 0.5f;
		particleEffectComplete.startColor.set(0.5f, 0.5f, 0.5f, 0.85f);
		particleEffectComplete.colorRange.set(0.5019608f, 0.5019608f, 0.5019608f, 0.15f);
		particleEffectComplete.endColor.set(1.0f, 1.0f, 1.0f, 0.15f);
		particleEffectComplete.minRotation = 0.0f;
		// Each confetti piece gets a start rotation between 0 and 720 degrees.
		particleEffectComplete.rotationRange = 720.0f;
		particleEffectComplete.rebuild();
		
		// Second chance timer renderer
		particleEffectRevive = new RadialWipeSprite(GameAssets.buttonBack, 600.0f, 1050.0f, 200.0f, 200.0f, true);
		// Starts empty with its start at 90 degrees; draw in mode 4 sets the progress each frame.
		particleEffectRevive.setProgress(0.0f);
		particleEffectRevive.setStartAngle(90.0f);
		
		// Level rectangles
		leveluptxtRect = new Rectangle(275.0f, 1795.0f, 90.0f, 90.0f);
		leveltxtRect = new Rectangle(835.0f, 1795.0f, 90.0f, 90.0f);
		// The bar spans the gap between the two level circles: width 835 - 275 - 90 + 8 = 478 from
		// x 361, which is 4 inside the left circle's right edge (275 + 90 = 365), so it overlaps
		// each circle by 4.
		progressBarRect = new Rectangle(361.0f, 1834.375f, leveltxtRect.x - leveluptxtRect.x - 90.0f + 8.0f, 11.25f);
		
		float heightShareRevive;
		// Row of the share and leaderboard buttons: 840, or 760 in the alternative layout. Each
		// further row lies 190 lower.
		if (!Game9.useAltLayout()) heightShareRevive = 840.0f;
		else heightShareRevive = 760.0f;
		shareButtonRect = new Rectangle(20.0f, heightShareRevive, 160.0f, 160.0f);
		// Same place and size as the share button; it is neither scaled nor read elsewhere in this
		// class.
		adminButtonRect = new Rectangle(20.0f, heightShareRevive, 160.0f, 160.0f);
		if (!Game9.useAltLayout())
		{
			leaderboardButtonRect = new Rectangle(1020.0f, heightShareRevive, 160.0f, 160.0f);
			// With 840 the rows fall at 840, 650 and 460.
			float secondRow = heightShareRevive - 190.0f;
			aboutButtonRect = new Rectangle(20.0f, secondRow, 160.0f, 160.0f);
			if (Game9.premiumState.getValue() != 1920)
			{
				giftButtonRect = new Rectangle(1020.0f, secondRow, 160.0f, 160.0f);
				float thirdRow = secondRow - 190.0f;
				moreGamesButtonRect = new Rectangle(20.0f, thirdRow, 160.0f, 160.0f);
				noAdsButtonRect = new Rectangle(1020.0f, thirdRow, 160.0f, 160.0f);
			}
			else
			{
				moreGamesButtonRect = new Rectangle(1020.0f, secondRow, 160.0f, 160.0f);
				// x 1300 is past the 1200-wide canvas, which hides a button. In the premium branch
				// the gift and premium buttons are parked there, and the more-games button takes the
				// freed slot.
				giftButtonRect = new Rectangle(1300.0f, secondRow, 160.0f, 160.0f);
				noAdsButtonRect = new Rectangle(1300.0f, secondRow, 160.0f, 160.0f);
			}
		}
		else
		{
			// In the alternative layout the leaderboard button is parked off the canvas and the
			// gift button takes its slot.
			leaderboardButtonRect = new Rectangle(1300.0f, heightShareRevive, 160.0f, 160.0f);
			giftButtonRect = new Rectangle(1020.0f, heightShareRevive, 160.0f, 160.0f);
			float secondRow = heightShareRevive - 190.0f;
			aboutButtonRect = new Rectangle(20.0f, secondRow, 160.0f, 160.0f);
			if (Game9.premiumState.getValue() != 1920)
			{
				noAdsButtonRect = new Rectangle(1020.0f, secondRow, 160.0f, 160.0f);
				moreGamesButtonRect = new Rectangle(1300.0f, secondRow, 160.0f, 160.0f);
			}
			else
			{
				moreGamesButtonRect = new Rectangle(1020.0f, secondRow, 160.0f, 160.0f);
				noAdsButtonRect = new Rectangle(1300.0f, secondRow, 160.0f, 160.0f);
			}
		}
		
		final float paddingCenterTop = Game9.topInset * 0.33f;
		// With a top inset of 100 the icons sit at 1820 - 33 - 5 = 1782.
		final float heightSoundAbout = 1820.0f - paddingCenterTop - 5.0f;
		soundButtonRect = new Rectangle(5.0f, heightSoundAbout, 100.0f, 100.0f);
		colorButtonRect = new Rectangle(1095.0f, heightSoundAbout, 100.0f, 100.0f);
		// The skins button sits 115 below the colour button: its own 100 height plus a 15 gap.
		skinsButtonRect = new Rectangle(1095.0f, colorButtonRect.y - 100.0f - 15.0f, 100.0f, 100.0f);
		
		// Bottom tap strip 500 wide and centred, whose height tracks the bottom inset the same way
		// as the footer text that draw places at bottomInset * 0.25 + 55.
		okButtonRect = new Rectangle(350.0f, 0.0f, 500.0f, Game9.bottomInset * 0.25f + 60.0f);

		// Three wide dialog buttons 200 apart, shared by every dialog with different labels and
		// actions. Their names do not follow their roles: skinButtonRect, for one, closes the
		// skins list and opens the privacy page in the about menu.
		shopButtonRect = new Rectangle(50.0f, 910.0f, 1100.0f, 130.0f);
		skinButtonRect = new Rectangle(50.0f, 710.0f, 1100.0f, 130.0f);
		cancelButtonRect = new Rectangle(50.0f, 510.0f, 1100.0f, 130.0f);
		
		// Skin selection
		listTouchRects = new Rectangle[Settings.skinCount];
		// Top row of the skin grid, lowered by 45% of the top inset when there is one.
		float tmpSkinY = Game9.topInset != 0 ? 1328.5f - Game9.topInset * 0.45f : 1328.5f;
		float column = 0.0f;
		for (int i = 0; i < Settings.skinCount; i++)
		{
			float tmpSkinX = 295.0f * column + 5.0f;
			// Cells step 295 from x 5: columns at 5, 300, 595 and 890 fit (890 + 290 = 1180), a
			// fifth would end at 1475, so it wraps to x 5 and 396.5 lower. That gives four skins
			// per row.
			if (tmpSkinX + 290.0f > 1200.0f)
			{
				tmpSkinY -= 396.5f;
				column = 0.0f;
				tmpSkinX = 5.0f;
			}
			listTouchRects[i] = new Rectangle(tmpSkinX, tmpSkinY, 290.0f, 391.5f);
			column += 1.0f;
		}
		
		// The scale helpers run once, after all layout. listTouchRects, okButtonRect and
		// adminButtonRect stay as laid out.
		GameUtils.applyScaleHeight(leveluptxtRect);
		GameUtils.applyScaleHeight(leveltxtRect);
		GameUtils.applyScaleHeight(progressBarRect);
		GameUtils.applyScaleHeight(shareButtonRect);
		GameUtils.applyScaleHeight(moreGamesButtonRect);
		GameUtils.applyScaleHeight(aboutButtonRect);
		GameUtils.applyScaleHeight(giftButtonRect);
		GameUtils.applyScaleHeight(leaderboardButtonRect);
		GameUtils.applyScaleHeight(noAdsButtonRect);
		GameUtils.applyScaleWidth(soundButtonRect);
		GameUtils.applyScaleWidthRight(colorButtonRect);
		GameUtils.applyScaleWidthRight(skinsButtonRect);
		GameUtils.applyScaleHeight(shopButtonRect);
		GameUtils.applyScaleHeight(skinButtonRect);
		GameUtils.applyScaleHeight(cancelButtonRect);
		
		// Uses the scaled y of the left level circle, so it must follow the scaling above.
		World.setOffset(600.0f, leveluptxtRect.y - 20.0f);
		// The same session values stage 1 writes before every level, so these fields hold their
		// per-level start values before loading finishes.
		levelFlags.setValue(47);
		reviveActionIndex = 0;
		reviveActions.setValue(21);
		
		// Skin previews
		levelButtons = new SkinPreview[Settings.skinCount];
		for (int i = 0; i < Settings.skinCount; i++)
		{
			levelButtons[i] = new SkinPreview();
			levelButtons[i].setBounds(listTouchRects[i].x, listTouchRects[i].y, listTouchRects[i].width, listTouchRects[i].height);
			levelButtons[i].setModel(Settings.getSkinPath(i), i);
			// Only the selected skin is prepared now; finishLoading initialises the rest once
			// assets are loaded.
			if (Settings.skinIndex.getValue() == i)
			{
				levelButtons[i].prepare();
				levelButtons[i].select();
			}
		}
		
		// A launch from a notification is passed on once, while the screen is built.
		if (Game9.launchNotificationId != -1)
		{
			Game9.onPush(Game9.launchNotificationId, Game9.launchNotificationTextId);
		}
		
		// A particle shader that failed to compile is reported here; draw checks isCompiled again
		// before using it.
		if (GameAssets.pointSpriteShader != null && !GameAssets.pointSpriteShader.isCompiled())
		{
			Game9.onErrorShader("particle", GameAssets.pointSpriteShader.getLog());
		}

		// Each touch is handled in two steps: touchDown decides whether it began on a control for
		// the current mode, and touchUp, only in that case, tests the release point again and runs
		// the action. A touch that starts on a control and slides off does nothing.
		userInput = new InputAdapter() {

			int m_touchX;
			int m_touchY;
			boolean m_touchDown = false;

			@Override
			public boolean touchDown(int x, int y, int pointer, int button) {
				
				m_touchDown = true;
				m_touchX = x;
				m_touchY = y;
				
				buttonPressed = false;
				currentTouchDown = true;

				// Hit tests run in UI canvas units. The point comes from Gdx.input rather than the
				// parameters and is stored in the shared Game9.touchPoint.
				Game9.uiCamera.unproject(Game9.touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0.0f));
				
				// Any touch stops the tutorial hand
				if (showTutorialHand && mode == 1)
				{
					showTutorialHand = false;
				}
		
				// Show touch flash
				if (mode != 0)
				{
					// The flash centres on the touch; mode 0 is left out, so the first tap shows
					// none.
					showFlash = true;
					shareButtonOffsetX = Game9.touchPoint.x;
					shareButtonOffsetY = Game9.touchPoint.y;
				}
				
				// Order matters: in modes below 8 the sound, colour, skins and bottom strip
				// controls are tested first, and the side buttons are reached only when none of
				// these matched.
				if (mode < 8 && TouchUtils.contains(soundButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
				else if (mode < 8 && TouchUtils.contains(colorButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
				else if (mode < 8 && TouchUtils.contains(skinsButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
				else if (mode < 8 && TouchUtils.contains(okButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
				else if (mode == 15)
				{
					// In the skins list any grid cell counts as a control, so choosing a skin
					// never reaches gameplay.
					if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else
					{
						for (int i = 0, len = listTouchRects.length; i < len; ++i)
						{
							if (TouchUtils.contains(listTouchRects[i], Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
						}
					}
				}
				else if (mode == 16)
				{
					if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
				}
				else if (mode == 8)
				{
					// In mode 8 the final else marks every touch as a control, so a tap anywhere
					// outside the three buttons closes the menu in touchUp.
					if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(cancelButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else buttonPressed = true;
				}
				else if (mode == 14)
				{
					if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(cancelButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
				}
				else if (mode >= 9 && mode < 15)
				{
					// Covers dialogs 9 to 13, since 14 was taken above; only the two upper buttons
					// respond.
					if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
				}
				// Default touch button
				else if (slideOffset == 0.0f && mode < 8)
				{
					// Side buttons respond only when slid fully in. The premium button is skipped
					// in the 1920 premium state, where the layout has parked it at x 1300.
					if (TouchUtils.contains(aboutButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (Game9.premiumState.getValue() != 1920 && TouchUtils.contains(noAdsButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(shareButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(moreGamesButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(leaderboardButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
					else if (TouchUtils.contains(giftButtonRect, Game9.touchPoint.x, Game9.touchPoint.y)) buttonPressed = true;
				}
				
				// InputAdapter returns false here, so the multiplexer still passes the touch on to
				// the next processor.
				return super.touchDown(x, y, pointer, button);
			}

			@Override
			public boolean touchUp(int x, int y, int pointer, int button) {
				
				m_touchDown = false;
				
				// Release ends both the flash and the gameplay tap, whatever the touch hit.
				showFlash = false;
				currentTouchDown = false;
				
				// buttonPressed is not cleared on release; the next touchDown resets it. Until
				// then update does not read the released touch as a tap, because currentTouchDown
				// is already false.
				if (buttonPressed) {
	
					Game9.uiCamera.unproject(Game9.touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0.0f));

					if (mode < 8 && TouchUtils.contains(soundButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
					{
						// Flips Settings.soundEnabled; draw picks the on or off icon from it each
						// frame.
						Settings.soundEnabled = !Settings.soundEnabled;
						GameAssets.playClick();
					}
					else if (mode < 8 && TouchUtils.contains(colorButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
					{
						GameAssets.playClick();
						// After the palette change the skin previews recolour and the trail takes
						// the new low and high background colours, keeping its alpha.
						World.nextPalette();
						refreshButtons();
						Game9.onNewColor();
						Settings.pressedColors = true;
						if (particleEffect != null)
						{
							particleEffect.startColor.r = World.backLow1.r;
							particleEffect.startColor.g = World.backLow1.g;
							particleEffect.startColor.b = World.backLow1.b;
							particleEffect.endColor.r = World.backHigh2.r;
							particleEffect.endColor.g = World.backHigh2.g;
							particleEffect.endColor.b = World.backHigh2.b;
						}
					}
					else if (mode < 8 && TouchUtils.contains(skinsButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
					{
						GameAssets.playClick();
						// Opens the skins list at once and remembers the mode to return to;
						// closing the list applies nextMode = returnMode.
						returnMode = mode;
						mode = 15;
						previousSkinIndex = Settings.skinIndex.getValue();
						showSkinsBadge = false;
					}
					else if (mode < 8 && TouchUtils.contains(okButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
					{
						GameAssets.playClick();
						// The bottom strip under the footer text opens website 0.
						Game9.openWebsite(0);
					}
					else if (mode == 8)
					{
						// About menu: the three buttons open a website, the privacy page and the
						// more-games page, and the menu stays open; only a tap outside them closes
						// it.
						if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Game9.openWebsite(1);
						}
						else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Game9.openPrivacy();
						}
						else if (TouchUtils.contains(cancelButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Game9.openMoreGames(1);
						}
						else
						{
							GameAssets.playClick();
							nextMode = returnMode;
						}
					}
					else if (mode == 9)
					{
						// Premium offer: the top button starts the purchase and leaves the dialog
						// open, the second returns. After a purchase onPremiumPurchased closes it.
						if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Game9.purchaseNoAds();
						}
						else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							nextMode = returnMode;
						}
					}
					else if (mode == 10)
					{
						if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							// Type 1 promos report as new-game clicks and type 2 as cross-promo
							// clicks. Either way the promo is removed from its list and the
							// interstitial delay restarts before play resumes in mode 1.
							if (m_promo.type == 1)
							{
								Game9.onNewGameButton(m_promo.getTrackedUrl());
								CrossPromo.removeOfType(1, m_promo.destUrl);
							}
							else
							{
								Game9.onCrossPromoButton(m_promo.getTrackedUrl());
								CrossPromo.removeOfType(2, m_promo.destUrl);
							}
							Game9.resetInterstitialTimer();
							nextMode = 1;
						}
						else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							// Declining also removes the promo, so it is not picked again.
							if (m_promo.type == 1) CrossPromo.removeOfType(1, m_promo.destUrl);
							else CrossPromo.removeOfType(2, m_promo.destUrl);
							Game9.resetInterstitialTimer();
							nextMode = 1;
						}
					}
					else if (mode == 11)
					{
						if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							// Liking moves to the premium gift dialog (12); disliking restarts the
							// gift countdown from Game9.giftInterval.
							Game9.onLike();
							nextMode = 12;
						}
						else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Game9.onDontLike();
							Settings.likeInterval = Game9.giftInterval;
							nextMode = 1;
						}
					}
					else if (mode == 12)
					{
						if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Game9.openRate();
							// Rating sets likeRated, which stops the gift countdown in mode 7;
							// skipping restarts it from premiumGiftInterval instead.
							Settings.likeRated = true;
							nextMode = 1;
						}
						else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Settings.likeInterval = Game9.premiumGiftInterval;
							nextMode = 1;
						}
					}
					else if (mode == 13)
					{
						if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							// Sign-in is started and the dialog closes without waiting for its
							// result.
							Game9.signIn();
							Settings.signInUsed = true;
							Game9.onGoogleLogin();
							nextMode = returnMode;
						}
						else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							nextMode = returnMode;
						}
					}
					else if (mode == 14)
					{
						if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
						}
						else if (TouchUtils.contains(cancelButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							nextMode = returnMode;
						}
					}
					else if (mode == 15)
					{
						if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							// Closing the list returns to the saved mode; the model rebuild below
							// runs only when the selection changed.
							nextMode = returnMode;
							
							// Rebuild player with the new skin
							if (previousSkinIndex != Settings.skinIndex.getValue())
							{
								previousSkinIndex = Settings.skinIndex.getValue();
								player.setSkin(Settings.getCurrentSkinPath());
								player.modelReady = false;
								// Blocks until the asset manager has loaded every queued asset,
								// including the new skin, so buildModel finds what it needs.
								GameAssets.assetManager.finishLoading();
								player.buildModel();
								Game9.onSkinSelect();
							}
						}
						else
						{
							for (int i = 0, len = listTouchRects.length; i < len; ++i)
							{
								if (TouchUtils.contains(listTouchRects[i], Game9.touchPoint.x, Game9.touchPoint.y))
								{	
									GameAssets.playClick();	
									// Each skin owns one bit of Settings.skinBits: skin 3 has code
									// 8. A set bit means the skin is unlocked.
									int code = 1 << i;
									if (Settings.skinBits.andBits(code) != 0)
									{
										// The highlight moves only when both previews exist; the
										// selected index changes either way.
										if (levelButtons != null && levelButtons[Settings.skinIndex.getValue()] != null && levelButtons[i] != null)
										{
											levelButtons[Settings.skinIndex.getValue()].deselect();
											levelButtons[i].select();
										}
										Settings.skinIndex.setValue(i);
										// The XOR clears the skin's new-badge bit and runs only
										// when that bit is set, so it never sets it.
										if ((newSkinBits & code) != 0) newSkinBits = code ^ newSkinBits;
									}
									else
									{
										// A locked skin opens its info screen directly. lockedSkinIndex
										// remembers which skin, for the buy button.
										mode = 16;
										lockedSkinIndex = i;
									}
								}
							}
						}
					}
					else if (mode == 16)
					{
						if (TouchUtils.contains(shopButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							// The top button of the locked skin info returns to the list; the buy
							// button returns there too after starting the purchase of
							// lockedSkinIndex.
							nextMode = 15;
						}
						else if (TouchUtils.contains(skinButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							nextMode = 15;
							Game9.purchaseSkin(lockedSkinIndex);
						}
					}
					else if (slideOffset == 0.0f && mode < 8)
					{
						// Side buttons, reached only in modes below 8 with the buttons fully in
						// place.
						if (TouchUtils.contains(aboutButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							returnMode = mode;
							mode = 8;
							Game9.onAbout();
						}
						else if (Game9.premiumState.getValue() != 1920 && TouchUtils.contains(noAdsButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							returnMode = mode;
							// Opening the premium offer marks it seen, which hides its badge in
							// draw.
							mode = 9;
							Settings.premiumOfferSeen = true;
							Game9.onNoAdsClick();
						}
						else if (TouchUtils.contains(shareButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Settings.pressedShare = true;
							// Settings.stage counts passed levels; the share text uses it as the
							// level number.
							long levelsCountText = Settings.stage.getValue();
							// On the complete screen the shared level count is one higher than
							// Settings.stage.
							if (mode == 7) levelsCountText += 1L;
							long bestScoreText = Settings.bestScore.getValue();
							long scoreTmp = Settings.score.getValue();
							// Shares the higher of the best and current score: a best of 120 with
							// a current run of 150 shares 150.
							if (bestScoreText <= scoreTmp) bestScoreText = scoreTmp;
							// Three message forms: level and score, score only, or neither when no
							// score exists. Settings.mui chooses between the two languages.
							if (bestScoreText > 0L)
							{
								if (levelsCountText > 0L)
								{
									Game9.share(Settings.mui == 0 ? ("Hey look! I passed lvl " + levelsCountText + " and got " + bestScoreText + " scores in Rise On Top. Try to beat me. ;)") : ("Эй смотри! Я прошел " + levelsCountText + " уровень и у меня " + bestScoreText + " очков в Rise On Top. Сможешь перебить? ;)"));
								}
								else
								{
									Game9.share(Settings.mui == 0 ? ("Hey look! I got " + bestScoreText + " scores in Rise On Top. Try to beat me. ;)") : ("Эй смотри! Я у меня " + bestScoreText + " очков в Rise On Top. Сможешь перебить? ;)"));
								}
							}
							else Game9.share(Settings.mui == 0 ? ("Hey look! I play in Rise On Top. Try to beat me. ;)") : ("Эй смотри! Я играю в Rise On Top. Сможешь побить мой рекорд? ;)"));
						}
						else if (TouchUtils.contains(moreGamesButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Game9.openMoreGames(0);
						}
						else if (TouchUtils.contains(leaderboardButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							Settings.pressedRecords = true;
							// Signed-in players go straight to leaderboard 0 and a top-score load;
							// others get the sign-in dialog, which returns to this mode.
							if (Game9.isSignedIn())
							{
								Game9.onRecordsSigned();
								Game9.showLeaderboard(0);
								Game9.loadTopScores();
							}
							else
							{
								Game9.onRecordsUnsigned();
								returnMode = mode;
								mode = 13;
							}
						}
						else if (TouchUtils.contains(giftButtonRect, Game9.touchPoint.x, Game9.touchPoint.y))
						{
							GameAssets.playClick();
							// The gift button calls Game9.closeNotice and changes no mode.
							Game9.closeNotice();
						}
					}
	
				}

				return super.touchUp(x, y, pointer, button);
			}
		};
		
		// Multi input
		synchronized (Game9.inputLock) {
			// Registration goes through Game9.inputLock like every later removal, and the
			// multiplexer is set as the input processor so it is the one receiving touches.
			if (userInput != null)
			{
				Game9.inputMultiplexer.addProcessor(userInput);
				Gdx.input.setInputProcessor(Game9.inputMultiplexer);
			}
		}
		
		Game9.log("ScreenGame end : " + (System.currentTimeMillis() - Game9.startTime) + "ms");
		
	} // end main constructor

	// Show cross promotion or an advert after a level
	private void tryShowPromo()
	{
		// Promo order: the app promo first, then the store promo (from the alternative source when
		// usePromoAlt is set) once crossPromoSkip has run out, otherwise an ad. Mode 10 is entered
		// only with a promo whose banner texture is loaded, which the promo dialog then reads.
		if (Settings.stage.getValue() > Game9.adSessionLimit.getValue() && Game9.canShowAd())
		{
			// Nothing happens until more levels than Game9.adSessionLimit are passed and
			// Game9.canShowAd agrees.
			m_promo = CrossPromo.findFirstOfType(1);
			if (m_promo != null && m_promo.bannerImage.texture != null)
			{
				mode = 10;
				Game9.onNewGameScreen(m_promo.getTrackedUrl());
			}
			else
			{
				m_promo = Game9.usePromoAlt ? CrossPromo.pickRandomOfType(2) : CrossPromo.findFirstOfType(2);
				if (Game9.crossPromoSkip <= 0 && m_promo != null && m_promo.bannerImage.texture != null)
				{
					mode = 10;
					Game9.onCrossPromoScreen(m_promo.getTrackedUrl());
				}
				else Game9.tryShowAd();
			}
		}
	}
	
	/**
	 * Falls back to type 2 past the end of the three-slot table.
	 */
	private int getReviveActionType(int index)
	{
		return index < reviveActionTypes.length ? reviveActionTypes[index] : 2;
	}

	// Second chance is offered once per level, when there is a score
	private boolean checkIsCompleteSecondChance()
	{
		// levelFlags is 47 before the second chance is used, giving 48 - 47 = 1; after
		// onSecondChance it is 48 and the offer stops. A zero score or no ready ad also rules it
		// out.
		boolean isCompleteOnce = (48 - levelFlags.getValue() == 1);
		return Settings.score.getValue() != 0L && isCompleteOnce && Game9.isAdReady();
	}

	// Refresh skin buttons
	private void refreshButtons()
	{
		// Recolours every preview after a palette change; does nothing before the previews exist.
		if (levelButtons != null)
		{
			for (int i = 0, len = levelButtons.length; i < len; i++) levelButtons[i].refreshColors();
		}
	}

	// Complete loading resources
	private void finishLoading(float delta) {

		// update(1) gives loading about a millisecond per call and returns true once every queued
		// asset is loaded, so the block below runs once per load.
		if (GameAssets.assetManager.update(1))
		{
			// The world is stopped and the trail takes its colours from the loaded palette before
			// play can start.
			World.stopWorld();
			particleEffect.startColor.r = World.backLow1.r;
			particleEffect.startColor.g = World.backLow1.g;
			particleEffect.startColor.b = World.backLow1.b;
			particleEffect.endColor.r = World.backHigh1.r;
			particleEffect.endColor.g = World.backHigh1.g;
			particleEffect.endColor.b = World.backHigh1.b;
			if (levelButtons != null)
			{
				// Previews not prepared in the constructor are initialised now that their assets
				// are loaded.
				for (int i = 0; i < Settings.skinCount; i++)
				{
					if (levelButtons[i] != null && levelButtons[i].needsInit())
					{
						levelButtons[i].init();
					}
				}
			}
			Game9.log("ScreenGame main objects loaded and initialized. time:" + (System.currentTimeMillis() - Game9.startTime));
			stateTime = 0.0f;
			// Play begins in stage 3; logoAngle resets so the next loader fades in from zero.
			stage = 3;
			Game9.loading = false;
			logoAngle = 0.0f;
		}
		
	}
	
	/**
	 * Advances the screen one frame and always returns false. Stage 3 runs in a fixed order:
	 * player and world, trail, share pulse, level-end check, camera, per-mode animation, mode
	 * transitions, and last any pending nextMode. Stages 0 to 2 load the level, one step per call.
	 */
	@Override
	public boolean update(float delta) {
		
		// Zeroed each frame so hit tests never reuse an old point; the listener writes a fresh one
		// before each test.
		Game9.touchPoint.x = 0.0f;
		Game9.touchPoint.y = 0.0f;
		
		stateTime += delta;
		
		if (stage == 3)
		{
			if (mode == 0 && infoLog)
			{
				Game9.log("before play screen at skin loading. time:" + (System.currentTimeMillis() - Game9.startTime));
			}
			
			// Spins 360 degrees per second.
			rotationAngle -= delta * 360.0f;
			if (rotationAngle < 360.0f) rotationAngle += 360.0f;

			if (mode < 8 && !buttonPressed)
			{
				// While no control is pressed in modes below 8, a held touch makes the player land
				// and no touch makes a landing player fall. On the complete screen (7) touches
				// never start a landing.
				if (currentTouchDown && mode != 7) player.startLanding();
				else if (player.landing) player.startFalling();
			}
			
			// Player first, then World, both feeding waveRenderer, which draw renders and resets.
			player.update(delta, waveRenderer);
			World.update(delta, waveRenderer);

			// The trail follows the player position entry that World.parity selects, 9 higher and
			// 3 further along z.
			particleEffect.origin.x = player.positions[World.parity].x;
			particleEffect.origin.y = player.positions[World.parity].y + 9.0f;
			particleEffect.origin.z = player.positions[World.parity].z + 3.0f;
			particleEffect.update(delta);

			// Update share button pulse
			if (slideOffset == 0.0f && m_isAnimateShare)
			{
				// The pulse advances only with the buttons fully slid in.
				shareButtonValue.update(delta);
			}

			// currentObjectIndex includes 3 entries before the level starts, so diskTotal + 3 means the
			// whole level is passed. The mode < 6 check makes this fire once and never from an
			// overlay.
			if (World.currentObjectIndex >= World.diskTotal + 4 - 1 && mode < 6)
			{
				stateTime = 0.0f;
				mode = 6;
				actionStateTime = 1.5f;
				m_isAnimateShare = true;
				shareButtonValue.reset(0.0f);
				Game9.log("m_isAnimateShare = true (complete)");
			}

			// Follow camera
			tmpCameraPos.set(player.getPosition());
			// The camera follows the player's target height rather than its current height, and
			// stays centred on x 0.
			tmpCameraPos.y = player.targetY;
			tmpCameraPos.x = 0.0f;
			Game9.perspectiveCamera.position.set(tmpCameraPos);
			Game9.perspectiveCamera.position.y += cameraOffset.y;
			// Camera 5 units behind and 0.25 above the target; the look point is 1.25 above it.
			Game9.perspectiveCamera.position.z -= cameraOffset.z;
			tmpCameraPos.y += lookOffset.y;
			Game9.perspectiveCamera.lookAt(tmpCameraPos);
			Game9.perspectiveCamera.update(true);
			
			// Update shadow camera
			if (Settings.shadowQuality == 1)
			{
				tmpVec3.set(World.lightDirection);
				// The shadow camera sits along the light direction at 85% of its far distance
				// from the look point, so the look point stays inside its far plane.
				tmpVec3.scl(GameAssets.shadowCamera.far * 0.85f);
				GameAssets.shadowCamera.position.set(tmpVec3).add(tmpCameraPos);
				GameAssets.shadowCamera.up.set(0.0f, 1.0f, 0.0f);
				GameAssets.shadowCamera.lookAt(tmpCameraPos);
				GameAssets.shadowCamera.update();
			}

			// During play the overlay fades out and the side buttons slide off.
			if (mode == 1)
			{
				// Update fade
				if (animAlphaPct > 0.0f)
				{
					// Fades from 1 to 0 in one second.
					animAlphaPct -= delta * 1.0f;
					if (animAlphaPct < 0.0f) animAlphaPct = 0.0f;
				}
				
				// Slide buttons out
				if (slideOffset < 200.0f)
				{
					// At 500 units per second the buttons reach 200 in 0.4 s.
					slideOffset += 500.0f * delta;
					if (slideOffset > 200.0f) slideOffset = 200.0f;
				}
				
				// Tutorial hand taps
				if (showTutorialHand)
				{
					// The first fake tap comes 0.5 s in; after that a press lasts 0.55 s and a
					// release 1.55 s. Odd counts press, and the faked currentTouchDown drives the
					// player like a real touch. The hint stops after six toggles (three presses)
					// or on any real touch.
					if (hintTapCount == 0 && stateTime > 0.5f)
					{
						stateTime = 0.0f;
						hintTapCount++;
						currentTouchDown = hintTapCount % 2 != 0;
						showFlash = currentTouchDown;
						shareButtonOffsetX = 840.0f;
						shareButtonOffsetY = 740.0f;
					}
					else if (stateTime > (currentTouchDown ? 0.0f : 1.0f) + 0.55f)
					{
						stateTime = 0.0f;
						hintTapCount++;
						currentTouchDown = hintTapCount % 2 != 0;
						showFlash = currentTouchDown;
						shareButtonOffsetX = 840.0f;
						shareButtonOffsetY = 740.0f;
					}
					else if (hintTapCount > 5)
					{
						// Ends the hint released, with no flash left.
						currentTouchDown = false;
						showFlash = false;
						showTutorialHand = false;
					}
				}
				
				// Camera tuning from keyboard
				boolean isPressed;
				// Shift
				// with up or down moves the look point, and up or down alone moves the camera
				// height. Both move at 1 unit per second, and the offsets are logged while a key
				// is held.
				if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) && Gdx.input.isKeyPressed(Input.Keys.UP))
				{
					lookOffset.y += 1.0f * delta;
					isPressed = true;
				}
				else if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) && Gdx.input.isKeyPressed(Input.Keys.DOWN))
				{
					lookOffset.y -= 1.0f * delta;
					isPressed = true;
				}
				else if (Gdx.input.isKeyPressed(Input.Keys.UP))
				{
					cameraOffset.y += 1.0f * delta;
					isPressed = true;
				}
				else if (!Gdx.input.isKeyPressed(Input.Keys.DOWN))
				{
					isPressed = false;
				}
				else
				{
					cameraOffset.y -= 1.0f * delta;
					isPressed = true;
				}
				if (isPressed)
				{
					Game9.log("Camera position shift", cameraOffset);
					Game9.log("Camera lookat shift", lookOffset);
				}
			}
			else if (mode == 15)
			{
				// Only the skins list animates the previews.
				if (levelButtons != null)
				{
					for (int i = 0; i < Settings.skinCount; i++)
					{
						if (levelButtons[i] != null)
						{
							levelButtons[i].update(delta);
						}
					}
				}
			}
			else
			{
				// Mode 6 sets this to 1.5 s, which delays the fade-in, button slide and mission
				// check on the complete screen; in other modes it is already negative, so they run
				// every frame.
				actionStateTime -= delta;
				if (actionStateTime < 0.0f)
				{
					// Update button colors
					if (fromAnimColor != null)
					{
						// The colours are copied each frame rather than referenced.
						fromAnimColor.set(World.buttonColor);
						toAnimColor.set(World.buttonBackColor);
					}
					else
					{
						fromAnimColor = new Color(World.buttonColor);
						toAnimColor = new Color(World.buttonBackColor);
					}
					// Update fade
					if (animAlphaPct < 1.0f)
					{
						// Fades back in twice as fast as it fades out: 0.5 s.
						animAlphaPct += 2.0f * delta;
						if (animAlphaPct > 1.0f) animAlphaPct = 1.0f;
					}

					// Slide buttons in
					if (slideOffset > 0.0f)
					{
						slideOffset -= 500.0f * delta;
						if (slideOffset < 0.0f) slideOffset = 0.0f;
					}
					
					// Check completed missions
					if (checkAwards)
					{
						// Missions are checked once per completion. Each completed mission sets
						// bit 1 << i both in skinBits and in newSkinBits, which drives
						// the badges in the skin list.
						checkAwards = false;
						if (Settings.skinSlots != null)
						{
							for (int i = 0; i < Settings.skinCount; i++)
							{
								if (Settings.skinSlots[i] != null && Settings.skinSlots[i].refresh())
								{
									Game9.onSkinReady(i);
									final int code = 1 << i;
									Settings.skinBits.orBits(code);
									showSkinsBadge = true;
									newSkinBits |= code;
									Settings.cloudPending = true;
									Settings.dirty = true;
								}
							}
						}
					}
				}
			}
			
			// The first gameplay tap starts play; on the very first level, with the hand texture
			// loaded, the tutorial hand starts with a fresh timer.
			if (mode == 0 && !buttonPressed && currentTouchDown)
			{
				mode = 1;
				Game9.trackEvent("new");
				if (Settings.stage.getValue() == 0 && GameAssets.handRightTexture != null)
				{
					showTutorialHand = true;
					stateTime = 0.0f;
				}
				Game9.log("m_actionStage = ACTION_PLAY");
			}
			else if (mode == 1 && player.state == 10)
			{
				// Player state 10 ends the run. Both touch flags are cleared so a touch held
				// through the failure is not read as a tap by the next mode.
				mode = 2;
				buttonPressed = false;
				currentTouchDown = false;
				// Reports progress as an integer percent of disks passed, counting from index 3:
				// with 40 disks and currentObjectIndex 23, (23 - 3) * 100 / 40 = 50.
				Game9.onLevelFail((World.currentObjectIndex - 3) * 100 / World.diskTotal, World.currentObjectIndex - 3);
				Game9.log("m_actionStage = ACTION_FAILED");
				World.reset();
				// A failure ends any win streak, saving its length first, and adds to the lose
				// streak.
				if (Settings.winStreak.isPositive())
				{
					Settings.lastWinStreak = Settings.winStreak.getValue();
					Settings.winStreak.reset();
				}
				Settings.loseStreak.increment();
				Settings.winLoseFactor.decrement();
				Settings.lastScore.copyFrom(Settings.score);
				// The day best is submitted to leaderboard 0 only when beaten, cast to int.
				if (Settings.bestScoreDay.getValue() < Settings.lastScore.getValue())
				{
					Settings.bestScoreDay.copyFrom(Settings.lastScore);
					Game9.submitScore(0, (int) Settings.bestScoreDay.getValue());
				}
				// A new all-time best turns on the share pulse and the new-record text.
				if (Settings.bestScore.getValue() < Settings.lastScore.getValue())
				{
					Settings.bestScore.copyFrom(Settings.lastScore);
					isNewRecord = true;
					m_isAnimateShare = true;
					shareButtonValue.reset(0.0f);
					Game9.log("m_isAnimateShare = true (new record)");
				}
				else isNewRecord = false;
				Game9.saveSettings(true);
			}
			else if (mode == 2)
			{
				// A revive is tried first: with a score and reviveActions below 21 one is offered;
				// premium plus a day streak leaves 19, so two fails can be revived. Next comes the
				// once-per-level second chance, else a plain restart.
				if (Settings.score.getValue() != 0L && 21 > reviveActions.getValue())
				{
					mode = 3;
					// These branches only log which source applies; mode 3 repeats the same tests
					// to pick its tracked event.
					if (Game9.premiumState.getValue() == 1920 && reviveActionIndex == 0)
					{
						Game9.log("m_actionStage = ACTION_REVIVE (PREMIUM USER)");
					}
					else if (getReviveActionType(reviveActionIndex) == 3 && Game9.launchNotificationId == pushAdId)
					{
						Game9.log("m_actionStage = ACTION_REVIVE (PUSH GIFT 01)");
					}
					else if (getReviveActionType(reviveActionIndex) == 2 && Game9.launchNotificationId == pushDayId)
					{
						Game9.log("m_actionStage = ACTION_REVIVE (PUSH DAY 01)");
					}
					else if (getReviveActionType(reviveActionIndex) == 1 && Settings.daysInRow.isOne())
					{
						Game9.log("m_actionStage = ACTION_REVIVE (FIRST DAY REWARD)");
					}
					else
					{
						Game9.log("m_actionStage = ACTION_REVIVE (PLAY EVERY DAY REWARD)");
					}
					// The revive prompt starts its own timer and stops the share pulse.
					stateTime = 0.0f;
					m_isAnimateShare = false;
					shareButtonValue.reset(0.0f);
					Game9.log("m_isAnimateShare = false (revive)");
				}
				else if (checkIsCompleteSecondChance())
				{
					mode = 4;
					Game9.onSecondChanceShown();
					Game9.log("m_actionStage = ACTION_SECONDCHANCE");
					stateTime = 0.0f;
					m_isAnimateShare = false;
					shareButtonValue.reset(0.0f);
					Game9.log("m_isAnimateShare = false (restart)");
				}
				else
				{
					// Each plain restart adds to reviveCount, which shortens the next
					// second-chance timer, and makes the second chance available again.
					mode = 5;
					reviveCount++;
					levelFlags.setValue(47);
					Game9.log("m_actionStage = ACTION_RESTART");
					// Keeps the failed run's score for display, since draw does not overwrite
					// lastScore in mode 5.
					lastScore = Settings.score.getValue();
					// The two calls leave the score at 0.
					Settings.score.setValue(-6L);
					Settings.score.add(6L);
					Settings.save();
				}
			}
			else if (mode == 3)
			{
				// A gameplay tap accepts the revive: the player restarts, the matching event is
				// tracked and one revive source is used up.
				if (!buttonPressed && currentTouchDown)
				{
					player.restart();
					if (Game9.premiumState.getValue() == 1920 && reviveActionIndex == 0)
					{
						Game9.trackEvent("revive_premium");
					}
					else if (getReviveActionType(reviveActionIndex) == 3 && Game9.launchNotificationId == pushAdId)
					{
						Game9.trackEvent("revive_notify_gift_01");
					}
					else if (getReviveActionType(reviveActionIndex) == 2 && Game9.launchNotificationId == pushDayId)
					{
						Game9.trackEvent("revive_notify_day1");
					}
					else if (getReviveActionType(reviveActionIndex) == 1 && Settings.daysInRow.isOne())
					{
						Game9.trackEvent("revive_day0");
					}
					else
					{
						Game9.trackEvent("revive_daily");
					}
					mode = 1;
					// Adds one back to reviveActions and moves to the next source; once it reaches
					// 21 no revive is left in this level.
					reviveActions.increment();
					reviveActionIndex++;
					isNewRecord = false;
				}
			}
			else if (mode == 4)
			{
				// Wait time is 9 minus the restarts in a row, but at least 5: reviveCount 2 gives
				// 7 s, 6 gives 5 s. When it runs out the run restarts with the score kept for
				// display.
				float tmpTimeWait = 9.0f - reviveCount;
				if ((tmpTimeWait < 5.0f ? 5.0f : tmpTimeWait) - stateTime < 0.0f)
				{
					mode = 5;
					Game9.log("m_actionStage = ACTION_RESTART (second chance ignored)");
					lastScore = Settings.score.getValue();
					Settings.score.setValue(-6L);
					Settings.score.add(6L);
					Settings.save();
				}
				else if (!buttonPressed && currentTouchDown)
				{
					// A tap opens the ad; the revive itself arrives through onSecondChance.
					Game9.onAdOpened();
				}
			}
			else if (mode == 5)
			{
				if (!buttonPressed && currentTouchDown)
				{
					// The restart tap may also bring up a promo or ad, since tryShowPromo can
					// switch mode to 10 right after mode is set to 1.
					World.resetObjects();
					Game9.trackEvent("restart");
					mode = 1;
					isNewRecord = false;
					tryShowPromo();
				}
			}
			else if (mode == 6)
			{
				// Confetti is launched once, only while it is stopped and the player is in state
				// 3; stopSpawning makes the 360 particles a single burst.
				if (player.state == 3 && particleEffectComplete.stopped)
				{
					particleEffectComplete.origin.set(player.getPosition());
					// The burst starts 0.3 of the spawn offset height above the player: 2.0 * 0.3
					// = 0.6.
					particleEffectComplete.origin.y += particleEffectComplete.spawnOffset.y * 0.3f;
					particleEffectComplete.delayTimer = 2.2f;
					particleEffectComplete.stopped = false;
					particleEffectComplete.stopSpawning = true;
					particleEffectComplete.emit(360);
					Game9.log("ACTION_BEFORE_COMPLETE - run particles");
				}
				
				if (!particleEffectComplete.stopped) particleEffectComplete.update(delta);
				
				// stateTime was reset on entering mode 6, so the complete screen follows 0.2 s
				// later. Win stats and World.onLevelComplete run once, on this switch.
				if (stateTime > 0.2f)
				{
					mode = 7;
					buttonPressed = false;
					currentTouchDown = false;
					Game9.onLevelComplete();
					// A win ends any lose streak, saving its length first.
					Settings.winStreak.increment();
					if (Settings.loseStreak.isPositive())
					{
						Settings.lastLoseStreak = Settings.loseStreak.getValue();
						Settings.loseStreak.reset();
					}
					Settings.winLoseFactor.increment();
					World.onLevelComplete();
					// The mission check runs in the settle steps on a later frame, once
					// actionStateTime drops below zero.
					checkAwards = true;
					Game9.saveSettings(true);
				}
			}
			else if (mode == 7)
			{
				// Same launch as in mode 6, for when the player reaches state 3 only now; here the
				// complete sound plays too.
				if (player.state == 3 && particleEffectComplete.stopped)
				{
					particleEffectComplete.origin.set(player.getPosition());
					particleEffectComplete.origin.y += particleEffectComplete.spawnOffset.y * 0.3f;
					particleEffectComplete.delayTimer = 2.2f;
					particleEffectComplete.stopped = false;
					particleEffectComplete.stopSpawning = true;
					particleEffectComplete.emit(360);
					Game9.log("ACTION_COMPLETE - run particles");
					GameAssets.playComplete();
				}
				
				if (!particleEffectComplete.stopped) particleEffectComplete.update(delta);

				// A tap on the complete screen loads the next level: stage 0 restarts the loader,
				// mode 1 means play resumes with no first-tap wait, and stopping the confetti
				// removes it from draw.
				if (!buttonPressed && currentTouchDown)
				{
					reviveCount = 0;
					Game9.trackEvent("next");
					stage = 0;
					mode = 1;
					particleEffectComplete.stopped = true;
					
					// Gift dialog every few levels until the gift is taken
					boolean giftShown = true;
					// Until the premium gift is taken, likeInterval drops by one per completed
					// level. At 0 or below the gift dialog opens, and the promo is skipped for
					// that level.
					if (!Settings.likeRated)
					{
						if (Settings.likeInterval <= 0)
						{
							mode = 11;
						}
						else
						{
							Settings.likeInterval--;
							giftShown = false;
						}
					}
					else giftShown = false;
					
					// With no gift dialog a promo or ad may follow, if interstitials are enabled.
					if (!giftShown && Game9.interstitialEnabled)
					{
						tryShowPromo();
					}
				}
			}
			
			// Pending dialog results are applied last, after this frame's mode logic ran with the
			// old mode.
			if (nextMode >= 0)
			{
				mode = nextMode;
				nextMode = -1;
			}
		}
		else if (stage == 2)
		{
			finishLoading(delta);
		}
		else if (stage == 0)
		{
			// One frame with stateTime reset, then loading begins.
			stateTime = 0.0f;
			stage = 1;
		}
		else if (stage == 1)
		{
			// Load world
			if (player != null)
			{
				// Reloads the level and restarts the existing player; startHint, which picks the
				// first-tap text in mode 0, is cleared.
				World.loadWorld(true);
				player.restart();
				startHint = false;
				Game9.log("STAGE_START_LOADING. m_player!=null");
			}
			else
			{
				// New player
				player = World.loadWorld(false);
				Game9.log("STAGE_START_LOADING. m_player==null");
			}

			// Leftover confetti is cleared before the new level.
			particleEffectComplete.clear();
			particleEffectComplete.stopped = true;
			
			// Clear world and session
			World.reset();
			
			// Revive table for the level: each available source removes one from 21 and records
			// its type. Premium and a notification gift give 19 with types 0 and 3.
			levelFlags.setValue(47);
			reviveActionIndex = 0;
			reviveActions.setValue(21);
			int reviveActionCount;
			if (Game9.premiumState.getValue() == 1920)
			{
				reviveActions.decrement();
				reviveActionTypes[0] = 0;
				reviveActionCount = 1;
			}
			else reviveActionCount = 0;

			if (Game9.launchNotificationId == pushAdId)
			{
				reviveActions.decrement();
				reviveActionTypes[reviveActionCount] = 3;
				reviveActionCount++;
			}
			if (Settings.daysInRow.isOne() || Settings.dayStreak.isAboveOne() || Game9.launchNotificationId == pushDayId)
			{
				reviveActions.decrement();
				// Type 1 when daysInRow is one, else 2; the count is not advanced after this last
				// source.
				reviveActionTypes[reviveActionCount] = !Settings.daysInRow.isOne() ? 2 : 1;
			}

			m_isAnimateShare = false;
			shareButtonValue.reset(0.0f);
			Game9.log("m_isAnimateShare = false");
			background = null;
			// One of seven textures for the falling particles, drawn at random per level.
			switch (GameUtils.random.nextInt(7))
			{
				case 0: background = GameAssets.particle04; break;
				case 1: background = GameAssets.particle05; break;
				case 2: background = GameAssets.starsTexture; break;
				case 3: background = GameAssets.particle06; break;
				case 4: background = GameAssets.particle07; break;
				case 5: background = GameAssets.particle08; break;
				case 6: background = GameAssets.particle09; break;
				default: background = GameAssets.particle06; break;
			}

			// The next update polls assets through finishLoading.
			stage = 2;
		}
		
		return false;
		
	}

	/**
	 * Renders one frame: in stage 2 the loader with its fading title and spinning ring; in stages
	 * 3 and 4 the 3D scene, the 2D overlay for the current mode, and the point-sprite particles
	 * last. Overlay text is drawn twice, a dark copy 3 right and 3 down, then the light copy.
	 */
	@Override
	public void draw(float delta, boolean forced) {
		
		if (forced) clearScreen();
		
		Gdx.gl.glViewport(0, 0, Game9.screenWidth, Game9.screenHeight); // Full display view
		
		if (stage == 2)
		{
			Gdx.gl.glDisable(GL20.GL_BLEND);
			m_shapeRenderer.setProjectionMatrix(Game9.uiCamera.combined);
			m_shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			Color systemColor1 = new Color(0.16470589f, 0.4862745f, 0.7764706f, 1.0f);
			Color systemColor2 = new Color(0.20392157f, 0.5529412f, 0.8f, 1.0f);
			Color systemColor3 = new Color(0.1882353f, 0.5294118f, 0.7921569f, 1.0f);
			Color systemColor4 = new Color(0.21960784f, 0.58431375f, 0.8156863f, 1.0f);
			// Vertical gradient; ShapeRenderer takes corner colours from the bottom-left going
			// anticlockwise.
			m_shapeRenderer.rect(0.0f, 0.0f, 1200.0f, 1920.0f, systemColor3, systemColor4, systemColor2, systemColor1);
			m_shapeRenderer.end();
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			Game9.batch.setProjectionMatrix(Game9.uiCamera.combined);
			Game9.batch.begin();
			GameAssets.font.getData().setScale(1.65f, 1.65f);
			float alphaLogo;
			// logoAngle falls 360 per second, so alpha reaches 1 after 540 / 360 = 1.5 s.
			if (logoAngle < -540.0f) alphaLogo = 1.0f;
			else alphaLogo = logoAngle / -540.0f;
			GameAssets.font.setColor(0.0f, 0.0f, 0.0f, alphaLogo);
			// A dark copy 2 right and 2 down from the yellow title acts as its shadow.
			GameAssets.font.draw(Game9.batch, LocalizedStrings.get(45), 602.0f, 1078.0f, 0.0f, Align.center, false);
			GameAssets.font.setColor(0.79607844f, 0.99607843f, 0.0f, alphaLogo);
			GameAssets.font.draw(Game9.batch, LocalizedStrings.get(45), 600.0f, 1080.0f, 0.0f, Align.center, false);
			
			// Loader animation
			Game9.batch.enableBlending();
			Game9.batch.setColor(1.0f, 1.0f, 1.0f, alphaLogo * 0.25f);
			logoAngle -= delta * 360.0f;
			GameUtils.drawRegion(GameAssets.loadingRingRegion, 520.0f, 810.0f, 160.0f, 160.0f, logoAngle);
			Game9.batch.end();
		}
		else if (stage == 3 || stage == 4)
		{
			Gdx.gl.glDisable(GL20.GL_BLEND);
			m_shapeRenderer.setProjectionMatrix(Game9.uiCamera.combined);
			m_shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			// Background gradient from the palette: the low colours at the bottom, the high ones
			// at the top.
			m_shapeRenderer.rect(0.0f, 0.0f, 1200.0f, 1920.0f, World.backLow1, World.backLow2, World.backHigh2, World.backHigh1);
			m_shapeRenderer.end();
			
			// The shadow depth pass runs before any scene pass.
			if (Settings.shadowQuality != 0)
			{
				// Render the shadow map
				waveRenderer.renderShadowDepth();
			}

			// Opaque pass: back faces culled, depth tested and written, blending off.
			Gdx.gl.glEnable(GL20.GL_CULL_FACE); 
			Gdx.gl.glCullFace(GL20.GL_BACK);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthFunc(GL20.GL_LESS);
			Gdx.gl.glDepthMask(true);
			Gdx.gl.glDisable(GL20.GL_BLEND);
			waveRenderer.renderSolid(Game9.perspectiveCamera);
			// World.tick runs here, once per draw, between the solid and additive passes.
			World.tick(delta);
			
			// Additive pass
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			// Additive pass without depth test, so these decals add light regardless of what lies
			// in front.
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			waveRenderer.flushDecals(Game9.perspectiveCamera);
			
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			// Blended pass: depth tested but not written, standard alpha blending, no culling; the
			// renderer is reset before the overlay pass.
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			Gdx.gl.glDepthMask(false);
			waveRenderer.renderBlended(Game9.perspectiveCamera);
			waveRenderer.reset();
			waveRenderer.renderOverlay(Game9.perspectiveCamera);

			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			Game9.batch.setProjectionMatrix(Game9.uiCamera.combined);
			Game9.batch.begin();
			
			// Draw current fade
			if (animAlphaPct != 0.0f)
			{
				// Dark fade at 85% of animAlphaPct, drawn slightly past the canvas on every side.
				Game9.batch.setColor(0.1f, 0.12f, 0.18f, animAlphaPct * 0.85f);
				Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);
			}
			
			// Text and bars near the top move down by half the top inset.
			final float paddingTop = Game9.topInset * 0.5f;
			final float shareButtonPercentPct = shareButtonValue.getValue();
			// The share button grows by the pulse value on each side: a value of 10 adds 20 to
			// width and height and moves it 10 left and down, keeping it centred.
			final float shareButtonMarginShareSize = shareButtonPercentPct * 2.0f;
			float shareButtonPercentAlpha;
			// The leaderboard button uses the pulse curve while animating and the plain value
			// otherwise.
			if (slideOffset == 0.0f && m_isAnimateShare) shareButtonPercentAlpha = shareButtonValue.getPulse();
			else shareButtonPercentAlpha = shareButtonPercentPct;
			final float shareButtonMarginAlphaSize = shareButtonPercentAlpha * 2.0f;
			
			// Draw buttons background
			if (toAnimColor != null && animAlphaPct != 0.0f)
			{
				// Shadows are drawn 10 larger on each side in the back colour, then the fronts,
				// then icons inset by 10 (20 for the leaderboard).
				Game9.batch.setColor(toAnimColor.r, toAnimColor.g, toAnimColor.b, animAlphaPct);
				Game9.batch.draw(GameAssets.buttonShadow, noAdsButtonRect.x - 10.0f + slideOffset, noAdsButtonRect.y - 10.0f, noAdsButtonRect.width + 20.0f, noAdsButtonRect.height + 20.0f);
				Game9.batch.draw(GameAssets.buttonShadow, giftButtonRect.x - 10.0f + slideOffset, giftButtonRect.y - 10.0f, giftButtonRect.width + 20.0f, giftButtonRect.height + 20.0f);
				// The more-games button's column depends on layout and premium state. Buttons in the
				// left column slide left and those in the right column slide right as slideOffset
				// grows.
				if (moreGamesButtonRect.x < 600.0f)
				{
					Game9.batch.draw(GameAssets.buttonShadow, moreGamesButtonRect.x - 10.0f - slideOffset, moreGamesButtonRect.y - 10.0f, moreGamesButtonRect.width + 20.0f, moreGamesButtonRect.height + 20.0f);
				}
				else
				{
					Game9.batch.draw(GameAssets.buttonShadow, moreGamesButtonRect.x - 10.0f + slideOffset, moreGamesButtonRect.y - 10.0f, moreGamesButtonRect.width + 20.0f, moreGamesButtonRect.height + 20.0f);
				}
				// Share and leaderboard buttons pulse
				Game9.batch.draw(GameAssets.buttonShadow, shareButtonRect.x - 10.0f - slideOffset - shareButtonPercentPct, shareButtonRect.y - 10.0f - shareButtonPercentPct, shareButtonRect.width + 20.0f + shareButtonMarginShareSize, shareButtonRect.height + 20.0f + shareButtonMarginShareSize);
				Game9.batch.draw(GameAssets.buttonShadow, leaderboardButtonRect.x - 10.0f + slideOffset - shareButtonPercentAlpha, leaderboardButtonRect.y - 10.0f - shareButtonPercentAlpha, leaderboardButtonRect.width + 20.0f + shareButtonMarginAlphaSize, leaderboardButtonRect.height + 20.0f + shareButtonMarginAlphaSize);
				Game9.batch.draw(GameAssets.buttonShadow, aboutButtonRect.x - 10.0f - slideOffset, aboutButtonRect.y - 10.0f, aboutButtonRect.width + 20.0f, aboutButtonRect.height + 20.0f);
				
				// Draw buttons foreground
				Game9.batch.setColor(fromAnimColor.r, fromAnimColor.g, fromAnimColor.b, animAlphaPct);
				Game9.batch.draw(GameAssets.buttonBack, noAdsButtonRect.x + slideOffset, noAdsButtonRect.y, noAdsButtonRect.width, noAdsButtonRect.height);
				Game9.batch.draw(GameAssets.buttonBack, giftButtonRect.x + slideOffset, giftButtonRect.y, giftButtonRect.width, giftButtonRect.height);
				if (moreGamesButtonRect.x < 600.0f)
				{
					Game9.batch.draw(GameAssets.buttonBack, moreGamesButtonRect.x - slideOffset, moreGamesButtonRect.y, moreGamesButtonRect.width, moreGamesButtonRect.height);
				}
				else
				{
					Game9.batch.draw(GameAssets.buttonBack, moreGamesButtonRect.x + slideOffset, moreGamesButtonRect.y, moreGamesButtonRect.width, moreGamesButtonRect.height);
				}
				Game9.batch.draw(GameAssets.buttonBack, shareButtonRect.x - slideOffset - shareButtonPercentPct, shareButtonRect.y - shareButtonPercentPct, shareButtonRect.width + shareButtonMarginShareSize, shareButtonRect.height + shareButtonMarginShareSize);
				Game9.batch.draw(GameAssets.buttonBack, leaderboardButtonRect.x + slideOffset - shareButtonPercentAlpha, leaderboardButtonRect.y - shareButtonPercentAlpha, leaderboardButtonRect.width + shareButtonMarginAlphaSize, leaderboardButtonRect.height + shareButtonMarginAlphaSize);
				Game9.batch.draw(GameAssets.buttonBack, aboutButtonRect.x - slideOffset, aboutButtonRect.y, aboutButtonRect.width, aboutButtonRect.height);
				
				// Draw button icons
				Game9.batch.draw(GameAssets.noAdsRegion, noAdsButtonRect.x + 10.0f + slideOffset, noAdsButtonRect.y + 10.0f, noAdsButtonRect.width - 20.0f, noAdsButtonRect.height - 20.0f);
				Game9.batch.draw(GameAssets.restoreRegion, giftButtonRect.x + 10.0f + slideOffset, giftButtonRect.y + 10.0f, giftButtonRect.width - 20.0f, giftButtonRect.height - 20.0f);
				if (moreGamesButtonRect.x < 600.0f)
				{
					Game9.batch.draw(GameAssets.moreGamesRegion, moreGamesButtonRect.x + 10.0f - slideOffset, moreGamesButtonRect.y + 10.0f, moreGamesButtonRect.width - 20.0f, moreGamesButtonRect.height - 20.0f);
				}
				else
				{
					Game9.batch.draw(GameAssets.moreGamesRegion, moreGamesButtonRect.x + 10.0f + slideOffset, moreGamesButtonRect.y + 10.0f, moreGamesButtonRect.width - 20.0f, moreGamesButtonRect.height - 20.0f);
				}
				Game9.batch.draw(GameAssets.shareRegion, shareButtonRect.x + 10.0f - slideOffset - shareButtonPercentPct, shareButtonRect.y + 10.0f - shareButtonPercentPct, shareButtonRect.width - 20.0f + shareButtonMarginShareSize, shareButtonRect.height - 20.0f + shareButtonMarginShareSize);
				Game9.batch.draw(GameAssets.leadersRegion, leaderboardButtonRect.x + 20.0f + slideOffset - shareButtonPercentAlpha, leaderboardButtonRect.y + 20.0f - shareButtonPercentAlpha, leaderboardButtonRect.width - 40.0f + shareButtonMarginAlphaSize, leaderboardButtonRect.height - 40.0f + shareButtonMarginAlphaSize);
				Game9.batch.draw(GameAssets.aboutRegion, aboutButtonRect.x + 10.0f - slideOffset, aboutButtonRect.y + 10.0f, aboutButtonRect.width - 20.0f, aboutButtonRect.height - 20.0f);

				// Badges on share and leaderboard buttons
				if (m_isAnimateShare)
				{
					// Badges sit 30 in from the top-right of the share icon and the top-left of
					// the leaderboard icon, and follow the pulse.
					final float shareBadgeX = shareButtonRect.x + 10.0f - slideOffset - shareButtonPercentPct + (shareButtonRect.width - 20.0f + shareButtonMarginShareSize) - 30.0f;
					final float shareBadgeY = shareButtonRect.y + 10.0f - shareButtonPercentPct + (shareButtonRect.height - 20.0f + shareButtonMarginShareSize) - 30.0f;
					Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					int levelNumber = Settings.stage.getValue();
					// Share badge after level 13 until share is pressed; leaderboard badge after
					// level 9 until records are pressed.
					if (!Settings.pressedShare && levelNumber > 13)
					{
						Game9.batch.draw(GameAssets.badgeIcon, shareBadgeX, shareBadgeY, 60.0f, Game9.widthScale * 60.0f);
					}
					final float leaderboardBadgeX = leaderboardButtonRect.x + 20.0f + slideOffset - shareButtonPercentAlpha - 30.0f;
					final float leaderboardBadgeY = leaderboardButtonRect.y + 20.0f - shareButtonPercentAlpha + (leaderboardButtonRect.height - 40.0f + shareButtonMarginAlphaSize) - 30.0f;
					if (!Settings.pressedRecords && levelNumber > 9)
					{
						Game9.batch.draw(GameAssets.badgeIcon, leaderboardBadgeX, leaderboardBadgeY, 60.0f, Game9.widthScale * 60.0f);
					}
				}
				
				// Badge on premium button
				if (Game9.premiumState.getValue() != 1920 && Game9.premiumOffer.getValue() == 1920 && !Settings.premiumOfferSeen)
				{
					// Premium badge while premiumState is not 1920, premiumOffer is 1920 and the
					// offer has not been seen.
					final float noAdsBadgeX = noAdsButtonRect.x + 20.0f + slideOffset - shareButtonPercentAlpha - 30.0f;
					final float noAdsBadgeY = noAdsButtonRect.y + 20.0f - shareButtonPercentAlpha + (noAdsButtonRect.height - 40.0f + shareButtonMarginAlphaSize) - 30.0f;
					Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					Game9.batch.draw(GameAssets.badgeIcon, noAdsBadgeX, noAdsBadgeY, 60.0f, Game9.widthScale * 60.0f);
				}
			}
		
			if (!showClientLogs)
			{
				if (Settings.soundEnabled)
				{
					// Outlined icons: a copy 2 larger on each side in the back colour under the
					// front copy.
					Game9.batch.setColor(World.buttonBackColor);
					Game9.batch.draw(GameAssets.soundOnRegion, soundButtonRect.x - 2.0f, soundButtonRect.y - 2.0f, soundButtonRect.width + 4.0f, soundButtonRect.height + 4.0f);
	
					Game9.batch.setColor(World.buttonColor);
					Game9.batch.draw(GameAssets.soundOnRegion, soundButtonRect.x, soundButtonRect.y, soundButtonRect.width, soundButtonRect.height);
				}
				else
				{
					Game9.batch.setColor(World.buttonBackColor);
					Game9.batch.draw(GameAssets.soundOffRegion, soundButtonRect.x - 2.0f, soundButtonRect.y - 2.0f, soundButtonRect.width + 4.0f, soundButtonRect.height + 4.0f);
	
					Game9.batch.setColor(World.buttonColor);
					Game9.batch.draw(GameAssets.soundOffRegion, soundButtonRect.x, soundButtonRect.y, soundButtonRect.width, soundButtonRect.height);
				}
				
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				Game9.batch.draw(GameAssets.colorRefreshRegion, colorButtonRect.x - 2.0f, colorButtonRect.y - 2.0f, colorButtonRect.width + 4.0f, colorButtonRect.height + 4.0f);
				
				Game9.batch.setColor(World.backLow1.r, World.backLow1.g, World.backLow1.b, 1.0f);
				Game9.batch.draw(GameAssets.skinsRegion, skinsButtonRect.x - 2.0f, skinsButtonRect.y - 2.0f, skinsButtonRect.width + 4.0f, skinsButtonRect.height + 4.0f);
				
				// New-skin badge at the skins button's lower-left corner.
				float badgeX = skinsButtonRect.x - 15.0f;
				float badgeY = skinsButtonRect.y - 5.0f;
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				if (showSkinsBadge) Game9.batch.draw(GameAssets.badgeIcon, badgeX, badgeY, 50.0f, Game9.widthScale * 50.0f);
			}
			
			// Level numbers and level progress
			int percentLevel = (World.currentObjectIndex - 3) * 100 / World.diskTotal;
			// Progress bar and level circles appear only before and during play.
			if (!showClientLogs && mode <= 1)
			{
				Game9.batch.setColor(0.15f, 0.15f, 0.15f, 0.85f);
				Game9.batch.draw(GameAssets.whitePixel, progressBarRect.x - 2.0f, progressBarRect.y - paddingTop - 2.0f, progressBarRect.width + 4.0f, progressBarRect.height + 4.0f);
				
				// At 100% the next circle takes the brighter colour of the current one and the bar
				// track darkens.
				if (percentLevel != 100)
				{
					Game9.batch.setColor(0.6f, 0.6f, 0.5f, 1.0f);
					Game9.batch.draw(GameAssets.whitePixel, progressBarRect.x, progressBarRect.y - paddingTop, progressBarRect.width, progressBarRect.height);
					Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					// Fill width is the bar width times percent: 50% of 478 is 239.
					Game9.batch.draw(GameAssets.whitePixel, progressBarRect.x, progressBarRect.y - paddingTop, progressBarRect.width * (percentLevel * 0.01f), progressBarRect.height);
					
					// The next level
					Game9.batch.setColor(0.15f, 0.15f, 0.15f, 0.5f);
					Game9.batch.draw(GameAssets.particle04, leveltxtRect.x - 2.0f, leveltxtRect.y - paddingTop - 2.0f, leveltxtRect.width + 4.0f, leveltxtRect.height + 4.0f);
					Game9.batch.setColor(0.6f, 0.6f, 0.5f, 1.0f);
					Game9.batch.draw(GameAssets.particle03, leveltxtRect.x, leveltxtRect.y - paddingTop, leveltxtRect.width, leveltxtRect.height);
				}
				else
				{
					Game9.batch.setColor(0.15f, 0.15f, 0.15f, 0.5f);
					Game9.batch.draw(GameAssets.whitePixel, progressBarRect.x, progressBarRect.y - paddingTop, progressBarRect.width, progressBarRect.height);
					Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					Game9.batch.draw(GameAssets.whitePixel, progressBarRect.x, progressBarRect.y - paddingTop, progressBarRect.width * (percentLevel * 0.01f), progressBarRect.height);
					
					// The next level
					Game9.batch.setColor(0.15f, 0.15f, 0.15f, 0.5f);
					Game9.batch.draw(GameAssets.particle04, leveltxtRect.x - 2.0f, leveltxtRect.y - paddingTop - 2.0f, leveltxtRect.width + 4.0f, leveltxtRect.height + 4.0f);
					Game9.batch.setColor(0.8901961f, 0.89411765f, 0.84705883f, 1.0f);
					Game9.batch.draw(GameAssets.particle03, leveltxtRect.x, leveltxtRect.y - paddingTop, leveltxtRect.width, leveltxtRect.height);
				}
				
				// The current level
				Game9.batch.setColor(0.65f, 0.65f, 0.65f, 0.85f);
				Game9.batch.draw(GameAssets.particle04, leveluptxtRect.x - 2.0f, leveluptxtRect.y - paddingTop - 2.0f, leveluptxtRect.width + 4.0f, leveluptxtRect.height + 4.0f);
				Game9.batch.setColor(0.8901961f, 0.89411765f, 0.84705883f, 1.0f);
				Game9.batch.draw(GameAssets.particle03, leveluptxtRect.x, leveluptxtRect.y - paddingTop, leveluptxtRect.width, leveluptxtRect.height);
			}
			
			GameAssets.font.getData().setScale(0.85f, 0.85f);
			GameAssets.font.setColor(0.6f, 0.6f, 0.8f, 0.8f);
			
			// Draw the shadow map texture
			if (Settings.shadowQuality == 1)
			{
				// With shadowQuality 1 the shadow map texture is shown in the lower-left corner at
				// 400 by 400.
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				Game9.batch.draw(GameAssets.shadowBuffer.getColorBufferTexture(), 10.0f, 10.0f, 400.0f, 400.0f);
			}
		
			if (!showClientLogs)
			{
				// World effects draw in list order inside the sprite batch.
				int entityCount = World.effects.size();
				for (int index = 0; index < entityCount; index++)
				{
					World.effects.get(index).draw();
				}
			}

			// Text shadows
			GameAssets.font.getData().setScale(1.12f, 1.12f);
			// Shadow pass of the mode texts.
			GameAssets.font.setColor(0.1f, 0.1f, 0.1f, 0.95f);
			
			if (mode == 0)
			{
				if (startHint)
				{
					// startHint picks between the two first-tap texts.
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(0), 603.0f, 1293.0f, 0.0f, Align.center, false);
				}
				else GameAssets.font.draw(Game9.batch, LocalizedStrings.get(1), 603.0f, 1293.0f, 0.0f, Align.center, false);
				if (Settings.bestScore.getValue() > 0L)
				{
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(9) + Settings.bestScore.getValue(), 603.0f, 1680.0f - paddingTop - 3.0f, 0.0f, Align.center, false);
				}
			}
			else if (mode == 3)
			{
				GameAssets.font.getData().setScale(1.4f, 1.4f);
				if (Game9.premiumState.getValue() == 1920 && reviveActionIndex == 0)
				{
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(2), 603.0f, 1369.7999f, 0.0f, Align.center, false);
				}
				else
				{
					if (getReviveActionType(reviveActionIndex) == 3 && Game9.launchNotificationId == pushAdId)
					{
						GameAssets.font.draw(Game9.batch, LocalizedStrings.get(62), 603.0f, 1369.7999f, 0.0f, Align.center, false);
					}
					else if (getReviveActionType(reviveActionIndex) == 2 && !Settings.daysInRow.isOne())
					{
						GameAssets.font.draw(Game9.batch, LocalizedStrings.get(3), 603.0f, 1369.7999f, 0.0f, Align.center, false);
					}
					else
					{
						GameAssets.font.draw(Game9.batch, LocalizedStrings.get(4), 603.0f, 1369.7999f, 0.0f, Align.center, false);
					}
					// The revive subtitle uses a smaller scale when Settings.mui is 1.
					if (Settings.mui != 1) GameAssets.font.getData().setScale(1.3f, 1.3f);
					else GameAssets.font.getData().setScale(1.1f, 1.1f);
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(5), 603.0f, 1149.0f, 0.0f, Align.center, false);
				}
			}
			else if (mode == 4)
			{
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				// formatBuffer is cleared after each format so the next format starts empty.
				GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(33), Integer.valueOf(percentLevel)).toString(), 603.0f, 1890.0f - paddingTop - 3.0f, 0.0f, Align.center, false);
				GameUtils.formatBuffer.setLength(0);
				float tmpTimeWait = 9.0f - reviveCount;
				if (tmpTimeWait < 5.0f) tmpTimeWait = 5.0f;
				// The countdown fades over its last three seconds.
				if (tmpTimeWait - stateTime <= 3.0f) GameAssets.font.setColor(0.1f, 0.1f, 0.1f, (tmpTimeWait - stateTime) / 3.0f);
				GameAssets.font.getData().setScale(1.4f, 1.4f);
				// Seconds shown are truncated: 6.7 left shows 6.
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(6) + (int) (tmpTimeWait - stateTime), 603.0f, 957.0f, 0.0f, Align.center, false);
			}
			else if (mode == 5)
			{
				GameAssets.font.getData().setScale(1.4f, 1.4f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(7), 603.0f, 1197.0f, 0.0f, Align.center, false);
			}
			else if (mode == 7)
			{
				GameAssets.font.getData().setScale(1.7f, 1.7f);
				GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(8), Integer.valueOf(Settings.stage.getValue() + 0)).toString(), 603.0f, 1197.0f, 0.0f, Align.center, false);
				GameUtils.formatBuffer.setLength(0);
			}
			if (mode == 4 || mode == 5 || mode == 7)
			{
				GameAssets.font.setColor(0.1f, 0.1f, 0.1f, 0.95f);
				GameAssets.font.getData().setScale(1.4f, 1.4f);
				if (isNewRecord) GameAssets.font.draw(Game9.batch, LocalizedStrings.get(10) + Settings.bestScore.getValue(), 603.0f, 1632.0f - paddingTop - 3.0f, 0.0f, Align.center, false);
				else GameAssets.font.draw(Game9.batch, LocalizedStrings.get(9) + Settings.bestScore.getValue(), 603.0f, 1632.0f - paddingTop - 3.0f, 0.0f, Align.center, false);
			
				// At most one world-record line, by priority: day, then week, then all time.
				if ((Settings.worldRecordFlags & 1) != 0)
				{
					GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(11), Long.valueOf(Game9.topScoreDay)).toString(), 603.0f, 1536.0f - paddingTop - 3.0f, 0.0f, Align.center, false);
				}
				else if ((Settings.worldRecordFlags & 2) != 0)
				{
					GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(12), Long.valueOf(Game9.topScoreWeek)).toString(), 603.0f, 1536.0f - paddingTop - 3.0f, 0.0f, Align.center, false);
				}
				else if ((Settings.worldRecordFlags & 8) != 0)
				{
					GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(14), Long.valueOf(Game9.topScoreAllTime)).toString(), 603.0f, 1536.0f - paddingTop - 3.0f, 0.0f, Align.center, false);
				}
				GameUtils.formatBuffer.setLength(0);
			}

			// Text
			GameAssets.font.getData().setScale(1.12f, 1.12f);
			// Light pass at the true positions.
			GameAssets.font.setColor(0.9f, 0.9f, 0.9f, 0.95f);
			if (mode == 0)
			{
				if (startHint)
				{
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(0), 600.0f, 1296.0f, 0.0f, Align.center, false);
				}
				else GameAssets.font.draw(Game9.batch, LocalizedStrings.get(1), 600.0f, 1296.0f, 0.0f, Align.center, false);
				if (Settings.bestScore.getValue() > 0L)
				{
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(9) + Settings.bestScore.getValue(), 600.0f, 1680.0f - paddingTop, 0.0f, Align.center, false);
				}
			}
			else if (mode == 3)
			{
				GameAssets.font.getData().setScale(1.4f, 1.4f);
				if (Game9.premiumState.getValue() == 1920 && reviveActionIndex == 0)
				{
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(2), 600.0f, 1372.7999f, 0.0f, Align.center, false);
				}
				else
				{
					if (getReviveActionType(reviveActionIndex) == 3 && Game9.launchNotificationId == pushAdId)
					{
						GameAssets.font.draw(Game9.batch, LocalizedStrings.get(62), 600.0f, 1372.7999f, 0.0f, Align.center, false);
					}
					else if (getReviveActionType(reviveActionIndex) == 2 && !Settings.daysInRow.isOne())
					{
						GameAssets.font.draw(Game9.batch, LocalizedStrings.get(3), 600.0f, 1372.7999f, 0.0f, Align.center, false);
					}
					else
					{
						GameAssets.font.draw(Game9.batch, LocalizedStrings.get(4), 600.0f, 1372.7999f, 0.0f, Align.center, false);
					}
					if (Settings.mui != 1) GameAssets.font.getData().setScale(1.3f, 1.3f);
					else GameAssets.font.getData().setScale(1.1f, 1.1f);
					// The revive subtitle is drawn in yellow.
					GameAssets.font.setColor(0.9f, 0.9f, 0.1f, 0.95f);
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(5), 603.0f, 1149.0f, 0.0f, Align.center, false);
				}
			}
			else if (mode == 4)
			{
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(33), Integer.valueOf(percentLevel)).toString(), 600.0f, 1890.0f - paddingTop, 0.0f, Align.center, false);
				GameUtils.formatBuffer.setLength(0);
				float tmpTimeWait = 9.0f - reviveCount;
				if (tmpTimeWait < 5.0f) tmpTimeWait = 5.0f;
				float alphaTime;
				// Alpha 1 until three seconds remain, then remaining / 3: 1.5 s left gives 0.5.
				if (tmpTimeWait - stateTime <= 3.0f) alphaTime = (tmpTimeWait - stateTime) / 3.0f;
				else alphaTime = 1.0f;
				// Ring progress is elapsed over total: 3.5 s of 7 gives 0.5.
				float deltaAnimate = stateTime / tmpTimeWait;
				GameAssets.font.setColor(0.9f, 0.9f, 0.9f, alphaTime);
				GameAssets.font.getData().setScale(1.4f, 1.4f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(6) + (int) (tmpTimeWait - stateTime), 600.0f, 960.0f, 0.0f, Align.center, false);
				
				// Draw timer icon
				float shade = World.playerBrightness * 0.95f;
				// The icon tone darkens as World.playerBrightness grows: brightness 1 gives tone
				// 0.05.
				float tone = 1.0f - shade;
				float toneAlpha = alphaTime * tone;
				Game9.batch.setColor(tone, tone, tone, toneAlpha);
				Game9.batch.draw(GameAssets.adsRewarded1Region, 510.0f, 1040.0f, 180.0f, 180.0f);
				Game9.batch.setColor(World.buttonBackColor.r, World.buttonBackColor.g, World.buttonBackColor.b, alphaTime);
				Game9.batch.draw(GameAssets.adsRewarded2Region, 510.0f, 1040.0f, 180.0f, 180.0f);
				
				// Draw radial progress bar
				particleEffectRevive.setProgress(deltaAnimate);
				particleEffectRevive.setClockwise(true);
				particleEffectRevive.setColor(tone, tone, tone, toneAlpha);
				// The ring is drawn twice, an outline copy 2 larger in the icon tone, then the
				// fill in the button back colour; heights scale with widthScale.
				particleEffectRevive.draw(Game9.batch, 438.0f, 1130.0f - Game9.widthScale * 160.0f - 2.0f, 320.0f, Game9.widthScale * 160.0f * 2.0f + 4.0f);
				particleEffectRevive.setColor(World.buttonBackColor);
				particleEffectRevive.draw(Game9.batch, 440.0f, 1130.0f - Game9.widthScale * 160.0f, 320.0f, Game9.widthScale * 160.0f * 2.0f);
			}
			else if (mode == 5)
			{
				GameAssets.font.getData().setScale(1.4f, 1.4f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(7), 600.0f, 1200.0f, 0.0f, Align.center, false);
			}
			else if (mode == 7)
			{
				GameAssets.font.getData().setScale(1.7f, 1.7f);
				GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(8), Integer.valueOf(Settings.stage.getValue() + 0)).toString(), 600.0f, 1200.0f, 0.0f, Align.center, false);
				GameUtils.formatBuffer.setLength(0);
			}
			if (mode == 4 || mode == 5 || mode == 7)
			{
				GameAssets.font.setColor(0.9f, 0.9f, 0.9f, 0.95f);
				GameAssets.font.getData().setScale(1.4f, 1.4f);
				if (isNewRecord) GameAssets.font.draw(Game9.batch, LocalizedStrings.get(10) + Settings.bestScore.getValue(), 600.0f, 1632.0f - paddingTop, 0.0f, Align.center, false);
				else GameAssets.font.draw(Game9.batch, LocalizedStrings.get(9) + Settings.bestScore.getValue(), 600.0f, 1632.0f - paddingTop, 0.0f, Align.center, false);
	
				if ((Settings.worldRecordFlags & 1) != 0)
				{
					GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(11), Long.valueOf(Game9.topScoreDay)).toString(), 600.0f, 1536.0f - paddingTop, 0.0f, Align.center, false);
				}
				else if ((Settings.worldRecordFlags & 2) != 0)
				{
					GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(12), Long.valueOf(Game9.topScoreWeek)).toString(), 600.0f, 1536.0f - paddingTop, 0.0f, Align.center, false);
				}
				else if ((Settings.worldRecordFlags & 8) != 0)
				{
					GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(14), Long.valueOf(Game9.topScoreAllTime)).toString(), 600.0f, 1536.0f - paddingTop, 0.0f, Align.center, false);
				}
				GameUtils.formatBuffer.setLength(0);
			}
			
			GameAssets.font.setColor(0.0f, 0.0f, 0.0f, 1.0f);

			if (!showClientLogs && mode <= 1)
			{
				GameAssets.font.getData().setScale(1.0f, 1.0f);
				// Current level is stage + 1 and next is stage + 2, since stage counts passed
				// levels.
				glyphLayout.setText(GameAssets.font, "" + (Settings.stage.getValue() + 1));
				// Numbers wider than 85% of the circle (76.5 units) are squeezed to 80% width.
				if (glyphLayout.width > leveluptxtRect.width * 0.85f) GameAssets.font.getData().setScale(0.8f, 1.0f);
				GameAssets.font.draw(Game9.batch, "" + (Settings.stage.getValue() + 1), leveluptxtRect.x + leveluptxtRect.width * 0.5f, leveluptxtRect.y + leveluptxtRect.height * 0.5f + glyphLayout.height * 0.5f - paddingTop, 0.0f, Align.center, false);
				glyphLayout.setText(GameAssets.font, "" + (Settings.stage.getValue() + 2));
				if (glyphLayout.width > leveluptxtRect.width * 0.85f) GameAssets.font.getData().setScale(0.8f, 1.0f);
				GameAssets.font.draw(Game9.batch, "" + (Settings.stage.getValue() + 2), leveltxtRect.x + leveltxtRect.width * 0.5f, leveltxtRect.y + leveltxtRect.height * 0.5f + glyphLayout.height * 0.5f - paddingTop, 0.0f, Align.center, false);
			}
			
			GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 0.5f);
			
			// Tracks the live score except on the restart prompt, which keeps the failed run's
			// score.
			if (mode != 5) lastScore = Settings.score.getValue();
			
			// Score with outline
			if (!showClientLogs)
			{
				// World.axisBrightness picks the score colours: below 0.4 the outline is black and
				// the face white; otherwise, outside play with the fade showing, the colours
				// follow animAlphaPct, and in play the outline fades as brightness rises.
				float tmpDistance = World.axisBrightness;
				if (mode != 1 && animAlphaPct != 0.0f)
				{
					if (tmpDistance < 0.4f) GameAssets.font.setColor(0.0f, 0.0f, 0.0f, 0.9f);
					else GameAssets.font.setColor(1.0f - animAlphaPct, 1.0f - animAlphaPct, 1.0f - animAlphaPct, 0.9f);
				}
				else if (tmpDistance < 0.4f) GameAssets.font.setColor(0.0f, 0.0f, 0.0f, 0.8f);
				else GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f - tmpDistance);
				
				GameAssets.font.getData().setScale(2.65f, 2.65f);
				glyphLayout.setText(GameAssets.font, "" + lastScore);
				// Outline from four copies offset 2 units diagonally, then the face on top; the
				// text is centred by hand from its measured width.
				GameAssets.font.draw(Game9.batch, "" + lastScore, 600.0f - glyphLayout.width * 0.5f - 2.0f, leveluptxtRect.y - paddingTop + 2.0f, 0.0f, Align.left, false);
				GameAssets.font.draw(Game9.batch, "" + lastScore, 600.0f - glyphLayout.width * 0.5f - 2.0f, leveluptxtRect.y - paddingTop - 2.0f, 0.0f, Align.left, false);
				GameAssets.font.draw(Game9.batch, "" + lastScore, 600.0f - glyphLayout.width * 0.5f + 2.0f, leveluptxtRect.y - paddingTop + 2.0f, 0.0f, Align.left, false);
				GameAssets.font.draw(Game9.batch, "" + lastScore, 600.0f - glyphLayout.width * 0.5f + 2.0f, leveluptxtRect.y - paddingTop - 2.0f, 0.0f, Align.left, false);
				GameAssets.font.getData().setScale(2.65f, 2.65f);
				glyphLayout.setText(GameAssets.font, "" + lastScore);
				if (mode != 1 && animAlphaPct != 0.0f)
				{
					if (tmpDistance < 0.4f) GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 0.8f);
					else GameAssets.font.setColor(animAlphaPct * 1.0f, animAlphaPct * 1.0f, animAlphaPct * 1.0f, 0.8f);
				}
				else if (tmpDistance < 0.4f) GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 0.8f);
				else GameAssets.font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
				GameAssets.font.draw(Game9.batch, "" + lastScore, 600.0f - glyphLayout.width * 0.5f, leveluptxtRect.y - paddingTop, 0.0f, Align.left, false);
			}
			GameAssets.font.getData().setScale(0.65f, 0.65f);

			// One frames-per-second sample per drawn frame.
			Game9.frameAverage.addSample(Gdx.graphics.getFramesPerSecond());
			
			// Footer with outline
			if (!showClientLogs)
			{
				// Footer text with the same four-copy outline, placed by the bottom inset.
				final float offsetFooter = Game9.bottomInset * 0.25f + 55.0f;
				GameAssets.font.getData().setScale(1.0f, 1.0f);
				GameAssets.font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
				GameAssets.font.draw(Game9.batch, "www.gamemaker.example", 602.0f, offsetFooter - 2.0f, 0.0f, Align.center, false);
				GameAssets.font.draw(Game9.batch, "www.gamemaker.example", 598.0f, offsetFooter - 2.0f, 0.0f, Align.center, false);
				GameAssets.font.draw(Game9.batch, "www.gamemaker.example", 602.0f, offsetFooter + 2.0f, 0.0f, Align.center, false);
				GameAssets.font.draw(Game9.batch, "www.gamemaker.example", 598.0f, offsetFooter + 2.0f, 0.0f, Align.center, false); 
				GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				GameAssets.font.draw(Game9.batch, "www.gamemaker.example", 600.0f, offsetFooter, 0.0f, Align.center, false);
			}
			
			// About menu: a full-screen panel with title, text, three framed buttons and two lines
			// below them.
			if (mode == 8)
			{
				// Menu
				Game9.batch.setColor(0.06f, 0.11f, 0.2f, 0.98f);
				Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);
				
				GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				GameAssets.font.getData().setScale(2.65f, 2.65f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(16), 600.0f, 1840.0f, 0.0f, Align.center, false);
				GameAssets.font.getData().setScale(1.0f, 1.0f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(17), 600.0f, 1660.0f, 0.0f, Align.center, false);
				
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
				GameAssets.buttonFrame.draw(Game9.batch, shopButtonRect.x, shopButtonRect.y, shopButtonRect.width, shopButtonRect.height);
				GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
				GameAssets.buttonFrame.draw(Game9.batch, cancelButtonRect.x, cancelButtonRect.y, cancelButtonRect.width, cancelButtonRect.height);
				
				GameAssets.font.getData().setScale(1.15f, 1.15f);
				// The font's y is the top of the text, so adding half the height of "w" centres a
				// line on a button.
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, "www.gamemaker.example", 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(15), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(61), 600.0f, cancelButtonRect.y + cancelButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(18), 600.0f, cancelButtonRect.y - cancelButtonRect.height + 30.0f, 0.0f, Align.center, false);
				GameAssets.font.getData().setScale(0.8f, 0.8f);
				GameAssets.font.draw(Game9.batch, "v1.2.6 build:70", 600.0f, cancelButtonRect.y - cancelButtonRect.height * 1.8f, 0.0f, Align.center, false);
			}
			else if (mode == 9)
			{
				// Premium offer
				Game9.batch.setColor(0.06f, 0.11f, 0.2f, 0.98f);
				Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);
				GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				GameAssets.font.getData().setScale(2.65f, 2.65f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(19), 600.0f, 1840.0f, 0.0f, Align.center, false);
				GameAssets.font.getData().setScale(1.0f, 1.0f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(20), 600.0f, 1660.0f, 0.0f, Align.center, false);
				Game9.batch.setColor(0.0f, 0.4f, 0.0f, 0.65f);
				Game9.batch.draw(GameAssets.whitePixel, shopButtonRect.x + 5.0f, shopButtonRect.y + 5.0f, shopButtonRect.width - 10.0f, shopButtonRect.height - 10.0f);
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
				GameAssets.buttonFrame.draw(Game9.batch, shopButtonRect.x, shopButtonRect.y, shopButtonRect.width, shopButtonRect.height);
				GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
				
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				glyphLayout.setText(GameAssets.font, "w");
				// The price is added only when prices[0] is known; with premiumOffer 1920 the
				// button shows prices[1] instead.
				if (Game9.prices != null && Game9.prices[0] != null && Game9.prices[0].length() > 0)
				{
					if (Game9.premiumOffer.getValue() != 1920)
					{
						GameAssets.font.draw(Game9.batch, LocalizedStrings.get(21) + " (" + Game9.prices[0] + ")", 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
					}
					else
					{
						GameAssets.font.draw(Game9.batch, LocalizedStrings.get(21) + " (" + Game9.prices[1] + ")", 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
					}
				}
				else
				{
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(21), 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				}
				GameAssets.font.getData().setScale(1.15f, 1.15f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(22), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				
				// Discount ribbon
				if (Game9.premiumState.getValue() != 1920 && Game9.premiumOffer.getValue() == 1920)
				{
					// Red ribbon just above the top button, whose text shows prices[0].
					final float yOffsetP = shopButtonRect.y + shopButtonRect.height;
					final float hOffsetP = shopButtonRect.height / 2.0f + 16.0f;
					Game9.batch.setColor(1.0f, 0.0f, 0.0f, 1.0f);
					Game9.batch.draw(GameAssets.whitePixel, 0.0f, yOffsetP + 10.0f, 1200.0f, hOffsetP - 20.0f);
					GameAssets.font.getData().setScale(0.85f, 0.85f);
					glyphLayout.setText(GameAssets.font, "w");
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(46) + Game9.prices[0], 600.0f, yOffsetP + hOffsetP * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				}
			}
			else if (mode == 10)
			{
				// Cross promotion
				Game9.batch.setColor(0.06f, 0.11f, 0.2f, 0.98f);
				Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);
				
				GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				GameAssets.font.getData().setScale(1.65f, 1.65f);
				// The title depends on promo type 1 or 2.
				if (m_promo.type == 1) GameAssets.font.draw(Game9.batch, LocalizedStrings.get(23), 600.0f, 1840.0f, 0.0f, Align.center, false);
				else GameAssets.font.draw(Game9.batch, LocalizedStrings.get(24), 600.0f, 1840.0f, 0.0f, Align.center, false);
				
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				// Banner drawn at 1180 by 500 in the upper half.
				Game9.batch.draw(m_promo.bannerImage.texture, 10.0f, 1120.0f, 1180.0f, 500.0f);

				Game9.batch.setColor(0.0f, 0.4f, 0.0f, 0.65f);
				Game9.batch.draw(GameAssets.whitePixel, shopButtonRect.x + 5.0f, shopButtonRect.y + 5.0f, shopButtonRect.width - 10.0f, shopButtonRect.height - 10.0f);
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(25), 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);

				GameAssets.font.getData().setScale(1.15f, 1.15f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(22), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
				GameAssets.buttonFrame.draw(Game9.batch, shopButtonRect.x, shopButtonRect.y, shopButtonRect.width, shopButtonRect.height);
				GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
			}
			else if (mode == 11)
			{
				// Gift offer
				Game9.batch.setColor(0.06f, 0.11f, 0.2f, 0.98f);
				Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);
				GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				GameAssets.font.getData().setScale(2.65f, 2.65f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(26), 600.0f, 1540.0f, 0.0f, Align.center, false);
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				Game9.batch.setColor(0.0f, 0.4f, 0.0f, 0.65f);
				Game9.batch.draw(GameAssets.whitePixel, shopButtonRect.x + 5.0f, shopButtonRect.y + 5.0f, shopButtonRect.width - 10.0f, shopButtonRect.height - 10.0f);
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(27), 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				GameAssets.font.getData().setScale(1.15f, 1.15f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(28), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
				GameAssets.buttonFrame.draw(Game9.batch, shopButtonRect.x, shopButtonRect.y, shopButtonRect.width, shopButtonRect.height);
				GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
			}
			else if (mode == 12)
			{
				// Premium gift
				Game9.batch.setColor(0.06f, 0.11f, 0.2f, 0.98f);
				Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);
				GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				// Markup is switched on only around the text that needs it and off again, since
				// the font is shared.
				GameAssets.font.getData().markupEnabled = true;
				// The text sits higher for any Settings.mui other than 0.
				if (Settings.mui == 0)
				{
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(30), 600.0f, 1700.0f, 0.0f, Align.center, false);
				}
				else
				{
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(30), 600.0f, 1770.0f, 0.0f, Align.center, false);
				}
				GameAssets.font.getData().markupEnabled = false;
				
				Game9.batch.setColor(0.0f, 0.4f, 0.0f, 0.65f);
				Game9.batch.draw(GameAssets.whitePixel, shopButtonRect.x + 5.0f, shopButtonRect.y + 5.0f, shopButtonRect.width - 10.0f, shopButtonRect.height - 10.0f);
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(29), 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);

				GameAssets.font.getData().setScale(1.15f, 1.15f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(22), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
				GameAssets.buttonFrame.draw(Game9.batch, shopButtonRect.x, shopButtonRect.y, shopButtonRect.width, shopButtonRect.height);
				GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
			}
			else if (mode == 13)
			{
				// Sign in request
				Game9.batch.setColor(0.06f, 0.11f, 0.2f, 0.98f);
				Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);
				GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(31), 600.0f, 1700.0f, 0.0f, Align.center, false);

				Game9.batch.setColor(0.0f, 0.4f, 0.0f, 0.65f);
				Game9.batch.draw(GameAssets.whitePixel, shopButtonRect.x + 5.0f, shopButtonRect.y + 5.0f, shopButtonRect.width - 10.0f, shopButtonRect.height - 10.0f);
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(32), 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);

				GameAssets.font.getData().setScale(1.15f, 1.15f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(22), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
				GameAssets.buttonFrame.draw(Game9.batch, shopButtonRect.x, shopButtonRect.y, shopButtonRect.width, shopButtonRect.height);
				GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
			}
			else if (mode == 14)
			{
				// Mode 14 draws two labelled buttons over the game, without a panel.
				GameAssets.font.getData().setScale(1.25f, 1.25f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(59), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);

				GameAssets.font.getData().setScale(1.15f, 1.15f);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(35), 600.0f, cancelButtonRect.y + cancelButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
				
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
				GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
				GameAssets.buttonFrame.draw(Game9.batch, cancelButtonRect.x, cancelButtonRect.y, cancelButtonRect.width, cancelButtonRect.height);
			}
			else if (mode >= 15 && mode <= 16)
			{
				// Skins list
				Game9.batch.setColor(0.06f, 0.11f, 0.2f, 0.98f);
				Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);

				GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				GameAssets.font.getData().setScale(2.65f, 2.65f);
				// Title lowered by half the top inset.
				GameAssets.font.draw(Game9.batch, LocalizedStrings.get(34), 600.0f, 1880.0f - Game9.topInset * 0.5f, 0.0f, Align.center, false);
				
				Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.05f);
				for (int i = 0, len = listTouchRects.length; i < len; ++i)
				{
					final int code = 1 << i;
					// Unlocked cells are faint white, locked ones red.
					if (Settings.skinBits.andBits(code) != 0) Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.15f);
					else Game9.batch.setColor(0.96f, 0.11f, 0.2f, 0.5f);
					GameAssets.quadPatch.draw(Game9.batch, listTouchRects[i].x + 5.0f, listTouchRects[i].y + 5.0f, listTouchRects[i].width - 10.0f, listTouchRects[i].height - 10.0f);

					// The selected skin gets a frame, and the colour is set back to the faint
					// default.
					if (i == Settings.skinIndex.getValue())
					{
						Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
						GameAssets.buttonFrame.draw(Game9.batch, listTouchRects[i].x, listTouchRects[i].y, listTouchRects[i].width, listTouchRects[i].height);
						Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.05f);
					}
					
					// New-skin badge in the cell's lower-left corner.
					if ((newSkinBits & code) != 0)
					{
						Game9.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
						Game9.batch.draw(GameAssets.badgeIcon, listTouchRects[i].x + 3.0f, listTouchRects[i].y + 3.0f, 60.0f, Game9.widthScale * 60.0f);
					}
					
					GameAssets.font.getData().setScale(0.65f, 0.65f);
					// Cell number at the top-left.
					GameAssets.font.draw(Game9.batch, "" + i, listTouchRects[i].x + 20.0f, listTouchRects[i].y + listTouchRects[i].height - 20.0f, 0.0f, Align.left, false);
				}
				
				// Skin previews are rendered outside the sprite batch
				if (levelButtons != null)
				{
					// Previews render outside the sprite batch, which is ended first and begun
					// again after.
					Game9.batch.end();
					
					for (int i = 0; i < Settings.skinCount; i++)
					{
						if (levelButtons[i] != null)
						{
							levelButtons[i].render(delta);
						}
					}

					// The full viewport is set again after the previews, before the batch resumes.
					Gdx.gl.glViewport(0, 0, Game9.screenWidth, Game9.screenHeight); // Full display view
					Game9.batch.begin();
				}
				
				if (mode == 16)
				{
					// Locked skin info
					Game9.batch.setColor(0.06f, 0.11f, 0.2f, 0.85f);
					// Locked skin info: a dimming layer, a red band from y 660 to 1660 and a lock
					// image over the list.
					Game9.batch.draw(GameAssets.whitePixel, -10.0f, -20.0f, 1220.0f, 1960.0f);
					
					Game9.batch.setColor(0.96f, 0.11f, 0.2f, 0.9f);
					Game9.batch.draw(GameAssets.whitePixel, -2.0f, 660.0f, 1204.0f, 1000.0f);
					
					Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.55f);
					Game9.batch.draw(GameAssets.lockedRegion, 500.0f, 1450.0f, 200.0f, 180.0f);
					
					GameAssets.font.getData().setScale(1.45f, 1.45f);
					GameAssets.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					if (Settings.skinSlots != null && Settings.skinSlots[lockedSkinIndex] != null)
					{
						int index = 37;
						long currentValue = Settings.skinSlots[lockedSkinIndex].progress.getValue();
						long targetValue = Settings.skinSlots[lockedSkinIndex].target.getValue();
						// Picks the mission text by the slot's mode: modes 0 and 1 use a second
						// text when the target is below 4, modes 2 to 5 have one each, others keep
						// 37. The target fills the text and progress shows as current/target.
						if (Settings.skinSlots[lockedSkinIndex].mode == 0)
						{
							index = targetValue < 4L ? 43 : 37;
						}
						else if (Settings.skinSlots[lockedSkinIndex].mode == 1)
						{
							index = targetValue < 4L ? 44 : 38;
						}
						else if (Settings.skinSlots[lockedSkinIndex].mode == 2)
						{
							index = 39;
						}
						else if (Settings.skinSlots[lockedSkinIndex].mode == 3)
						{
							index = 40;
						}
						else if (Settings.skinSlots[lockedSkinIndex].mode == 4)
						{
							index = 41;
						}
						else if (Settings.skinSlots[lockedSkinIndex].mode == 5)
						{
							index = 42;
						}
						GameAssets.font.getData().markupEnabled = true;
						GameAssets.font.draw(Game9.batch, GameUtils.format(LocalizedStrings.get(index), Long.valueOf(targetValue)).toString(), 600.0f, 1392.0f, 0.0f, Align.center, false);
						GameUtils.formatBuffer.setLength(0);
						GameAssets.font.getData().markupEnabled = false;
						GameAssets.font.getData().setScale(1.0f, 1.0f);
						GameAssets.font.draw(Game9.batch, currentValue + "/" + targetValue, 600.0f, 1176.0f, 0.0f, Align.center, false);
					}
					
					GameAssets.font.getData().setScale(1.45f, 1.45f);
					glyphLayout.setText(GameAssets.font, "w");
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(36), 600.0f, shopButtonRect.y + shopButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
					
					Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
					GameAssets.buttonFrame.draw(Game9.batch, shopButtonRect.x, shopButtonRect.y, shopButtonRect.width, shopButtonRect.height);
					
					// Buy button with price
					GameAssets.font.getData().setScale(1.25f, 1.25f);
					glyphLayout.setText(GameAssets.font, "w");
					GameAssets.font.setColor(1.0f, 1.0f, 0.6f, 1.0f);
					// Skin prices start at prices[1]: skin 0 shows prices[1], skin 3 shows
					// prices[4].
					GameAssets.font.draw(Game9.batch, GameUtils.formatter.format(LocalizedStrings.get(47), Game9.prices[lockedSkinIndex + 2 - 1]).toString(), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
					GameUtils.formatBuffer.setLength(0);

					Game9.batch.setColor(1.0f, 1.0f, 0.3f, 0.65f);
					GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
				}
				else
				{
					GameAssets.font.getData().setScale(1.15f, 1.15f);
					glyphLayout.setText(GameAssets.font, "w");
					GameAssets.font.draw(Game9.batch, LocalizedStrings.get(35), 600.0f, skinButtonRect.y + skinButtonRect.height * 0.5f + glyphLayout.height * 0.5f, 0.0f, Align.center, false);
					
					Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.65f);
					GameAssets.buttonFrame.draw(Game9.batch, skinButtonRect.x, skinButtonRect.y, skinButtonRect.width, skinButtonRect.height);
				}
			}
			
			// Touch flash and tutorial hand
			if (allowFlash || showTutorialHand)
			{
				// Grows while showFlash is set and shrinks after, by buttonFlashDelay per second,
				// within 0 to 150.
				if (showFlash && buttonFlashSize < 150.0f)
				{
					buttonFlashSize += delta * buttonFlashDelay;
					if (buttonFlashSize > 150.0f) buttonFlashSize = 150.0f;
				}
				else if (!showFlash && buttonFlashSize > 0.0f)
				{
					buttonFlashSize -= delta * buttonFlashDelay;
					if (buttonFlashSize < 0.0f) buttonFlashSize = 0.0f;
				}
				// Flash and hand appear only when the right-hand texture exists.
				if (buttonFlashSize > 0.0f && GameAssets.handRightTexture != null)
				{
					final float offsetCenterW = buttonFlashSize * 0.5f;
					Game9.batch.setColor(0.0f, 0.0f, 0.0f, 0.25f);
					Game9.batch.draw(GameAssets.particle05, shareButtonOffsetX - offsetCenterW - 5.0f, shareButtonOffsetY - offsetCenterW - 5.0f, buttonFlashSize + 10.0f, (buttonFlashSize + 10.0f) * Game9.widthScale);
					Game9.batch.setColor(1.0f, 1.0f, 1.0f, 0.45f);
					Game9.batch.draw(GameAssets.particle05, shareButtonOffsetX - offsetCenterW, shareButtonOffsetY - offsetCenterW, buttonFlashSize, buttonFlashSize * Game9.widthScale);
					// Hand image
					final float koef = (float) GameAssets.handRightTexture.getHeight() / GameAssets.handRightTexture.getWidth();
					// The hand shrinks from 650 wide at flash size 0 to 500 at 150, as if
					// pressing, while its alpha rises to 0.95.
					final float gOffsetW = 150.0f - buttonFlashSize + 500.0f;
					final float gOffsetH = koef * gOffsetW;
					Game9.batch.setColor(1.0f, 0.9f, 0.9f, buttonFlashSize * 0.95f / 150.0f);
					// The left hand is used in the lower-left and upper-right quarters of the
					// canvas (split at x 600 and y 1584), the right hand elsewhere; the hint point
					// 840, 740 gets the right hand.
					if (shareButtonOffsetX < 600.0f && shareButtonOffsetY < 1584.0f || shareButtonOffsetX > 600.0f && shareButtonOffsetY > 1584.0f)
					{
						if (GameAssets.handLeftTexture != null) Game9.batch.draw(GameAssets.handLeftTexture, shareButtonOffsetX - gOffsetW + 20.0f, shareButtonOffsetY - gOffsetH + 56.0f, gOffsetW, gOffsetH * Game9.widthScale);
					}
					else
					{
						// The right hand hangs below the point, raised by 2.5% of its drawn
						// height.
						final float handShift = Game9.widthScale * gOffsetH * 0.025f;
						Game9.batch.draw(GameAssets.handRightTexture, shareButtonOffsetX - 18.0f, shareButtonOffsetY - Game9.widthScale * gOffsetH + handShift, gOffsetW, gOffsetH * Game9.widthScale);
					}
				}
			}
			
			// The sprite batch ends before the point sprites start.
			Game9.batch.end();

			// Particles are drawn only while the shader is compiled and the player's dust emitter
			// runs; every group skips particles whose life is not above zero.
			if (GameAssets.pointSpriteShader.isCompiled() && player.dustEmitter != null && !player.dustEmitter.stopped)
			{
				// Point sprite particles
				particleRenderer.begin(Game9.perspectiveCamera);
				particleRenderer.setTexture(GameAssets.particle03, GameAssets.pointSpriteShader);
				for (int i = 0; i < player.dustEmitter.capacity; i++)
				{
					if (player.dustEmitter.particles[i].life > 0.0f) 
					{
						tmpVec3.x = player.dustEmitter.particles[i].position.x;
						tmpVec3.y = player.dustEmitter.particles[i].position.y;
						tmpVec3.z = player.dustEmitter.particles[i].position.z;
						particleRenderer.addPoint(tmpVec3, player.dustEmitter.particles[i].color, 0f, 0f, player.dustEmitter.particles[i].scale,
								player.dustEmitter.particles[i].scale, player.dustEmitter.particles[i].rotation);
					}
				}
				if (player.sparkEmitter != null)
				{
					for (int i = 0; i < player.sparkEmitter.capacity; i++)
					{
						if (player.sparkEmitter.particles[i].life > 0.0f) 
						{
							tmpVec3.x = player.sparkEmitter.particles[i].position.x;
							tmpVec3.y = player.sparkEmitter.particles[i].position.y;
							tmpVec3.z = player.sparkEmitter.particles[i].position.z;
							particleRenderer.addPoint(tmpVec3, player.sparkEmitter.particles[i].color, 0f, 0f, player.sparkEmitter.particles[i].scale,
									player.sparkEmitter.particles[i].scale, player.sparkEmitter.particles[i].rotation);
						}
					}
				}
				// Trail particles use the per-level background texture and are skipped when none
				// was chosen.
				if (background != null)
				{
					// Falling particles
					particleRenderer.setTexture(background, GameAssets.pointSpriteShader);
					for (int i = 0; i < particleEffect.capacity; i++)
					{
						if (particleEffect.particles[i].life > 0.0f) 
						{
							tmpVec3.x = particleEffect.particles[i].position.x;
							tmpVec3.y = particleEffect.particles[i].position.y;
							tmpVec3.z = particleEffect.particles[i].position.z;
							particleRenderer.addPoint(tmpVec3,
									particleEffect.particles[i].color, 0f, 0f, particleEffect.particles[i].scale,
									particleEffect.particles[i].scale, particleEffect.particles[i].rotation);
						}
					}
				}
				// Level complete confetti
				if (mode == 7 && !particleEffectComplete.stopped && particleEffectComplete.capacity > 0)
				{
					// Confetti is drawn only on the complete screen, while the burst runs.
					particleRenderer.setTexture(GameAssets.particle10, GameAssets.pointSpriteShader);
					for (int i = 0; i < particleEffectComplete.capacity; i++)
					{
						if (particleEffectComplete.particles[i].life > 0.0f) 
						{
							tmpVec3.x = particleEffectComplete.particles[i].position.x;
							tmpVec3.y = particleEffectComplete.particles[i].position.y;
							tmpVec3.z = particleEffectComplete.particles[i].position.z;
							particleRenderer.addPoint(tmpVec3,
									particleEffectComplete.particles[i].color, 0f, 0f, particleEffectComplete.particles[i].scale,
									particleEffectComplete.particles[i].scale, particleEffectComplete.particles[i].rotation);
						}
					}
				}
				// Objects from index 4 on are cast to Disk; each with a running glow emitter adds
				// its particles.
				for (int i = 4; i < World.objects.size(); i++)
				{
					Disk cell = (Disk) World.objects.get(i);
					if (cell.glow != null && !cell.glow.stopped)
					{
						particleRenderer.begin(Game9.perspectiveCamera);
						particleRenderer.setTexture(GameAssets.particle03, GameAssets.pointSpriteShader);
						for (int j = 0; j < cell.glow.capacity; j++)
						{
							if (cell.glow.particles[j].life > 0.0f) 
							{
								tmpVec3.x = cell.glow.particles[j].position.x;
								tmpVec3.y = cell.glow.particles[j].position.y;
								tmpVec3.z = cell.glow.particles[j].position.z;
								particleRenderer.addPoint(tmpVec3, cell.glow.particles[j].color, 0f, 0f, cell.glow.particles[j].scale,
										cell.glow.particles[j].scale, cell.glow.particles[j].rotation);
							}
						}
					}
				}
				// One end call closes the batch for all groups.
				particleRenderer.end();
			}
		}
		
	}
	
	/**
	 * Drops any touch in progress and removes the listener, so a touch cut short by the pause does
	 * not stay held.
	 */
	@Override
	public void pause() {
		
		currentTouchDown = false;
		buttonPressed = false;
		synchronized (Game9.inputLock) {
			if (userInput != null)
			{
				Game9.inputMultiplexer.removeProcessor(userInput);
			}
		}
		
	}

	/**
	 * Removes before adding, so the listener is registered once even if pause never removed it.
	 */
	@Override
	public void resume() {
		
		currentTouchDown = false;
		buttonPressed = false;
		synchronized (Game9.inputLock) {
			if (userInput != null)
			{
				Game9.inputMultiplexer.removeProcessor(userInput);
				Game9.inputMultiplexer.addProcessor(userInput);
			}
		}
		
	}

	/**
	 * Frees the shape renderer and skin previews and unregisters input. background is static, so
	 * clearing it affects every instance.
	 */
	@Override
	public void dispose() {
		
		background = null;
		
		if (m_shapeRenderer != null)
		{	
			m_shapeRenderer.dispose();
			m_shapeRenderer = null;
		}
		
		if (levelButtons != null)
		{
			for (int i = 0; i < Settings.skinCount; i++)
			{
				if (levelButtons[i] != null)
				{
					levelButtons[i].dispose();
					levelButtons[i] = null;
				}
			}
			// With the static array null, refreshButtons and finishLoading skip the previews.
			levelButtons = null;
		}
		
		synchronized (Game9.inputLock) {
			if (userInput != null)
			{
				Game9.inputMultiplexer.removeProcessor(userInput);
				userInput = null;
			}
		}
		
	}

	/**
	 * Revive after the second-chance ad: restarts the player and play, and raises levelFlags from
	 * 47 to 48 so checkIsCompleteSecondChance fails for the rest of the level.
	 */
	@Override
	public void onSecondChance() {
		
		player.restart();
		Game9.trackEvent("second chance");
		mode = 1;
		levelFlags.increment();
		isNewRecord = false;
		
	}

	// Premium bought: hide the premium button
	@Override
	public void onPremiumPurchased() {
		
		// Acts only when premiumState is 1920: it moves the buttons and closes the premium dialog
		// through nextMode.
		if (Game9.premiumState.getValue() == 1920)
		{
			if (!Game9.useAltLayout())
			{
				// This runs only while the gift slot is still on screen, so repeated calls change
				// nothing. The more-games button takes the slot that is freed.
				if (giftButtonRect.x < 1200.0f)
				{
					if (moreGamesButtonRect != null) moreGamesButtonRect.set(giftButtonRect);
					giftButtonRect.x = 1300.0f;
					noAdsButtonRect.x = 1300.0f;
				}
			}
			else if (noAdsButtonRect.x < 1200.0f)
			{
				if (moreGamesButtonRect != null) moreGamesButtonRect.set(noAdsButtonRect);
				noAdsButtonRect.x = 1300.0f;
			}

			// Returns to the mode saved when the premium dialog was opened.
			nextMode = returnMode;
		}
		
	}

	/**
	 * Empty: hiding the screen changes no state.
	 */
	@Override
	public void hide() {
		
	}
	
}
