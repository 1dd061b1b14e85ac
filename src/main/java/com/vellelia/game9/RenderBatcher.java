package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * The RenderBatcher class
 * This class takes ModelEntity's and sorts their ShadedMesh components into TextureBucket and MeshBucket structures
 *  under three outer buckets; opaque, blended and overlay. Each bucket is rendered via its associated render method.
 */
public class RenderBatcher implements Disposable {
  /**
   * Outer bucket index is the render layer passed to renderLayer: 0 opaque, 1 blended, 2 overlay.
   */
  private Array<Array<TextureBucket>> buckets = new Array<Array<TextureBucket>>(3); // 0=Opaque, 1=Blended, 2=Overlay
  private int nextNodeIndex = 0;
  /**
   * Nodes are pooled and reused every frame; nextNodeIndex is the first node not yet handed out
   * since the last reset.
   */
  private RenderNode[] nodePool = null;
  private DecalBatch decalBatch = null;

  /**
   * A Main Constructor
   */
  RenderBatcher() {
    buckets.add(new Array<TextureBucket>());  // Opaque
    buckets.add(new Array<TextureBucket>());  // Blended
    buckets.add(new Array<TextureBucket>());  // Overlay

    // The pool starts with one node and grows by 50 whenever it runs out.
    nodePool = new RenderNode[1];
    for (int i=0; i < nodePool.length; i++) nodePool[i] = new RenderNode();
    decalBatch = null;
    decalBatch = new DecalBatch(new CameraGroupStrategy(Game9.perspectiveCamera));
  }

  /**
   * A utility method for growing arrays.
   * @param array - is the current array to be grown in size
   * @param newSize - is the size of the grown array
   * @return - is a grown array instance
   */
  private static Object growArray(final Object array, final int newSize) {
    // Reflection lets this grow an array of any component type. It copies min(old, new) elements,
    // so a smaller newSize truncates.
    int arrLen = java.lang.reflect.Array.getLength(array);
    final Object grown = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), newSize);
    int copyLen = Math.min(arrLen,newSize);
    if (copyLen>0) System.arraycopy(array, 0, grown, 0, copyLen);
    return grown;
  }

  /**
   * A method to submit the visible parts of a ModelEntity for rendering
   * @param modelInstance - is a ModelEntity whose parts are to be rendered
   */
  public void submitFrame(final ModelEntity modelInstance) {
    for (int i = 0; i < modelInstance.parts.length; i++) {
      if (modelInstance.parts[i] == null || modelInstance.parts[i].visible == false) continue;
      submit(modelInstance.parts[i]);
    }
  }

  /**
   * A method to submit various ShadedMeshes for rendering.
   * @param request - is a ShadedMesh instance to be rendered
   *  if request is solid then it is rendered in the opaque queue
   *  if request is translucent then it is rendered in the blended queue
   */
  public void submit(final ShadedMesh request) {
    // The blended flag alone picks the layer: false goes to opaque, true to blended.
    if (request.blended == false) {
      submitOpaque(request);
    } else submitBlended(request);
  }

  /**
   * A method to submit blended ShadedMeshes for rendering
   * @param request - is a ShadedMesh instance to be rendered
   */
  private void submitBlended(final ShadedMesh request) {
    boolean rendered = false;
    for (int i=0; i < buckets.get(1).size; i++) {
      TextureBucket texBucket = buckets.get(1).get(i);
      // Textures match by reference, so requests with a null texture share one null-texture
      // bucket.
      if (texBucket.texture == request.texture) {
        // submit in blended
        texBucket.addMesh(request);
        rendered = true;
        // Pushes i past size to stop the loop after the first match.
        i = buckets.get(1).size + 1;
      }
    }
    // not matched - add new bucket
    if (rendered == false) {
      TextureBucket texBucket = new TextureBucket(request);
      texBucket.addMesh(request);
      buckets.get(1).add(texBucket);
    }
  }

  /**
   * A method to submit opaque ShadedMeshes for rendering
   * These will be sorted by texture for batching
   * @param request - is a ShadedMesh instance to be rendered
   */
  public void submitOpaque(final ShadedMesh request) {
    boolean rendered = false;
    for (int i=0; i < buckets.get(0).size; i++) {
      TextureBucket texBucket = buckets.get(0).get(i);
      if (texBucket.texture == request.texture) {
        // submit in opaque
        texBucket.addMesh(request);
        rendered = true;
        i = buckets.get(0).size + 1;
      }
    }
    // not matched - add new bucket
    if (rendered == false) {
      TextureBucket texBucket = new TextureBucket(request);
      texBucket.addMesh(request);
      buckets.get(0).add(texBucket);
    }
  }

  /**
   * A method to render solid ShadedMeshes
   * Renders shadow buffer pass
   */
  public void renderShadowDepth() {
    GameAssets.shadowBuffer.begin();
    // The shadow target is cleared to white before the depth pass.
    Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0));
    Gdx.gl.glEnable(GL20.GL_CULL_FACE);
    // Backface culling for the depth map pass
    Gdx.gl.glCullFace(GL20.GL_BACK);
    GameAssets.shadowShader.begin();
    GameAssets.shadowShader.setUniformMatrix("u_vpMatrix", GameAssets.shadowCamera.combined);
    for (int i=0; i < buckets.get(0).size; i++) {
      TextureBucket texBucket = buckets.get(0).get(i);
      for (int j=0; j < texBucket.meshBuckets.size; j++) {
        MeshBucket meshBucket = texBucket.meshBuckets.get(j);
        // The mesh is bound once per MeshBucket and shared by every node in it. Only nodes whose
        // info says castsShadow draw depth.
        meshBucket.mesh.bind(GameAssets.shadowShader);
        RenderNode curNode = meshBucket.head;
        while (curNode != null) {
          if (curNode.request != null && curNode.request.info != null && curNode.request.info.castsShadow) curNode.request.renderDepth();
          curNode = curNode.next;
        }
        meshBucket.mesh.unbind(GameAssets.shadowShader);
      }
    }
    GameAssets.shadowShader.end();
    GameAssets.shadowBuffer.end();
  }

  /**
   * A utility method for rendering solid, blended and overlay.
   * @param camera - is the current camera instance. Requires projection and combined matrices
   * @param renderlayer - is one of solid, blended or overlay.
   */
  private void renderLayer(final Camera camera, final int renderlayer) {
    ShaderProgram curShader = null;
    Texture curTexture = null;
    for (int i=0; i < buckets.get(renderlayer).size; i++) {
      TextureBucket texBucket = buckets.get(renderlayer).get(i);
      for (int j=0; j < texBucket.meshBuckets.size; j++) {
        MeshBucket meshBucket = texBucket.meshBuckets.get(j);
        // insertSorted fills an empty head first, so a head with no request means the bucket got
        // nothing since the last reset.
        if (meshBucket.head.request == null) continue;
        // The texture is rebound only when it changes between buckets, to avoid redundant binds.
        if (curTexture != texBucket.texture) {
          curTexture = texBucket.texture;
          if (curTexture != null) curTexture.bind();
        }
        RenderNode curNode = meshBucket.head;
        Mesh curMesh = null;
        while (curNode != null) {
          if (curNode.request != null) {
            if (curShader == null) {
              curShader = curNode.request.shader;
              curShader.begin();
              if (curTexture != null) curShader.setUniformi("u_texture", 0);
            } else if (curShader != curNode.request.shader) {
              // The mesh must be unbound from the old shader before that shader ends, because the
              // bind ties mesh attributes to that shader.
              if (curMesh != null) { curMesh.unbind(curShader); curMesh = null; }
              curShader.end();
              curShader = curNode.request.shader;
              curShader.begin();
              if (curShader.getUniformLocation("u_texture") != -1 && curTexture != null) curShader.setUniformi("u_texture", 0);
            }
            // The mesh is bound lazily, once per bucket, and again after a shader switch.
            if (curMesh == null) {
              curMesh = meshBucket.mesh;
              curMesh.bind(curShader);
            }
            curNode.request.render(camera);
          }
          curNode = curNode.next;
        }
        curMesh.unbind(curShader);
      }
    }
    if (curShader != null) curShader.end();
  }

  /**
   * A method for rendering all solid meshes.
   * @param camera - is the current camera instance
   */
  public void renderSolid(final Camera camera) {
    renderLayer(camera, 0);
  }

  /**
   * A method for rendering all blended meshes.
   * @param camera - is the current camera instance
   */
  public void renderBlended(final Camera camera) {
    renderLayer(camera, 1);
  }

  /**
   * A method for rendering overlay meshes.
   * @param camera - is the current camera instance
   */
  public void renderOverlay(final Camera camera) {
    renderLayer(camera, 2);
  }

  /**
   * A method for rendering decal meshes
   * @param camera - is a current camera instance
   */
  public void flushDecals(final Camera camera) {
    // Depth testing is turned off here and is not turned back on.
    Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    decalBatch.flush();
  }

  /**
   * A method for resetting prior to re-submitting
   * Note: It does not delete GPU data, Meshes or bake order, it only resets the RenderNode order
   */
  public void reset() {
    // This must be zeroed before resetNodes, because allocNode takes nodes starting at
    // nextNodeIndex. Texture and mesh buckets persist, so only the node lists start empty.
    nextNodeIndex = 0;
    for (int i=0; i < buckets.size; i++) {
      for (int j=0; j < buckets.get(i).size; j++) buckets.get(i).get(j).resetNodes();
    }
  }

  /**
   * Disposes all TextureBucket instances or MeshBucket nodes and zeros references. Frees GPU resources!
   */
  @Override
  public void dispose() {
    for (int i=0; i < buckets.size; i++) {
      for (int j=0; j < buckets.get(i).size; j++) buckets.get(i).get(j).dispose();
      buckets.get(i).clear();
    }
    nextNodeIndex = 0;
    // After dispose the batcher cannot take submissions, since MeshBucket reads nodePool.
    nodePool = null;
    decalBatch.dispose();
    decalBatch = null;
  }

  /**
   * TextureBucket structure is to store MeshBucket instances
   * ie. A texture owns all meshes that are associated with its unique ID
   */
  private final class TextureBucket implements Disposable {
    public Texture texture = null;
    Array<MeshBucket> meshBuckets = new Array<MeshBucket>();

    /**
     * This stores only the texture. The caller must still call addMesh with the same request.
     */
    TextureBucket(final ShadedMesh request) {
      texture = request.texture;
    }

    /**
     * Adds the request to the MeshBucket of its mesh, creating a new MeshBucket if none matches.
     * @param request - is the ShadedMesh instance to submit to MeshBucket
     */
    void addMesh(final ShadedMesh request) {
      boolean rendered = false;
      for (int i=0; i < meshBuckets.size; i++) {
        MeshBucket meshBucket = meshBuckets.get(i);
        // Meshes match by reference. A new MeshBucket keeps the shader of the first request that
        // created it.
        if (meshBucket.mesh == request.mesh) {
          meshBucket.insertSorted(request);
          rendered = true;
          i = meshBuckets.size + 1;
        }
      }
      if (rendered == false) {
        MeshBucket meshBucket = new MeshBucket(request);
        meshBucket.insertSorted(request);
        meshBuckets.add(meshBucket);
      }
    }

    void resetNodes() {
      for (int i=0; i < meshBuckets.size; i++) meshBuckets.get(i).allocNode();
    }

    @Override
    public void dispose() {
      for (int i = 0; i < meshBuckets.size; i++) meshBuckets.get(i).dispose();
    }
  }

  /**
   * MeshBucket is a structure to store linked RenderNodes. It has one head and can allocate further RenderNode's.
   */
  private final class MeshBucket implements Disposable {
    public Mesh mesh = null;
    public ShaderProgram shader = null;
    RenderNode head = null;

    MeshBucket(final ShadedMesh request) {
      mesh = request.mesh;
      shader = request.shader;
      if (nextNodeIndex >= nodePool.length) {
        // Grows the pool when every node is in use, then gives each new slot a fresh node.
        nodePool = (RenderNode[])growArray(nodePool, nodePool.length + 50);
        for (int i=nextNodeIndex; i < nodePool.length; i++) nodePool[i] = new RenderNode();
      }
      // The head starts empty; insertSorted puts the first request into it.
      head = nodePool[nextNodeIndex];
      nextNodeIndex++;
      head.next = null;
      head.request = null;
    }

    void allocNode() {
      // There is no bounds check here. Each MeshBucket took one node when it was created and the
      // pool only grows, so after a reset the pool holds at least one node per bucket.
      head = nodePool[nextNodeIndex];
      nextNodeIndex++;
      head.next = null;
      head.request = null;
    }

    /**
     * This is a sub method of addMesh which inserts the request into the node list, sorted by cameraDistanceSq
     * @param request - is the next instance of ShadedMesh
     */
    void insertSorted(final ShadedMesh request) {
      RenderNode curNode;
      RenderNode newNode;
      // This takes a node from the pool before it knows whether an empty head will absorb the
      // request.
      if (nextNodeIndex < nodePool.length) {
        curNode = head;
        newNode = nodePool[nextNodeIndex];
        nextNodeIndex++;
      } else {
        nodePool = (RenderNode[])growArray(nodePool, nodePool.length + 50);
        for (int i=nextNodeIndex; i < nodePool.length; i++) nodePool[i] = new RenderNode();
        // Retries after growing; the grown pool has at least 50 free slots, so the retry takes the
        // first branch.
        insertSorted(request);
        return;
      }
      newNode.request = request;
      RenderNode prevNode  = null;
      while (curNode != null) {
        if (curNode.request != null) {
          // Keeps ascending cameraDistanceSq with a strict compare, so equal distances go after existing
          // ones. For example, inserting 20 into 10→30 gives 10→20→30.
          if (curNode.request.cameraDistanceSq > request.cameraDistanceSq) {
            if (prevNode != null) prevNode.next = newNode;
            else head = newNode;
            newNode.next = curNode;
            curNode = null;
          } else if (curNode.next != null) {
            prevNode = curNode;
            curNode = curNode.next;
          } else {
            curNode.next = newNode;
            newNode.next = null;
            curNode = null;
          }
        } else {
          // An empty head takes the request itself instead of linking a node.
          curNode.request = request;
          curNode = null;
        }
      }
    }

    @Override
    public void dispose() {
      mesh = null;
      shader = null;
      head = null;
    }

  }

  /**
   * RenderNode is a linked list node holding a ShadedMesh request
   */
  private final class RenderNode {
    RenderNode next = null;
    ShadedMesh request = null;
  }
}
