/*
 * Turns OBJ text or a parsed libGDX G3D model into one flat float array of whole triangles and
 * uploads it through makeMesh. readObj gathers positions, normals and texture coordinates as their
 * lines arrive and expands every face corner straight into the output, filling a zero normal or
 * zero coordinate where a corner names none. readModel instead walks each mesh part's index list
 * over the interleaved vertex data. Both produce the same 8-float layout, so callers can treat
 * either mesh the same way.
 */
package com.vellelia.game9;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Builds meshes as non-indexed triangle lists of 8 floats a vertex: position, normal, one texture
 * coordinate. Collision walks the vertices in threes (ShadedMesh.intersectRay, Player), so no
 * index buffer is made, and the mesh keeps its vertices readable.
 */
public class MeshReader {
	
	static Mesh readObj(InputStream in, boolean isStatic) {
		// The two-argument form flips V.
		return readObj(in, isStatic, true);
	}
	
	/**
	 * Reads v, vt, vn and f lines. A face of more than three corners is split into a fan. With
	 * flipV the texture coordinate v becomes 1 - v.
	 */
	static Mesh readObj(InputStream in, boolean isStatic, boolean flipV) {
		FloatArray positions = new FloatArray(), normals = new FloatArray(), uvs = new FloatArray();
		FloatArray vertices = new FloatArray();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// A blank line splits to a single empty token and matches nothing, as do comments
				// and keywords such as o, g or usemtl, so those lines are skipped.
				String[] tokens = line.trim().split("\\s+");
				if (tokens[0].equals("v")) {
					positions.add(Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3]));
				} else if (tokens[0].equals("vn")) {
					normals.add(Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3]));
				} else if (tokens[0].equals("vt")) {
					float v = Float.parseFloat(tokens[2]);
					uvs.add(Float.parseFloat(tokens[1]), flipV ? 1f - v : v);
				} else if (tokens[0].equals("f")) {
					// Fan triangulation around the first corner: f 1 2 3 4 has five tokens, so i 2
					// gives (1, 2, 3) and i 3 gives (1, 3, 4); a face with fewer than three
					// corners adds nothing.
					for (int i = 2; i + 1 < tokens.length; i++) {
						addCorner(tokens[1], positions, normals, uvs, vertices);
						addCorner(tokens[i], positions, normals, uvs, vertices);
						addCorner(tokens[i + 1], positions, normals, uvs, vertices);
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new GdxRuntimeException("Couldn't read OBJ mesh", e);
		}
		return makeMesh(isStatic, vertices.toArray());
	}
	
	// One corner "v", "v/vt", "v//vn" or "v/vt/vn". Indices count from 1, negative ones from the end.
	private static void addCorner(String corner, FloatArray positions, FloatArray normals, FloatArray uvs, FloatArray vertices) {
		// Splitting "7//2" gives "7", "" and "2", so the empty middle part is read as no texture
		// coordinate.
		String[] idx = corner.split("/");
		// Counts and lookups use only what has been read so far, so a face can refer only to
		// positions, normals and coordinates declared above it.
		int p = index(idx[0], positions.size / 3) * 3;
		vertices.add(positions.get(p), positions.get(p + 1), positions.get(p + 2));
		if (idx.length > 2 && idx[2].length() > 0) {
			int n = index(idx[2], normals.size / 3) * 3;
			vertices.add(normals.get(n), normals.get(n + 1), normals.get(n + 2));
		} else vertices.add(0f, 0f, 0f);
		if (idx.length > 1 && idx[1].length() > 0) {
			int t = index(idx[1], uvs.size / 2) * 2;
			vertices.add(uvs.get(t), uvs.get(t + 1));
		} else vertices.add(0f, 0f);
	}
	
	private static int index(String value, int count) {
		int i = Integer.parseInt(value);
		// With 10 entries, "1" gives 0 and "-1" gives 9, the last one; the caller multiplies by
		// the element width.
		return i < 0 ? count + i : i - 1;
	}
	
	/**
	 * G3DJ/G3DB: parsed by libGDX's G3dModelLoader, then the indexed parts of every mesh are
	 * unrolled into the layout above. Node transforms are left out; ShadedMesh places the part.
	 */
	static Mesh readModel(BaseJsonReader reader, FileHandle file) {
		ModelData data = new G3dModelLoader(reader).parseModel(file);
		FloatArray vertices = new FloatArray();
		for (ModelMesh mesh : data.meshes) {
			int stride = 0, pos = 0, nor = -1, uv = -1;
			for (VertexAttribute attribute : mesh.attributes) {
				// Offsets count floats into each vertex; a mesh with no Position attribute is read
				// from offset 0.
				if (attribute.usage == Usage.Position) pos = stride;
				else if (attribute.usage == Usage.Normal) nor = stride;
				else if (attribute.usage == Usage.TextureCoordinates && attribute.unit == 0) uv = stride;
				// Byte size over 4 gives a count of floats: a 12-byte position adds 3 and a
				// two-component texture coordinate adds 2.
				stride += attribute.getSizeInBytes() / 4;
			}
			for (ModelMeshPart part : mesh.parts) {
				for (short index : part.indices) {
					// Masking reads the short as unsigned, so indices from 32768 to 65535 do not
					// turn negative.
					int v = (index & 0xFFFF) * stride;
					vertices.add(mesh.vertices[v + pos], mesh.vertices[v + pos + 1], mesh.vertices[v + pos + 2]);
					if (nor >= 0) vertices.add(mesh.vertices[v + nor], mesh.vertices[v + nor + 1], mesh.vertices[v + nor + 2]);
					else vertices.add(0f, 0f, 0f);
					if (uv >= 0) vertices.add(mesh.vertices[v + uv], mesh.vertices[v + uv + 1]);
					else vertices.add(0f, 0f);
				}
			}
		}
		// Model meshes are always made static, unlike readObj, whose caller chooses.
		return makeMesh(true, vertices.toArray());
	}
	
	private static Mesh makeMesh(boolean isStatic, float[] vertices) {
		// At eight floats a vertex, 24 floats make 3 vertices, one triangle; a max of 0 indices
		// means no index buffer.
		Mesh mesh = new Mesh(isStatic, vertices.length / 8, 0, VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
		mesh.setVertices(vertices);
		return mesh;
	}
}
