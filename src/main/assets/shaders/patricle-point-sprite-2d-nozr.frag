#version 100
#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_sampler0;

varying vec4 v_color;
varying vec2 v_offset;
varying vec2 v_rotation;

void main()
{
	// The sprite turns about its centre; corners turned outside the texture stay clear.
	vec2 p = gl_PointCoord - 0.5;
	vec2 uv = vec2(v_rotation.x * p.x - v_rotation.y * p.y, v_rotation.y * p.x + v_rotation.x * p.y) + 0.5;
	float inside = step(0.0, uv.x) * step(uv.x, 1.0) * step(0.0, uv.y) * step(uv.y, 1.0);
	vec4 color = texture2D(u_sampler0, uv + v_offset) * v_color;
	gl_FragColor = vec4(color.rgb, color.a * inside);
}
