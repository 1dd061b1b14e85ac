/*
 * Draws a texture region revealed as a pie slice that grows with progress from 0 to 1, starting at
 * startAngle and sweeping either way. The slice is built in a unit square around its centre by
 * walking BOX_OUTLINE two edges at a time until the wipe line crosses an edge, and each pair of
 * edges becomes one four-vertex quad for SpriteBatch. Setters and size changes in draw only mark
 * the geometry dirty, and rebuildVertices recomputes it on the next draw. A progress of 0 draws
 * nothing.
 */
package com.vellelia.game9;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public class RadialWipeSprite {

    /**
     * Perimeter of the unit square, clockwise from top middle; the last point repeats the first,
     * giving eight edges taken two at a time.
     */
    public static final Vector2[] BOX_OUTLINE = {
        new Vector2(0.5f, 1), 
        new Vector2(1, 1), 
        new Vector2(1, 0.5f), 
        new Vector2(1, 0), 
        new Vector2(0.5f, 0), 
        new Vector2(0, 0), 
        new Vector2(0, 0.5f), 
        new Vector2(0, 1), 
        new Vector2(0.5f, 1), 
    };

    private Vector2 origin;
    private Vector2 tip;
    private float angle;
    private boolean dirty = true;
    /**
     * Number of floats written to vertices, passed to the batch as the draw length.
     */
    private int vertexIndex = 0;
    private TextureRegion region;

    private float x, y;
    private float width;
    private float height;
    private float u1, v1;
    private float u2, v2;
    private float uSpan, vSpan;
    private float progress;
    private float[] vertices;
    private boolean clockwise;
    private float startAngle;
    private float packedColor;

    public RadialWipeSprite (TextureRegion region, float x, float y, float width, float height, boolean clockwise) {
        this.region = region;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.u1 = region.getU();
        this.v1 = region.getV();
        this.u2 = region.getU2();
        this.v2 = region.getV2();
        this.uSpan = u2 - u1;
        this.vSpan = v2 - v1;
        this.progress = 0f;
        // Four quads of four vertices, each vertex x, y, colour, u, v.
        this.vertices = new float[4 * 5 * 4];
        this.clockwise = clockwise;
        // 90 degrees puts the start of the sweep straight up from the centre.
        this.startAngle = 90;
        this.packedColor = Color.WHITE.toFloatBits();
        this.dirty = true;
    }

    /**
     * Each setter marks the geometry dirty only when the value really changes.
     */
    public void setProgress (float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            this.dirty = true;
        }
    }

    public void setStartAngle (float startAngle) {
        if (this.startAngle != startAngle) {
            this.startAngle = startAngle;
            this.dirty = true;
        }
    }

    public void setClockwise (boolean clockwise) {
        if (this.clockwise != clockwise) {
            this.clockwise = clockwise;
            this.dirty = true;
        }
    }

    public void setColor (Color tint) {
        float color = tint.toFloatBits();
        if (this.packedColor != color) {
            this.packedColor = color;
            this.dirty = true;
        }
    }

    /**
     * Sets the sprite color using the given color components (0-1 range)
     * @param r The red component.
     * @param g The green component.
     * @param b The blue component.
     * @param a The alpha component.
     */
    public void setColor (float r, float g, float b, float a) {
        float color = Color.toFloatBits(r, g, b, a);
        if (this.packedColor != color) {
            this.packedColor = color;
            this.dirty = true;
        }
    }

    /**
     * With clockwise true, startAngle 90 and progress 0.25 the angle is 90 - 90 = 0, so the wipe
     * line points right.
     */
    private void rebuildVertices () {
        if (dirty) {
            vertexIndex = 0;
            // A whole turn stops just short of the start, where the wipe line would sweep nothing.
            if (clockwise)
                angle = startAngle - (Math.min(progress, 0.9999f) * 360f) % 360f;
            else
                angle = ((Math.min(progress, 0.9999f) * 360f) % 360f) + startAngle;
            // The tip is one unit from the centre while the square's edge is at most about 0.71
            // away, so the line from the centre to the tip always crosses the outline.
            tip = new Vector2(MathUtils.cosDeg(angle) + 0.5f, MathUtils.sinDeg(angle) + 0.5f);
            boolean intersects = false;

            // walk the outline two edges at a time until the wipe line is hit
            if (clockwise) {
                int i = 0;
                while (!intersects && i < BOX_OUTLINE.length) {
                    // Arguments are evaluated left to right, so this passes points i, i+1 and i+2
                    // and leaves i two further on, and the next call starts at the shared corner.
                    intersects = intersectEdge(BOX_OUTLINE[i++], BOX_OUTLINE[i++], BOX_OUTLINE[i], tip);
                }
            } else {
                int i = BOX_OUTLINE.length - 1;
                // The counterclockwise walk reads the outline backwards from its repeated last
                // point.
                while (!intersects && i > 0) {
                    intersects = intersectEdge(BOX_OUTLINE[i--], BOX_OUTLINE[i--], BOX_OUTLINE[i], tip);
                }
            }

            dirty = false;
        }
    }

    /**
     * Writes one quad fanned from the centre, drawn by the batch as triangles O-cp1-cp2 and
     * cp2-s-O. If the line crosses the first edge, the crossing point is written twice so the
     * second triangle collapses; if it crosses the second edge, that edge is cut there; otherwise
     * both edges are filled whole and false keeps the walk going.
     */
    private boolean intersectEdge(Vector2 cp1, Vector2 cp2, Vector2 s, Vector2 e) {
        Vector2 intersection = new Vector2();
        this.origin = new Vector2(0.5f, 0.5f);

        addVertex(this.origin, packedColor);

        addVertex(cp1, packedColor);
        if (Intersector.intersectSegments(this.origin, e, cp1, cp2, intersection)) {
            addVertex(intersection, packedColor);
            addVertex(intersection, packedColor);
        } else if (Intersector.intersectSegments(this.origin, e, cp2, s, intersection)) {
            addVertex(cp2, packedColor);
            addVertex(intersection, packedColor);
        } else {
            addVertex(cp2, packedColor);
            addVertex(s, packedColor);
            return false;
        }
        return true;
    }

    /**
     * With x 10 and width 100, the unit centre 0.5 lands at screen x 60.
     */
    private void addVertex (Vector2 v, float color) {
        // The same unit coordinates map to both the screen rectangle and the texture region; the
        // region's v runs top to bottom, so the screen's bottom takes v2.
        putVertex(x + (v.x * width), y + (v.y * height), color, u1 + (uSpan * v.x), v2 - (vSpan * v.y));
    }

    /**
     * Vertex layout is x, y, packed colour, u, v, five floats as SpriteBatch expects.
     */
    private void putVertex (float x, float y, float color, float u, float v) {
        vertices[vertexIndex++] = x;
        vertices[vertexIndex++] = y;
        vertices[vertexIndex++] = color;
        vertices[vertexIndex++] = u;
        vertices[vertexIndex++] = v;
    }

    public void draw (SpriteBatch batch, float x, float y, float width, float height) {
        if (progress != 0) {
            // A new rectangle changes every vertex position, so the geometry is rebuilt.
            if (this.x != x || this.y != y || this.width != width || this.height != height) {
                this.x = x;
                this.y = y;
                this.width = width;
                this.height = height;
                this.dirty = true;
            }

            rebuildVertices();
            batch.draw(this.region.getTexture(), this.vertices, 0, vertexIndex);
        }
    }
}
