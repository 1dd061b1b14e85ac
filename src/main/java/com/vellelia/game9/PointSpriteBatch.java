/*
 * Batches point sprites by texture and shader pair, each group keeping an interleaved float array
 * of nine floats per point. setTexture picks or creates the current group, addPoint appends to it,
 * and begin stores the camera's combined matrix. end then draws each non-empty group as GL_POINTS
 * through one shared mesh, growing the mesh when a group has more points than it holds, and resets
 * the group counts while keeping the groups for later frames. setTexture must come before addPoint
 * and begin before end.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public final class PointSpriteBatch implements Disposable {

    /**
     * Screen x distance between the projections of two points one unit apart, taken once from the
     * camera at construction.
     */
    private final float pixelSize;

    private Mesh mesh;

    /**
     * Vertex count the mesh holds, one vertex per point.
     */
    private int meshCapacity;

    /** the view matrix **/
    private final Matrix4 viewMatrix = new Matrix4();

    /** the combined matrix **/
    private final Matrix4 combinedMatrix = new Matrix4();

    /** Constructs a new PointSpriteBatch. */
    public PointSpriteBatch(Camera camera) {
        this.createMesh(1024);
        Vector3 origin = new Vector3(0.5f, 0.5f, 1f);
        camera.project(origin);
        Vector3 edge = new Vector3(-0.5f, -0.5f, 1f);
        camera.project(edge);
        this.pixelSize = edge.x - origin.x;
    }

    /**
     * Four position floats plus four texture floats plus one packed colour float make the nine
     * floats per point that a group writes; the position's fourth float carries the angle and the
     * texture floats carry uOffset, vOffset, uScale and vScale.
     */
    private void createMesh(int meshCapacity) {
        Array<VertexAttribute> attribs = new Array<VertexAttribute>();
        attribs.add(new VertexAttribute(VertexAttributes.Usage.Position, 4, ShaderProgram.POSITION_ATTRIBUTE));
        attribs.add(new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 4, ShaderProgram.TEXCOORD_ATTRIBUTE));
        attribs.add(new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4 , ShaderProgram.COLOR_ATTRIBUTE));

        VertexAttribute[] array = new VertexAttribute[attribs.size];
        for (int i = 0; i < attribs.size; i++) {
            array[i] = attribs.get(i);
        }

        this.meshCapacity = meshCapacity;
        // Replacing the mesh disposes the old one first.
        if (mesh != null) { mesh.dispose(); }
        mesh = new Mesh(false, meshCapacity, 0, array);
    }

    private final class PointSpriteGroup {

        public Texture texture;
        public ShaderProgram shader;

        /**
         * Float cursor into data, always pointCount * 9.
         */
        private int writeIndex;
        public int pointCount;
        private int pointLimit;
        public float[] data;

        private PointSpriteGroup(Texture texture, ShaderProgram shader) {
            this(1024, texture, shader);
        }

        private PointSpriteGroup(int pointLimit, Texture texture, ShaderProgram shader) {
            this.texture = texture;
            this.shader = shader;
            writeIndex = 0;
            pointCount = 0;
            // Kept one below the real capacity, so 1024 slots grow once pointCount reaches 1023:
            // the limit becomes 1150 and data becomes (1150 + 1) * 9 floats.
            this.pointLimit = pointLimit-1;
            data = new float[pointLimit*9];
        }

        public void addPoint(Vector3 position, Color color, float uOffset, float vOffset, float uScale, float vScale, float angle) {
            if (pointCount >= pointLimit) {
                pointLimit += 127;
                data = (float[]) resizeArray2(data, (pointLimit+1)*9);
                Game9.log("PointSpriteBatch.addPoint -> resizeArray(m_PointData... to " + pointLimit + " point");
            }
            this.data[writeIndex++] = position.x;
            this.data[writeIndex++] = position.y;
            this.data[writeIndex++] = position.z;
            // Degrees in, radians stored.
            this.data[writeIndex++] = angle * MathUtils.degRad;
            this.data[writeIndex++] = uOffset;
            this.data[writeIndex++] = vOffset;
            this.data[writeIndex++] = uScale;
            this.data[writeIndex++] = vScale;
            this.data[writeIndex++] = Color.toFloatBits(color.r, color.g, color.b, color.a);
            this.pointCount++;
        }

        private Object resizeArray2(Object array, int sizeNew) {
            int sizeOld = java.lang.reflect.Array.getLength(array);
            Object arrayNew = java.lang. reflect.Array.newInstance(array.getClass().getComponentType(), sizeNew);
            int size = Math.min(sizeOld, sizeNew);
            if (size > 0) System.arraycopy(array, 0, arrayNew, 0, size);
            return arrayNew;
        }
    }

    /**
     * Group that addPoint writes to; null until setTexture is first called.
     */
    PointSpriteGroup currentGroup = null;
    Array<PointSpriteGroup> groups = new Array<PointSpriteGroup>();

    /**
     * Every group with this texture is compared. A shader none of them has inserts a new group in
     * front of the last of them, which keeps groups sharing a texture adjacent. Groups persist
     * across flushes.
     */
    public void setTexture(Texture texture, ShaderProgram shader) {
        PointSpriteGroup group = null;
        for (int i=0;i<groups.size;i++) {
            group = groups.get(i);
            // Textures and shaders match by reference.
            if (group.texture == texture) {
                if (group.shader == shader) {
                    i = groups.size+1; // found, leave the loop
                } else if (i + 1 == groups.size || groups.get(i + 1).texture != texture) {
                    group = new PointSpriteGroup(texture, shader);
                    groups.insert(i, group);
                    i = groups.size+1;
                }
            } else {
                group = null;
            }
        }
        // No group uses this texture, so a new group goes at the end.
        if (group == null) {
            group = new PointSpriteGroup(texture, shader);
            groups.add(group);
        }
        currentGroup = group;
    }

    /** Submits a new point to the batch. setTexture should have previously been called for the associated texture and shader. */
    public void addPoint (Vector3 position, Color color, float uOffset, float vOffset, float uScale, float vScale, float angle) {
        if (currentGroup == null) throw new IllegalStateException("PointSpriteBatch.setTexture must be called before addPoint.");
        currentGroup.addPoint(position, color, uOffset, vOffset, uScale, vScale, angle);
    }

    /** Sets the camera view matrix to be used by this batch.
     * @param camera the {@link Camera} to set */
    public void begin(Camera camera) {
        combinedMatrix.set(camera.combined);
        viewMatrix.set(camera.view);
    }

    /**
     * Groups are drawn in list order, so groups sharing a texture are drawn one after another.
     */
    public void end() {
        if (groups.size == 0) return;

        Gdx.gl.glEnable(GL30.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL30.GL_LESS);
        // Depth is tested but not written, so sprites are hidden behind scene geometry without
        // hiding one another.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL30.GL_BLEND);
        Gdx.gl.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl20.glEnable(0x8861); // GL_POINT_SPRITE
        // Lets the vertex shader set each point's size.
        Gdx.gl.glEnable(GL30.GL_VERTEX_PROGRAM_POINT_SIZE);

        PointSpriteGroup group;
        for (int i=0;i<groups.size;i++) {
            group = groups.get(i);
            if (group.pointCount <= 0) { continue; }

            group.shader.begin();
            group.texture.bind();

            // Each shader must declare u_mpMatrix and u_sampler0; the texture is read from unit 0.
            group.shader.setUniformMatrix("u_mpMatrix", combinedMatrix);
            group.shader.setUniformi("u_sampler0", 0);

            // The mesh is rebuilt with 128 spare vertices whenever a group outgrows it.
            if (group.pointCount > meshCapacity) {
                createMesh(group.pointCount+128);
                Game9.log("PointSpriteBatch end -> resizeMesh to " + meshCapacity + " vertext");
            }

            // writeIndex floats is exactly pointCount vertices of nine floats.
            mesh.setVertices(group.data, 0, group.writeIndex);
            mesh.render(group.shader, GL30.GL_POINTS);

            group.shader.end();

            // Counts are reset but the data array keeps its grown size for the next frame.
            group.writeIndex = 0;
            group.pointCount = 0;
        }

        // Afterwards depth test and blending are left off and depth writes on.
        Gdx.gl.glDisable(GL30.GL_VERTEX_PROGRAM_POINT_SIZE);
        Gdx.gl20.glDisable(0x8861); // GL_POINT_SPRITE
        Gdx.gl.glDisable(GL30.GL_BLEND);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL30.GL_DEPTH_TEST);
    }

    @Override
    public void dispose() {
        // Only the mesh is released; textures and shaders belong to the callers.
        mesh.dispose();
    }
}
