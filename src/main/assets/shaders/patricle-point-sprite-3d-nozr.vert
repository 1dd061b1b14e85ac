// The point sprites without their rotation, the fallback pair (a_position.w is left unread)
attribute vec4 a_position;
attribute vec4 a_texCoord;
attribute vec4 a_color;

uniform mat4 u_mpMatrix;

varying vec4 v_color;
varying vec2 v_offset;

void main()
{
	gl_Position = u_mpMatrix * vec4(a_position.xyz, 1.0);
	gl_PointSize = max(a_texCoord.z * 5.0 / max(gl_Position.w, 0.1), 1.0);
	v_color = a_color;
	v_offset = a_texCoord.xy;
}
