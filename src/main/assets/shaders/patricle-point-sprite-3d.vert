// Point sprites (PointSpriteBatch, GL_POINTS). Per point:
// a_position = (x, y, z, rotation in radians)
// a_texCoord = (u offset, v offset, size, unused); the size is in pixels for a point 5 units
//              from the camera (about the ball's distance) and scales with 1 / distance
// a_color    = tint, packed
attribute vec4 a_position;
attribute vec4 a_texCoord;
attribute vec4 a_color;

uniform mat4 u_mpMatrix;

varying vec4 v_color;
varying vec2 v_offset;
varying vec2 v_rotation;

void main()
{
	gl_Position = u_mpMatrix * vec4(a_position.xyz, 1.0);
	gl_PointSize = max(a_texCoord.z * 5.0 / max(gl_Position.w, 0.1), 1.0);
	v_color = a_color;
	v_offset = a_texCoord.xy;
	v_rotation = vec2(cos(a_position.w), sin(a_position.w));
}
