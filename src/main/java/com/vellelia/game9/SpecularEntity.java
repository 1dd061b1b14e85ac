/*
 * Paints every part in World.axisColor with a random gray specular, recomputed on each
 * updateBounds. In states 0 to 2, update stretches the entity from its own height up to the top of
 * the last entity in World.objects and rebuilds its transforms; it is submitted from state 2 on,
 * and update never changes the state.
 */
package com.vellelia.game9;

public class SpecularEntity extends ModelEntity {	
	private boolean initialized = false;
	
	@Override
	public void onReady() {
		int i, m = parts.length;
		for(i = 0; i < m; ++i) {
			parts[i].ambientColor.set(World.axisColor.r, World.axisColor.g, World.axisColor.b);
			parts[i].diffuseColor.set(World.axisColor.r, World.axisColor.g, World.axisColor.b);
			float a, p, s;
			a = 1f - ((World.axisColor.r + World.axisColor.g + World.axisColor.b) / 3f);
			p = 1f - ((World.playerColor.r + World.playerColor.g + World.playerColor.b) / 3f);
			Game9.log("Color axis specular_a=" + a + ", specular_p=" + p);

			// p becomes the smaller darkness, or 0 when both are equal: a 0.8 and p 0.9 give 0.8,
			// cut to 0.64, so s falls in [0, 0.64).
			if(a < p) { 
				p = a; 
			} else if(a > p) { 
				// nothing 
			} else { 
				p = 0f;
			}
			if(p > 0.65f) p *= 0.8f;
			s = p * GameUtils.random.nextFloat();
			Game9.log("Color axis specular: origin=" + a + ", specular=" + s);
			parts[i].specularColor.set(s, s, s);
		}
	}
	
	@Override
	public void updateBounds() {
		if(!initialized) {
			super.updateBounds();
			initialized = true;
		}
		
		onReady();
	}
	
	@Override
	public boolean update(float dt, RenderBatcher queue) {
		commitState(dt);
		yaws[World.parity] = yaws[World.altParity];
		
		switch(state) {
			case 0:
			case 1:
			case 2:
				float y0 = this.getPosition().y;
				ModelEntity tmp = World.objects.get(World.objects.size() - 1);
				float y1 = (tmp.getPosition().y + tmp.bounds.getHeight());
				float d = (y1 - y0);
				
				scale.y = (d / bounds.getHeight());
				
				worldTransform.idt();
				// Rotating first also swings the position around the world Y axis.
				worldTransform.rotate(0f, 1f, 0f, yaws[World.parity]);
		    		worldTransform.translate(positions[World.altParity]);
		    		worldTransform.scale(scale.x, scale.y, scale.z);
		    		
		    		updateTransforms(dt);
				break;
			
		}
		
		if(state >= 2) queue.submitFrame(this);
		
		return true;
	}
}
