#ifdef GL_ES
precision mediump float;
#endif

// Ambient + diffuse + specular, then fog. u_fogParams = (amount, near, far, has skin texture).
uniform vec3 u_vecToLightNormModel;
uniform vec3 u_vecToViewNormModel;
uniform vec4 u_lightColor;
uniform vec4 u_materialAmbient;
uniform vec4 u_materialDiffuse;
uniform vec4 u_materialSpecular;
uniform float u_materialSpecularPower;
uniform vec4 u_fogColor;
uniform vec4 u_fogParams;
uniform sampler2D u_skin;
#ifdef USE_SHADWOMAP
uniform sampler2D u_shadowMap;
varying vec4 v_shadowCoord;

// Depth packed into RGBA by shadowgen-01.frag
float unpackDepth(vec4 rgba)
{
	return dot(rgba, vec4(1.0, 1.0 / 255.0, 1.0 / 65025.0, 1.0 / 16581375.0));
}

// 1.0 when lit, 0.0 when something nearer to the light covers this point
float shadowFactor()
{
	if (v_shadowCoord.w <= 0.0) return 1.0;
	vec3 c = v_shadowCoord.xyz / v_shadowCoord.w * 0.5 + 0.5;
	if (c.x < 0.0 || c.x > 1.0 || c.y < 0.0 || c.y > 1.0 || c.z > 1.0) return 1.0;
	return (c.z - 0.005 > unpackDepth(texture2D(u_shadowMap, c.xy))) ? 0.0 : 1.0;
}
#endif

varying vec3 v_normal;
varying vec2 v_texCoord;
varying float v_distance;

void main()
{
	vec3 n = normalize(v_normal);
	vec3 l = normalize(u_vecToLightNormModel);
	vec3 h = normalize(l + normalize(u_vecToViewNormModel));
	float lit = 1.0;
#ifdef USE_SHADWOMAP
	lit = shadowFactor();
#endif
	float diffuse = max(dot(n, l), 0.0) * (0.5 + 0.5 * lit);
	float specular = dot(n, l) > 0.0 ? pow(max(dot(n, h), 0.0), max(u_materialSpecularPower, 1.0)) * lit : 0.0;
	vec3 color = u_materialAmbient.rgb * 0.45
		+ u_materialDiffuse.rgb * u_lightColor.rgb * (0.65 * diffuse)
		+ u_materialSpecular.rgb * u_lightColor.rgb * (0.5 * specular);
	if (u_fogParams.w > 0.5) color *= texture2D(u_skin, v_texCoord).rgb;
	float fog = u_fogParams.x * clamp((v_distance - u_fogParams.y) / max(u_fogParams.z - u_fogParams.y, 0.001), 0.0, 1.0);
	gl_FragColor = vec4(mix(color, u_fogColor.rgb, fog), u_materialDiffuse.a);
}
