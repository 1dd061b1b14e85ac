// Object shader for every .object part (ShadedMesh.render). Lighting is worked out in model
// space: ShadedMesh sends the light and view directions already turned into the part's space.
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;

uniform mat4 u_mvMatrix;
uniform mat4 u_pMatrix;
uniform vec2 u_vecTextureShift;
#ifdef USE_SHADWOMAP
uniform mat4 u_lightProjTrans;
varying vec4 v_shadowCoord;
#endif

varying vec3 v_normal;
varying vec2 v_texCoord;
varying float v_distance;

void main()
{
	vec4 viewPos = u_mvMatrix * a_position;
	v_normal = a_normal;
	v_texCoord = a_texCoord0 + u_vecTextureShift;
	v_distance = length(viewPos.xyz);
#ifdef USE_SHADWOMAP
	v_shadowCoord = u_lightProjTrans * a_position;
#endif
	gl_Position = u_pMatrix * viewPos;
}
