/*
 * Stores named vertex blocks in one static map; createMesh registers a new empty entry for the
 * caller to fill, and it silently replaces any entry with the same id.
 */
package com.vellelia.game9;

import java.util.HashMap;

public class MeshCache {

	private static HashMap<String,MeshData> meshes = new HashMap<String,MeshData>();
	
	public static class MeshData{
		float[] vertices;
		int offset;
		int count;
	}
	
	public static boolean hasMesh(String id)
	{
		return meshes.containsKey(id);
	}
	
	public static MeshData getMesh(String id)
	{
		return meshes.get(id);
	}
	
	public static MeshData createMesh(String id)
	{
		MeshData md = new MeshData();
		meshes.put(id, md);
		return md;
	}
}
