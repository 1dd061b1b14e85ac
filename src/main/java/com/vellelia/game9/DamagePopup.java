package com.vellelia.game9;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/**
 * A "+points" pop-up that moves towards World.offsetX/offsetY while fading out.
 */
public class DamagePopup {
  /**
   * One layout is shared by all pop-ups and overwritten on every draw, so it only holds the text
   * being drawn.
   */
  private static final GlyphLayout layout = new GlyphLayout();



  MaskedValues.MaskedInt points = new MaskedValues.MaskedInt(); // number to display
  float x, y;      // position on screen
  float scale;     // text scale
  float alpha;     // alpha (1=opaque, 0=transparent)
  float life;      // remaining life time in seconds
  float velocityX; // initial velocity
  float velocityY;
  float fadeRate;  // alpha lost per second

  /**
   *  A Main Constructor
   * @param points - the point-value to create a Pop-up for
   * @param x - the position X axis to spawn the Pop-up
   * @param y - the position Y axis to spawn the Pop-up
   * @param scale - a custom scale factor for the Pop-up graphic to show.
   */
  DamagePopup(final int points, final float x, final float y, final float scale) {
    this.x = x;
    this.y = y;
    this.scale = scale;
    this.points.setValue(points);
    this.alpha = 1f;
    this.life = 1.5f;
    // The speed is chosen so the pop-up arrives at World.offsetX/Y just as life runs out. For
    // example, x=100, offsetX=400, life=1.5 gives 200 per second.
    this.velocityX = (World.offsetX - x) / life;
    this.velocityY = (World.offsetY - y) / life;
    // 1/1.5, about 0.67 per second, so alpha reaches 0 when life does.
    fadeRate = this.alpha / this.life;
  }

  /**
   * A method to update the position and life time each frame. A moving score pop-up
   * @param seconds - of current frame time
   * @return - false when the life-time is up.
   */
  boolean update(final float seconds) {
    x += velocityX*seconds;
    y += velocityY*seconds;
    alpha -= fadeRate*seconds;
    if (alpha<0) alpha =0;
    life -= seconds;
    // At exactly zero life this still returns true for one more frame.
    if (life<0) return false;
    return true;
  }

  /**
   * A method to draw a point pop-up in screen-space
   */
  void draw() {
    // This changes the font's shared scale and colour without restoring them.
    GameAssets.font.getData().setScale(scale, scale);
    String msg = "+" + points.getValue();
    layout.setText(GameAssets.font, msg);
    GameAssets.font.setColor(0f, 0f, 0f, alpha);
    // A black copy is drawn offset by +2 x and -2 y as a shadow, then the coloured text is drawn
    // centred on x, y.
    GameAssets.font.draw(Game9.batch, msg, (x + 2) - (layout.width * 0.5f), (y + (layout.height * 0.5f)) - 2);
    GameAssets.font.setColor(World.playerColor.r, World.playerColor.g, World.playerColor.b, alpha);
    GameAssets.font.draw(Game9.batch, msg, x - (layout.width * 0.5f), y + (layout.height * 0.5f));
  }
}
