#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_sampler0;

varying vec4 v_color;
varying vec2 v_offset;

void main()
{
	gl_FragColor = texture2D(u_sampler0, gl_PointCoord + v_offset) * v_color;
}
