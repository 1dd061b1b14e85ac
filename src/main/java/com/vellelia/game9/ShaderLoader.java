/*
 * Builds a ShaderProgram asset for libGDX's AssetManager from two files, fileName plus ".vert" and
 * ".frag", found through the loader's resolver. Both sources get the same prefix of #define lines,
 * chosen from the parameters or Settings.shadowQuality and from the GL extension string. A shader
 * that fails to compile throws with its log. As in MeshLoader, getDependencies and load only
 * forward to methods a subclass can override.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class ShaderLoader extends SynchronousAssetLoader<ShaderProgram,ShaderLoader.ShaderParameters>{
	public ShaderLoader(FileHandleResolver resolver) {
		super(resolver);
	}
	@Override
	public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, ShaderParameters parameter) {
		return listDependencies(fileName,file,parameter);
	}
	@Override
	public ShaderProgram load(AssetManager assetManager, String fileName, FileHandle file, ShaderParameters parameter) {
		return loadShader(assetManager,fileName,file,parameter);
	}
	/**
	 * Returning null means no other asset is loaded first.
	 */
	public Array<AssetDescriptor> listDependencies(String fileName, FileHandle file, ShaderParameters parameter){return null;}
	public ShaderProgram loadShader(AssetManager assetManager, String fileName, FileHandle file, ShaderParameters parameter){
		// The prefix starts empty, so with no defines the sources compile as written.
		String prefix="";
		// && binds tighter than ||: a given parameter decides alone, and only without one does
		// Settings.shadowQuality 1 add the define.
		if(parameter!=null&&parameter.useShadowMap||parameter==null&&Settings.shadowQuality==1)prefix="#define USE_SHADWOMAP"+"\n";
		// This asks the current GL context, which a SynchronousAssetLoader's load has because it
		// runs on the rendering thread.
		String extensions=Gdx.gl20.glGetString (GL20.GL_EXTENSIONS);
		// This is appended after any shadow define, so with both the prefix is two lines, shadow
		// first.
		if(extensions!=null&&extensions.contains("OES_depth_texture"))prefix+="#define HAS_DEPTH_TEXTURE_EXTENSION\n";
		// Both stages get the same prefix, so their defines agree, and a missing file fails in
		// readString before any compilation.
		ShaderProgram shader = new ShaderProgram(prefix+resolve(fileName+".vert").readString(),prefix+resolve(fileName+".frag").readString());
		// Throwing with the compile log stops an unusable program from being stored as the loaded
		// asset.
		if (!shader.isCompiled()) throw new GdxRuntimeException("Couldn't compile shader[" + fileName + "]: " + shader.getLog());
		return shader;
	}
	public static class ShaderParameters extends AssetLoaderParameters<ShaderProgram> {
		/**
		 * Defaults to true, so any parameters object left unchanged adds the shadow define
		 * whatever Settings holds.
		 */
		public boolean useShadowMap=true;}
}
