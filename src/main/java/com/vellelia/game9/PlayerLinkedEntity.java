/*
 * Follows the player, index 0 of World.objects: it copies that entity's first-part scale once and
 * its colors on every updateBounds, and while the player is in state 4 update stretches it between
 * fallTop and the player's height, at most 0.8 tall, submitting it without a frustum test.
 */
package com.vellelia.game9;

public class PlayerLinkedEntity extends ModelEntity {
	private boolean initialized = false;
	@Override
	public void onReady() {
		parts[0].ambientColor.set(World.objects.get(0).parts[0].ambientColor);
		parts[0].diffuseColor.set(World.objects.get(0).parts[0].diffuseColor);
		parts[0].specularColor.set(World.objects.get(0).parts[0].specularColor);
	}
	
	@Override
	public void updateBounds() {
		if(!initialized) {
			parts[0].scale.set(World.objects.get(0).parts[0].scale);
			highlighted = true;
			
			super.updateBounds();
			
			initialized = true;
		}
		
		onReady();
	}
	
	@Override
	public boolean update(float dt, RenderBatcher queue) {
		commitState(dt);
		
		switch(state) {
			case 3:
				Player player = (Player)World.objects.get(0);
				if(player.state == 4) {
					highlighted = true;
					
					float h = bounds.getHeight();
					float y0 = player.getPosition().y;
					float y1 = player.fallTop;
					float d = y0 - y1;
					if(d > 0.8f) { y1 = y0 - 0.8f; d = 0.8f; }
					// Example: player y 5 and fallTop 3.5 give 1.5, capped to 0.8 from 4.2, so the
					// center is 4.6.
					positions[World.altParity].y = (y1 + 0.5f * d);
					scale.y = d / h;
					scale.x = 0.35f;
				} else {
					highlighted = false;
				}
				
			case 0:
			case 1:
			case 2:
				state = 3;
				break;
		}
		
		worldTransform.idt();
	    	worldTransform.translate(positions[World.altParity]);
	    	worldTransform.scale(scale.x, scale.y, scale.z);
	    	
	    	updateTransforms(dt);
	    	
	    	if(highlighted) queue.submitFrame(this);
		
		return true;
	}
}
