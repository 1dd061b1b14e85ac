/*
 * Shows one 3D model preview inside its own viewport. setBounds builds the camera and renderer,
 * setModel supplies the model file and load id, and each frame calls update and then render. All
 * views share one static loading slot, guarded by a lock. Only the view holding the slot creates
 * its Player through prepare and pumps the asset manager; when loading finishes, init starts the
 * model and the slot is freed. Until then render draws a spinning ring with the shared sprite
 * batch, and afterwards it draws the renderer's solid, blended and decal passes.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;

/**
 * The state field runs 0 (nothing loaded), then 1 (Player created, assets loading), then 2 (model
 * running).
 */
public class SkinPreview {
	
	static int noState = -1;
	/**
	 * Shared by every view. It holds the loadId of the single view allowed to drive asset loading,
	 * and noState means the slot is free, so loadIds must differ and never be -1.
	 */
	static int currentState = noState;
	
	/**
	 * Static, so a single monitor guards every read and write of currentState across all views.
	 */
	private static final Object lock = new Object();
	
	private int x, y, width, height;
	private String modelPath;
	private int loadId;
	/**
	 * Camera distance on z. setBounds uses it only when first building the camera, while deselect
	 * restores it on every call.
	 */
	float cameraZ = 0.85f;
	
	private int state = 0;
	private boolean paused = false;
	
	private PerspectiveCamera camera = null;
	private Player model = null;
	private RenderBatcher renderer = null;
	
	/**
	 * Angle of the loading ring in degrees. It only ever decreases and is never wrapped.
	 */
	private float rotation = 0;
	
	/**
	 * The camera is built only on the first call. The pixel viewport is recomputed on every call
	 * from Game9.scaleX and Game9.scaleY and truncated to int.
	 */
	void setBounds(float x, float y, float w, float h) {
		if (camera == null) {			
			// The camera viewport takes the unscaled w and h, so only their ratio shapes the
			// projection, while glViewport gets scaled pixels. For example, 400 by 300 at scale 2
			// gives 800 by 600 pixels with the same 4:3 aspect.
			camera = new PerspectiveCamera();
			camera.fieldOfView = 55;
			camera.viewportWidth = w;
			camera.viewportHeight = h;
	        camera.near = 0.1f;
	        camera.far = 300f;
	        camera.position.set(0f, 0.2f, cameraZ);
	        camera.lookAt(0f, 0f, 0f);        
	        // up is set after lookAt, which can change it, and before update, so the view matrix
	        // is built with a pure y-up vector.
	        camera.up.x = 0f; camera.up.y = 1f; camera.up.z = 0f;
	        camera.update();
		}
		// Truncation toward zero: x 100.5 with scaleX 1.5 gives 150.75, stored as 150.
		this.x = (int) (x * Game9.scaleX);
		this.y = (int) (y * Game9.scaleY);
		this.width = (int) (w * Game9.scaleX);
		this.height = (int) (h * Game9.scaleY);
		
        // Created once and reused. init and update hand it to the Player, and the state 2 branch
        // of render draws through it.
        if (renderer == null)
            renderer = new RenderBatcher();
	}
	
	/**
	 * Only stores the values and loads nothing. The id must be set before the first update,
	 * because update claims the shared slot with it.
	 */
	void setModel(String filename, int index) {
		this.modelPath = filename;
		this.loadId = index;
	}
	
	/**
	 * True while the Player exists but its assets are still loading.
	 */
	boolean needsInit() {
		return state == 1;
	}
	
	/**
	 * A path of length 0 or 1 counts as no model, so the view stays in state 0.
	 */
	void prepare() {
		// The state check keeps repeated calls from replacing an existing Player.
		if (modelPath != null && modelPath.length() > 1 && state == 0) {
            model = new Player();
            model.loadProperties(modelPath);
            model.setTargetPosition(0f, 0f, 0f);
            model.setGroupId(loadId);
            model.setState(100);
            model.setYaw(0f);
            state = 1;
        }
	}
	
	/**
	 * The zero-dt update hands the renderer to the Player once, before state 2 lets render draw
	 * through it.
	 */
	void init() {
		if (state == 1 && model != null) {
	        model.updateBounds();
	        model.setYaw(0f);
	        model.update(0.0f, renderer);
	        state = 2;
        }
	}
	
	/**
	 * Does nothing until prepare has created the Player.
	 */
	void refreshColors() {
		if (model != null)
			model.onReady();
	}
	
	/**
	 * Needs setBounds first. These moves are relative, so two calls without deselect shift the
	 * camera twice, while deselect restores absolute values.
	 */
	void select() {
		paused = true;
		// Example: from (0, 0.2, 0.85), one call moves the camera to y 0.155 and z 0.65.
		camera.position.y -= 0.045f;
		camera.position.z -= 0.2f;
		camera.update();
		
		// If no Player exists yet, the spin is skipped, but the camera still moves.
		if(model != null) 
			model.startSpin();			
	}

	/**
	 * x is set to 0 in setBounds and never changed, so restoring y and z returns the camera to its
	 * starting position.
	 */
	void deselect() {
		paused = false;
		camera.position.y = 0.2f;
		camera.position.z = cameraZ;
		camera.update();		
	}
	
	/**
	 * Per-frame step. State 2 advances the model, state 1 pumps loading if this view holds the
	 * slot, and state 0 tries to claim the slot. It always returns true.
	 */
	boolean update(float dt) {
        if (model != null) {
            if (state == 2)
                model.update(dt, renderer);
            else if (state == 1) {
            	// only the view whose id holds the shared slot drives the asset loading
            	synchronized(lock) {
            		// AssetManager.update(1) works for about one millisecond per frame. Once it
            		// reports everything loaded, the model starts and the slot is freed for the
            		// next view.
            		if (currentState == loadId && GameAssets.assetManager.update(1)) {
            			// init sets state to 2 before the slot is freed, so the next frame takes
            			// the state 2 branch.
            			init();
            			currentState = noState;
            		}
            	}
            }
        }
        
        // A view in state 0 claims the free slot and creates its Player.
        if (state == 0) {
        	synchronized(lock) {
	        	// The claim and prepare happen under the lock, so two views cannot both find the
	        	// slot free and load at once.
	        	if (currentState == noState) {
	        		currentState = loadId;
	        		prepare();
	        	}
        	}
        }
        
        return true;
    }
    /**
     * Until the model runs, only the loading ring is drawn, turning 360 degrees per second.
     */
    void render(float dt) {
    	// Nothing is drawn until setBounds has created the camera.
    	if (camera != null) {
	    	// Gdx.gl is global state, so each view sets its own pixel rectangle before drawing.
	    	Gdx.gl.glViewport(x, y, width, height);      
	
	        if (state == 2) {
		        Gdx.gl.glEnable(GL20.GL_CULL_FACE);
		        Gdx.gl.glCullFace(GL20.GL_BACK);       
		
		        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		        Gdx.gl.glDepthFunc(GL20.GL_LESS);
		        Gdx.gl.glDepthMask(true);
		
		        // Every solid fragment that passes the depth test writes stencil value 1. The
		        // stencil test is switched off again before the blended pass.
		        Gdx.gl.glEnable(GL20.GL_STENCIL_TEST);
		        Gdx.gl.glStencilFunc(GL20.GL_ALWAYS, 1, 0xff);
		        Gdx.gl.glStencilOp(GL20.GL_KEEP, GL20.GL_KEEP, GL20.GL_REPLACE);
		        renderer.renderSolid(camera);
		
		        Gdx.gl.glDisable(GL20.GL_STENCIL_TEST);
		
		        Gdx.gl.glEnable(GL20.GL_BLEND);
		        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		        // Culling is off for blended geometry, so both faces of those surfaces are drawn.
		        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
		
		        // Depth writes are off, so blended surfaces are depth-tested against solid ones
		        // without hiding each other.
		        Gdx.gl.glDepthMask(false);
		        renderer.renderBlended(camera);
		
		        // The decals are flushed after the blended pass, still with depth testing on and
		        // depth writes off.
		        renderer.reset();
		        renderer.flushDecals(camera);
		
		        // Depth testing and culling end disabled, but the depth mask is left false.
		        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
	        }
	        else {
	        	// The ring's position and size are fixed numbers, not taken from x, y, width or
	        	// height.
	        	Game9.batch.begin();
				Game9.batch.enableBlending();
				// The quarter-alpha color stays set on the shared batch after end.
				Game9.batch.setColor(1, 1, 1, 0.25f);
				// Example: a dt of 0.016 turns the ring by 5.76 degrees.
				rotation -= 360 * dt;
				GameUtils.drawRegion(GameAssets.loadingRingRegion, 300, 590, 600, 600, rotation);
				Game9.batch.end();
	        }
    	}
    }
    
    /**
     * The fields are nulled, so a second call does nothing. A view still loading frees the shared
     * slot for the others.
     */
    public void dispose() {
    	synchronized(lock) {
    		if (currentState == loadId) currentState = noState;
    	}
        if (model != null) {
            model.dispose();
            model = null;
        }

        if (renderer != null) {
        	renderer.dispose();
            renderer = null;
        }        
    }
}
