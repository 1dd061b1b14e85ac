/*
 * Drives World, Disk, ShadedMesh, the mesh reader and some drawing helpers with GL, the app and
 * file access replaced by proxies. stub answers every call with zero, false or null, and gives any
 * file a reader over the one-mesh DISK description. Tests set static game fields such as stage,
 * parity or loseStreak and read back positions, speeds, colours, scores and vertex data. The
 * static fields they change are shared, so a test puts back those it relies on.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxNativesLoader;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.junit.Assert.*;

/** World, disks and meshes through the game's own code; GL, app and files are inert stand-ins. */
public class WorldTest {
	/**
	 * Every file opened through the stub reads as this text: a single mesh entry with shader and
	 * position.
	 */
	static final String DISK = "Mesh.count=1\nMesh.0.name=segment.obj\nMesh.0.shader=shaders/plain\nMesh.0.pos.x=0\nMesh.0.pos.y=0\nMesh.0.pos.z=0\n";

	static <T> T stub(Class<T> type, Object answer) {
		// Object methods such as toString go to the answer string. int returns 0, boolean false,
		// and a FileHandle return becomes a handle whose read() gives DISK; everything else
		// returns null.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) ->
				m.getDeclaringClass() == Object.class ? m.invoke(answer, a) : m.getReturnType() == int.class ? 0
						: m.getReturnType() == boolean.class ? false : m.getReturnType() == FileHandle.class ? new FileHandle((String) a[0]) {
					@Override public InputStream read() { return stream(DISK); }
				} : null);
	}

	static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	@BeforeClass
	public static void setUp() {
		// The native libraries are loaded because libGDX Mesh buffers need them even with a
		// stubbed GL.
		GdxNativesLoader.load();
		Gdx.gl = Gdx.gl20 = stub(GL20.class, "gl");
		Gdx.app = stub(Application.class, "app");
		Gdx.files = stub(Files.class, "files");
		GameAssets.assetManager = new AssetManager();
		GameAssets.assetManager.setLoader(Mesh.class, new MeshLoader(new InternalFileHandleResolver()));
	}

	@Test
	public void levelFromStage() {
		// Each row is a stage followed by the lowest and highest allowed disk count: stage 0 gives
		// 5 to 8 disks, stage 60 gives 18 to 33.
		int[][] stages = {{0, 5, 8}, {60, 18, 33}};
		for (int[] s : stages) {
			Settings.stage.setValue(s[0]);
			World.objects.clear();
			// Four placeholder objects sit in front of the disks, which is why the disks are read
			// from index 4.
			for (int i = 0; i < 4; i++) World.objects.add(new ModelEntity());
			assertNull(World.loadWorld(true));
			assertTrue(World.diskTotal >= s[1] && World.diskTotal <= s[2]);
			assertEquals(4 + World.diskTotal, World.objects.size());
			float multiplier = Settings.getSpeedMultiplier();
			for (int i = 0; i < World.diskTotal; i++) {
				Disk disk = (Disk) World.objects.get(4 + i);
				// Disk i sits at y = 1.45 i + 1; for example, disk 2 is at 3.9.
				assertEquals(1.45f * i + 1f, disk.getPosition().y, 1e-5f);
				disk.computeUsedSpeed();
				float speed = Math.abs(disk.getUsedSpeed());
				// The absolute speed must fall between 30 and 80 times the stage's speed
				// multiplier.
				assertTrue(speed >= 30 * multiplier - 1e-3f && speed <= 80 * multiplier + 1e-3f);
			}
		}
		// Stages 22, 33 and 4 draw palettes B, C and D with a light player: the axis is the darker
		// one and keeps the lightness its palette gives it (scale and lift of player - 0.5).
		float[][] palettes = {{22, 0.8f, 0}, {33, 1, 0.1f}, {4, 1, 0}};
		RgbHslColor axis = new RgbHslColor();
		for (float[] p : palettes) {
			Settings.stage.setValue((int) p[0]);
			World.loadWorld(true);
			axis.setRgb(World.axisColor.r, World.axisColor.g, World.axisColor.b);
			axis.rgbToHsl();
			// For example, with playerBrightness 0.9, stage 33 expects 0.4 × 1 + 0.1 = 0.5.
			assertEquals((World.playerBrightness - 0.5f) * p[1] + p[2], axis.lightness, 1e-4f);
		}
	}

	@Test
	public void positionSetOnAnOddFrameIsKept() {
		ModelEntity entity = new ModelEntity();
		// Parity and altParity are restored at the end, so later tests see 0 and 1 again.
		World.parity = 1;
		World.altParity = 0;
		entity.setTargetPosition(0f, 2f, 0f);
		entity.commitState(0f);
		assertEquals(2f, entity.getPosition().y, 0f);
		World.parity = 0;
		World.altParity = 1;
	}

	@Test
	public void meshReaderLayout() {
		// In the face, "-1/2/-1" uses negative OBJ indices, so it takes the last vertex and the
		// last normal with texture coordinate 2.
		Mesh mesh = MeshReader.readObj(stream("v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0.25\nvt 1 0\nvn 0 0 1\nf 1/1/1 2/2/1 -1/2/-1\n"), true);
		assertEquals(0, mesh.getNumIndices());
		assertEquals(32, mesh.getVertexSize());
		assertEquals(0, mesh.getVertexAttribute(Usage.Position).offset);
		assertEquals(12, mesh.getVertexAttribute(Usage.Normal).offset);
		assertEquals(24, mesh.getVertexAttribute(Usage.TextureCoordinates).offset);
		float[] vertices = new float[3 * 8];
		mesh.getVertices(vertices);
		// Each vertex is 8 floats (position, normal, uv), 32 bytes, with no index buffer. v is
		// stored as 1 - v, so vt 0 0.25 becomes 0.75, and the third vertex, (0,1,0) with uv (1,0),
		// gets (1,1).
		assertArrayEquals(new float[]{0, 0, 0, 0, 0, 1, 0, 0.75f, 1, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 1}, vertices, 0f);
	}

	@Test
	public void ballSegmentHitsDiskSegmentAndMissesGap() {
		ShadedMesh segment = new ShadedMesh();
		segment.meshName = "test-segment.obj";
		// The quad lies flat at y = 0, spanning x 0.3 to 1 and z -0.3 to 0.3.
		segment.mesh = MeshReader.readObj(stream("v 0.3 0 -0.3\nv 1 0 -0.3\nv 1 0 0.3\nv 0.3 0 0.3\nf 1 2 3 4\n"), true);
		// turned half round, the segment lies on -x and its old place is the gap
		segment.rotationY = 180f;
		segment.updateTransform();
		segment.inverseTransform.set(segment.transform).inv();
		Vector3 hit = new Vector3(), normal = new Vector3();
		// After the turn the quad covers x -1 to -0.3, so a vertical ray through x = -0.6 crosses
		// it at y = 0 with a normal along y.
		assertTrue(segment.intersectRay(new Vector3(-0.6f, -0.1f, 0.1f), new Vector3(-0.6f, 0.1f, 0.1f), hit, normal));
		assertEquals(-0.6f, hit.x, 1e-4f);
		assertEquals(1f, Math.abs(normal.y), 1e-4f);
		// At x = 0.6, the quad's old place, the ray finds nothing, and a null normal is accepted.
		assertFalse(segment.intersectRay(new Vector3(0.6f, -0.1f, 0.1f), new Vector3(0.6f, 0.1f, 0.1f), hit, null));
	}

	@Test
	public void passedDisksScoreWithCombo() {
		Settings.stage.setValue(4);
		Settings.score.setValue(0);
		World.reset();
		// Each passed disk raises the combo by one; two passes at stage 4 bring the score to 15.
		assertEquals(1, World.spawnScoreEffect());
		assertEquals(2, World.spawnScoreEffect());
		assertEquals(15, Settings.score.getValue());
		Player player = new Player();
		player.state = 4;
		player.startFalling();
		// Falling resets the combo, so the next pass is combo 1 again and the score reaches 20.
		assertEquals(1, World.spawnScoreEffect());
		assertEquals(20, Settings.score.getValue());
	}

	@Test
	public void disksSlowAfterLoseStreak() {
		Disk disk = new Disk();
		disk.parts = new ShadedMesh[]{new ShadedMesh()};
		disk.setGroupId(4);
		// One fail-count slot is enough for group 4.
		World.diskFailCounts = new int[1];
		disk.setInitSpeed(120f);
		Settings.loseStreak.setValue(1);
		disk.computeUsedSpeed();
		// From the 120 start speed: a streak of 1 leaves it at 120, a streak of 3 gives 105, and a
		// fail count of 2 on top gives 90.
		assertEquals(120f, disk.getUsedSpeed(), 0f);
		Settings.loseStreak.setValue(3);
		disk.computeUsedSpeed();
		assertEquals(105f, disk.getUsedSpeed(), 0f);
		World.diskFailCounts[0] = 2;
		disk.computeUsedSpeed();
		assertEquals(90f, disk.getUsedSpeed(), 0f);
		// a disk below group 4 has no fail count of its own and slows by half the streak
		disk.setGroupId(3);
		disk.computeUsedSpeed();
		assertEquals(105f, disk.getUsedSpeed(), 0f);
		Settings.loseStreak.setValue(0);
	}

	@Test
	public void closedLoadingSkinPreviewFreesTheLoadSlot() {
		SkinPreview loading = new SkinPreview(), next = new SkinPreview();
		loading.setModel("objects/player-ball.object", 1);
		next.setModel("objects/player-ball.object", 2);
		loading.update(0f);
		next.update(0f);
		// While the first preview holds the loading slot, the second one waits and does not ask
		// for init.
		assertFalse(next.needsInit());
		loading.dispose();
		next.update(0f);
		// Disposing the preview that was still loading frees the slot, so the next update lets the
		// waiting preview start.
		assertTrue(next.needsInit());
		next.dispose();
	}

	@Test
	public void pointSpritesKeepOneGroupPerTextureAndShader() {
		Graphics graphics = Gdx.graphics;
		// The Graphics stub is in place only while the batch is built and is put back right
		// afterwards.
		Gdx.graphics = stub(Graphics.class, "graphics");
		PointSpriteBatch batch = new PointSpriteBatch(new PerspectiveCamera());
		Gdx.graphics = graphics;
		ShaderProgram first = new ShaderProgram("", ""), second = new ShaderProgram("", "");
		for (int frame = 0; frame < 3; frame++) {
			batch.setTexture(null, first);
			batch.setTexture(null, second);
		}
		// Switching between the same two texture and shader pairs over three frames still leaves
		// exactly two groups.
		assertEquals(2, batch.groups.size);
	}

	@Test
	public void fullReviveRingShowsTheWholeImageUpright() {
		// The region spans u 0 to 1 and v 0.25 to 0.75.
		TextureRegion region = new TextureRegion() {
			@Override public float getV() { return 0.25f; }
			@Override public float getU2() { return 1f; }
			@Override public float getV2() { return 0.75f; }
		};
		float[][] drawn = new float[1][];
		Graphics graphics = Gdx.graphics;
		Gdx.graphics = stub(Graphics.class, "graphics");
		// This batch copies the vertices it is handed instead of drawing them, so the test can
		// read them back.
		SpriteBatch batch = new SpriteBatch(4, new ShaderProgram("", "")) {
			@Override public void draw(Texture texture, float[] vertices, int offset, int count) {
				drawn[0] = Arrays.copyOfRange(vertices, offset, offset + count);
			}
		};
		Gdx.graphics = graphics;
		RadialWipeSprite ring = new RadialWipeSprite(region, 0f, 0f, 10f, 10f, true);
		ring.setProgress(1f);
		ring.draw(batch, 0f, 0f, 10f, 10f);
		// four quads of four vertices (x, y, colour, u, v); the screen's bottom takes the region's v2
		assertEquals(80, drawn[0].length);
		// For each vertex, v = 0.75 - 0.05 y: the bottom (y = 0) gets 0.75 and the top (y = 10)
		// gets 0.25, which puts the image upright.
		for (int i = 0; i < 80; i += 5) assertEquals(0.75f - 0.05f * drawn[0][i + 1], drawn[0][i + 4], 1e-6f);
	}
}
