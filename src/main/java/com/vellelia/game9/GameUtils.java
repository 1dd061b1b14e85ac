/*
 * Static helpers used across the game. A single RandomXS128 backs the integer, stepped, triangular
 * and weighted random picks; a shared Formatter writes into formatBuffer; BouncingValue and
 * RunningAverage track per-frame values; and the rectangle and draw helpers apply
 * Game9.heightScale and widthScale before drawing through Game9.batch. All state is static and
 * shared, only getMemoryMb is synchronized, and the draw path reuses one vertex array on every
 * call.
 */
package com.vellelia.game9;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Rectangle;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Formatter;

/**
 * Shared generator for every random helper below.
 */
public class GameUtils {
	public static RandomXS128 random=new RandomXS128();
	private static float[] spareBuffer=new float[20];
	// Total memory in MB, taken from the first line of /proc/meminfo
	public static synchronized int getMemoryMb(){
		// Stays 0 when /proc/meminfo can't be read.
		int memory=0;
		try { 
        	RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
        	// Only the first line is read, and only IOException is caught, so a missing line or an
        	// unparsable number throws out of the method.
        	String load = reader.readLine();
        	reader.close();
        	// The line looks like "MemTotal:   3891628 kB"; the text before " kB" is split on
        	// spaces and its last token is the number.
        	String[] parts=load.split(" kB")[0].split(" ");
        	memory=Integer.parseInt(parts[parts.length-1]);
        	// Integer division truncates before the round, so 3891628 kB gives 3800 MB.
        	memory=Math.round(memory/1024);
        }catch(IOException ex) {
            ex.printStackTrace();
        }
 	
		return memory;  
	}
	public static StringBuilder textBuilder=new StringBuilder();
	public static StringBuilder formatBuffer=new StringBuilder();
	public static Formatter formatter=new Formatter(formatBuffer);
	/**
	 * Every call appends to the shared formatBuffer, which nothing here clears; a format that
	 * throws appends "-" instead.
	 */
	public static Formatter format(String format,Object... args){
		try{
			// format returns the shared formatter itself, so every caller gets the same instance
			// and the same buffer back.
			return formatter.format(format,args);
		}catch(Exception e){
			return formatter.format("-");}
		}
	/**
	 * The difference of two uniform draws gives a triangular distribution on (0,1) peaking at 0.5.
	 */
	public static float nextTriangularFloat(){
		return 0.5f*(random.nextFloat()-random.nextFloat()+1f);
	}
	/**
	 * Both bounds are inclusive and max must not be below min; with invert the sign flips half the
	 * time, so 2..5 may give -5..-2.
	 */
	public static int randomRange(int min,int max,boolean invert){
		// nextInt(max - min + 1) gives 0 to max - min; for 2..5 that is nextInt(4), 0 to 3,
		// shifted up by 2. If max is below min the bound is not positive and nextInt throws.
		int value=min+random.nextInt(max-min+1);
		// A false draw negates the value, so each sign comes up half the time.
		return invert?value*(!random.nextBoolean()?-1:1):value;
	}
	/**
	 * Values are min plus whole steps, never past max: min 0, max 10, step 4 gives 0, 4 or 8. Step
	 * must be nonzero.
	 */
	public static int randomSteppedRange(int min,int max,boolean invert,int step){
		// Integer division drops a partial last step: (10 - 0) / 4 = 2, so nextInt(3) picks 0, 1
		// or 2 steps.
		int range=(max-min)/step;
		int value=random.nextInt(range+1)*step+min;
		return invert?value*(!random.nextBoolean()?-1:1):value;
	}
	/**
	 * Picks an index with probability proportional to its weight; -1 for an empty array or if
	 * float rounding leaves r above zero.
	 */
	public static int randomWeightedIndex(float[]weights){
		float w,r;
		int i;
		for(i=0,w=0;i<weights.length;i++)w+=weights[i];
		// r is uniform in [0, total weight).
		r=random.nextFloat()*w;
		for(i=0;i<weights.length;i++){
			// Each weight is subtracted until r is used up: weights 1 and 3 with r 2.5 leave 1.5
			// after index 0 and -1.5 after index 1, so index 1 is picked. A draw of exactly 0
			// picks index 0 even when its weight is 0.
			r-=weights[i];
			if(r<=0)return i;
		}
		return -1;
	}
	public static void noOp(){}
	static class EmptyHolder{}
	public static GlyphLayout layout = new GlyphLayout();
	/**
	 * Shrinks the height around its vertical center: y 10, height 20, scale 0.5 gives y 15, height
	 * 10.
	 */
	public static void applyScaleHeight(Rectangle r){
		if(Game9.heightScale!=1){
			r.y+=0.5f*r.height-0.5f*r.height*Game9.heightScale;
			r.height*=Game9.heightScale;}
	}
	public static void applyScaleWidth(Rectangle r){
		// Only the width changes, so the left edge stays fixed.
		if(Game9.widthScale!=1){r.width*=Game9.widthScale;}
	}
	/**
	 * Keeps the right edge fixed: x 0, width 100, scale 0.5 gives x 50, width 50.
	 */
	public static void applyScaleWidthRight(Rectangle r){
		if(Game9.widthScale!=1){
			float rx=r.x+r.width;
			r.width*=Game9.widthScale;
			r.x=rx-r.width;
		}
	}
	public static class BouncingValue{
		private float value;
		private float speed;
		private float min;
		private float max;
		BouncingValue(float min,float max,float speed,float start){
			this.min=min;
			this.max=max;
			this.speed=speed;
			value=start;
		}
		/**
		 * Past a bound the value is clamped and the direction reverses; the overshoot is dropped,
		 * not reflected.
		 */
		float update(float delta){
			// The sign of speed is the current direction. With min 0, max 1, speed 2 and value
			// 0.9, a delta of 0.1 gives 1.1, which is clamped to 1 while speed becomes -2.
			value+=speed*delta;
			if(value>max){
				value=max;
				speed=-speed;}
			else if(value<min){
				value=min;
				speed=-speed;}
			return value;
		}
		void reset(float value){
			this.value=value;
		}
		float getValue(){
			return value;
		}
		float getPulse(){
			// Zero at the top bound and max - min at the bottom bound.
			return max-value;
		}
	}
	public static class RunningAverage{
		private float average;
		private int count;
		RunningAverage(){
			reset();}
		public void reset(){
			count=0;
			average=0;
		}
		/**
		 * Incremental mean: samples 2 then 4 give 2, then 2+(4-2)/2 = 3.
		 */
		public void addSample(float sample){
			count++;
			average+=(sample-average)/count;
		}
		public int getAverage(){
			// The cast truncates toward zero, so an average of 2.9 reads as 2.
			return(int)average;
		}
	}
	/**
	 * One quad of four vertices, each x, y, packed color, u, v; reused by every draw.
	 */
	static final float[] vertexBuffer=new float[20];
	public static void drawRegion(TextureRegion region,float x,float y,float width,float height,float rotation){
		// The region's pixel x, y, width and height go in as u, v, u2 and v2, the offset-and-size
		// form drawTransformedTexture expects.
		int rx=region.getRegionX();
		int ry=region.getRegionY();
		int rw=region.getRegionWidth();
		int rh=region.getRegionHeight();
		// Origin at the center, so rotation is about the middle of the rectangle.
		drawTransformedTexture(region.getTexture(),x,y,width*0.5f,height*0.5f,width,height,1,1,rotation,rx,ry,rw,rh,false,false);
	}
	public static void drawTexture(Texture texture,float x,float y,float width,float height,int u,int v,int u2,int v2,boolean srcFlippedU,boolean srcFlippedV){
		// Same centred squash as applyScaleHeight; width and x are left alone.
		if(Game9.heightScale!=1){
			y=y+0.5f*height-0.5f*height*Game9.heightScale;
			height*=Game9.heightScale;
			Game9.batch.draw(texture,x,y,width,height,u,v,u2,v2,srcFlippedU,srcFlippedV);}
		else Game9.batch.draw(texture,x,y,width,height,u,v,u2,v2,srcFlippedU,srcFlippedV);
	}
	/**
	 * u2 and v2 are a width and height in texels added to u and v, not end coordinates.
	 */
	public static void drawTransformedTexture(Texture texture,float x,float y,float originX,float originY,float width,float height,float scaleX,float scaleY,float rotation,int u,int v,int u2,int v2,boolean flippedX,boolean flippedY) {
		// Otherwise the quad is built here so the vertical squash comes after rotation, in screen
		// space.
		if(Game9.heightScale!=1) {
			// Corners are computed relative to the origin, so scaling and rotation happen about it
			// before the origin is added back.
			float worldOriginX=x+originX;
			float worldOriginY=y+originY;
			float fx=-originX;
			float fy=-originY;
			float fx2=width-originX,fy2=height-originY;
			if(scaleX!=1||scaleY!=1){
				fx*=scaleX;
				fy*=scaleY;
				fx2*=scaleX;
				fy2*=scaleY;}
			float x1,y1,x2,y2,x3,y3,x4,y4;
			if(rotation!=0){
				float cos=MathUtils.cosDeg(rotation),sin=MathUtils.sinDeg(rotation);
				// Standard 2D rotation of each corner offset; corner 1 is (fx, fy), corner 2 is
				// (fx, fy2) and corner 3 is (fx2, fy2).
				x1=cos*fx-sin*fy;
				y1=sin*fx+cos*fy;
				x2=cos*fx-sin*fy2;
				y2=sin*fx+cos*fy2;
				x3=cos*fx2-sin*fy2;
				y3=sin*fx2+cos*fy2;
				// The fourth corner completes the parallelogram of the other three.
				x4=x1+(x3-x2);
				y4=y3-(y2-y1);
			}else{
				x1=fx;y1=fy;
				x2=fx;y2=fy2;
				x3=fx2;y3=fy2;
				x4=fx2;y4=fy;
			}
			x1+=worldOriginX;y1+=worldOriginY;
			x2+=worldOriginX;y2+=worldOriginY;
			x3+=worldOriginX;y3+=worldOriginY;
			x4+=worldOriginX;y4+=worldOriginY;
			// The reciprocals turn texel positions into 0..1 texture coordinates: u 32 on a
			// 128-wide texture gives 0.25.
			float invTexWidth=1f/texture.getWidth();
			float invTexHeight=1f/texture.getHeight();
			float texU=u*invTexWidth;
			// V runs top-down in the texture, so the bottom edge takes v+v2 and the top edge v.
			float texV=(v+v2)*invTexHeight;
			float texU2=invTexWidth*(u+u2);
			float texV2=invTexHeight*v;
			// The corners below read the coordinates crosswise, so an unflipped draw comes out unmirrored
			if(!flippedX){
				float tmp=texU;
				texU=texU2;
				texU2=tmp;
			}
			if(!flippedY){
				float tmp=texV;
				texV=texV2;
				texV2=tmp;
			}
			// Squash the quad vertically around its center
			float centerY=(y1+y2+y3+y4)*0.25f;
			// Each corner stays on its side of the centre with its distance scaled: centre 10, y 4
			// and scale 0.5 give 10 - 6 * 0.5 = 7.
			y1=centerY-(centerY-y1)*Game9.heightScale;
			y2=centerY-(centerY-y2)*Game9.heightScale;
			y3=centerY-(centerY-y3)*Game9.heightScale;
			y4=centerY-(centerY-y4)*Game9.heightScale;
			// The batch's current tint, packed once and shared by all four corners.
			float color=Game9.batch.getColor().toFloatBits();
			// Corners go in the order the quad was built, round the rectangle from 1 to 4, and
			// these 20 floats make exactly one quad for batch.draw.
			vertexBuffer[0]=x1;
			vertexBuffer[1]=y1;
			vertexBuffer[2]=color;
			vertexBuffer[3]=texU2;
			vertexBuffer[4]=texV2;
			vertexBuffer[5]=x2;
			vertexBuffer[6]=y2;
			vertexBuffer[7]=color;
			vertexBuffer[8]=texU2;
			vertexBuffer[9]=texV;
			vertexBuffer[10]=x3;
			vertexBuffer[11]=y3;
			vertexBuffer[12]=color;
			vertexBuffer[13]=texU;
			vertexBuffer[14]=texV;
			vertexBuffer[15]=x4;
			vertexBuffer[16]=y4;
			vertexBuffer[17]=color;
			vertexBuffer[18]=texU;
			vertexBuffer[19]=texV2;
			Game9.batch.draw(texture,vertexBuffer,0,20);
		}else Game9.batch.draw(texture,x,y,originX,originY,width,height,scaleX,scaleY,rotation,u,v,u2,v2,flippedX,flippedY);
	}
}
