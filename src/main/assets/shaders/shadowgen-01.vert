// Shadow map pass (RenderBatcher.renderShadowDepth): depth as seen from the shadow camera
attribute vec4 a_position;

uniform mat4 u_vpMatrix;
uniform mat4 u_mMatrix;

void main()
{
	gl_Position = u_vpMatrix * (u_mMatrix * a_position);
}
