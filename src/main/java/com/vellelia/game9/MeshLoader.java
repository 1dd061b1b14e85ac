/*
 * Adds mesh loading to libGDX's AssetManager as a synchronous loader. getDependencies and load
 * only forward to listDependencies and loadMesh, so a subclass can override those instead.
 * loadMesh picks a MeshReader call from the file extension, and MeshParameters.flipV decides which
 * readObj overload OBJ files use.
 */
package com.vellelia.game9;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.UBJsonReader;

public class MeshLoader extends SynchronousAssetLoader<Mesh,MeshLoader.MeshParameters>{
	public MeshLoader(FileHandleResolver resolver) {
		super(resolver);
	}
	@Override
	public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, MeshParameters parameter) {
		return listDependencies(fileName,file,parameter);
	}
	@Override
	public Mesh load(AssetManager assetManager, String fileName, FileHandle file, MeshParameters parameter) {
		return loadMesh(assetManager,fileName,file,parameter);
	}
	/**
	 * Returning null reports no dependencies, so the AssetManager queues nothing before load.
	 */
	public Array<AssetDescriptor> listDependencies(String fileName, FileHandle file, MeshParameters parameter){return null;}
	public Mesh loadMesh(AssetManager assetManager, String fileName, FileHandle file, MeshParameters parameter){
		// The type is the text after the last dot; "cube.OBJ" gives "OBJ", which matches below
		// because the comparison ignores case.
		String[] split = fileName.split("\\.");
		String type = split[split.length - 1];
		// An extension other than obj, g3dj or g3db falls through to return null instead of
		// throwing.
		if (type.equalsIgnoreCase("obj")){
			// With no parameter, or with flipV true, the two-argument readObj runs; only an
			// explicit flipV false passes the extra false.
			return parameter!=null&&!parameter.flipV?MeshReader.readObj(file.read(),true,false):MeshReader.readObj(file.read(),true);
		} else if (type.equalsIgnoreCase("g3dj")){
			// g3dj goes through readModel as text JSON, and g3db as binary UBJSON.
			return MeshReader.readModel(new JsonReader(),file);
		} else if (type.equalsIgnoreCase("g3db")){
			return MeshReader.readModel(new UBJsonReader(),file);
		}return null;
	}
	public static class MeshParameters extends AssetLoaderParameters<Mesh> {
		/**
		 * Defaults to true, so default parameters and a null parameter take the same OBJ path.
		 */
		public boolean flipV = true;}
}
