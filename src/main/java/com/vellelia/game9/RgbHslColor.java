/*
 * Holds one color as both RGB and HSL and converts between them on request. The two sides are not
 * kept in sync, so set one with setRgb, setHsl or field writes, then call rgbToHsl or hslToRgb.
 * scale changes RGB only. Hue is stored as a fraction of a turn, 0 to 1.
 */
package com.vellelia.game9;

public class RgbHslColor {
	public float red;
	public float green;
	public float blue;
	
	public float hue;
	public float saturation;
	public float lightness;
	
	public void setRgb(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	public void setHsl(float hue, float saturation, float lightness) {
		
		// Out-of-range inputs wrap by a single period rather than clamping, e.g. hue 370 becomes
		// 10 (stored as 0.0278) and saturation 1.2 becomes 0.2.
		if(hue > 360) {
			hue = hue - 360;
		}
		else if(hue < 0) {
			hue = hue + 360;
		}
		if(saturation > 1) {
			saturation = saturation - 1;
		}
		else if(saturation < 0) {
			saturation = saturation + 1;
		}
		if(lightness > 1) {
			lightness = lightness - 1;
		}
		else if(lightness < 0) {
			lightness = lightness + 1;
		}
		
		this.hue = hue/360.0f;
		this.saturation = saturation;
		this.lightness = lightness;
	}
	
	public void rgbToHsl() {
		float max = Math.max(Math.max(red, green), blue);
		float min = Math.min(Math.min(red, green), blue);
		float sum = max + min;
		
		lightness = sum / 2.0f;
		
		float saturationResult;
		float hueResult;
		
		if(max == min) {
			saturationResult = 0;
			hueResult = 0;
		}
		else {
			float delta = max - min;
			
			// E.g. RGB (1, 0.5, 0): lightness 0.5, saturation 1/1 = 1, hue (0.5/1 + 0)/6 = 0.083,
			// i.e. 30 degrees.
			saturationResult = this.lightness > 0.5f ? delta / (2 - max - min) : delta / sum;
			
			if(max == red) {
				hueResult = ((green - blue) / delta) + (green < blue ? 6 : 0);
			}
			else if(max == green) {
				hueResult = ((blue - red) / delta) + 2;
			}
			else if(max == blue) {
				hueResult = ((red - green) / delta) + 4;
			}
			else {
				hueResult = 0;
			}
			
			hueResult /= 6;
		}
		
		hue = hueResult;
		saturation = saturationResult;
	}
	
	public void hslToRgb() {
		float q, p;
		
		if(saturation == 0)
		{
			blue = green = red = lightness;
		}
		else
		{
			q = lightness < 0.5f ? lightness * (saturation + 1) : lightness + saturation - lightness * saturation;
			p = 2 * lightness - q;
			red = hueChannel(p, q, hue + 1f/3f);
			green = hueChannel(p, q, hue);
			blue = hueChannel(p, q, hue - 1f/3f);
		}
	}
	
	public void scale(float factor) {
		red *= factor;
		green *= factor;
		blue *= factor;
	}

	/**
	 * tc is wrapped once into 0..1; e.g. hue 0, saturation 1, lightness 0.5 gives q 1, p 0 and red
	 * 1, green 0, blue 0.
	 */
	private float hueChannel(float p, float q, float tc)
	{
		if(tc < 0)
			tc += 1;
		if(tc > 1)
			tc -= 1;
		if(tc < 1f/6f)
			return p + (q - p) * 6 * tc;
		if(tc < 1f/2f)
			return q;
		if(tc < 2f/3f)
			return p + (q - p) * (2f/3f - tc) * 6;
		return p;
	}
}
