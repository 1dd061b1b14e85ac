/*
 * Starts the game in a second JVM whose working folder is a new temporary one, and waits for a
 * line in that JVM's output. In the child JVM, main starts the desktop launcher while a daemon
 * thread, drive, plays the game. drive posts every game access to the render thread through gl and
 * waits for it. It checks the built level, the drawn frame, a promo banner fetched from a loopback
 * HTTP server and cached, and the promo dialog's button. It sets passed and then exits the app,
 * which lets main print the line the parent is looking for.
 */
package com.vellelia.game9;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The real game in its LWJGL3 window (Xvfb in CI), started by desktop.DesktopLauncher in a JVM of its own
 * whose working folder (the game's local storage) is a new temporary one; main plays it from a second thread.
 */
public class DesktopWindowTest {
	/**
	 * The promo's destination; the parent looks for it, followed by "&referrer=", in the child's
	 * output.
	 */
	static final String DEST = "market://details?id=com.example.other";
	/**
	 * Set on the driver thread and read on the main thread after the window closes, hence
	 * volatile.
	 */
	static volatile boolean passed;

	@Test
	public void gameBuildsLevelAndShowsDownloadedPromo() throws Exception {
		File dir = Files.createTempDirectory("game9").toFile(), log = new File(dir, "out.txt");
		// Starts the same java binary on the same classpath, running this class's main; both
		// output streams go to out.txt in the temporary folder.
		Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				getClass().getName()).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// A hung window is killed after 50 s, and then ended is false.
		boolean ended = game.waitFor(50, TimeUnit.SECONDS);
		game.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()));
		// The folder is deleted before the assertions, so it is removed even when they fail.
		new FileHandle(dir).deleteDirectory();
		// The child's whole output is the failure message, so any stack trace it printed shows up
		// in the report.
		assertTrue(out, ended && out.contains("window test passed"));
		// The promo's button handed its tracked link to the EventSink
		assertTrue(out, out.contains("[phone] open " + DEST + "&referrer="));
	}

	public static void main(String[] args) {
		Thread driver = new Thread(DesktopWindowTest::drive);
		// As a daemon, the driver cannot keep the JVM alive once the launcher returns.
		driver.setDaemon(true);
		driver.start();
		try {
			desktop.DesktopLauncher.main(args);
			// the window closed and the JVM lives on
			if (passed) System.out.println("window test passed");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The exit is explicit because the JVM would otherwise keep running after the window
		// closes.
		System.exit(0);
	}

	static void drive() {
		try {
			while (Gdx.app == null) Thread.sleep(50);
			assertTrue(until(15000, () -> !Game9.loading));
			Thread.sleep(500);
			gl(() -> {
				assertTrue(GameAssets.pointSpriteShader.isCompiled());
				assertTrue(GameAssets.pointSpriteShader.getVertexShaderSource()
						.endsWith(Gdx.files.internal("shaders/patricle-point-sprite-3d.vert").readString()));
				assertEquals(0, Settings.stage.getValue());
				assertTrue(World.diskTotal >= 5 && World.diskTotal <= 8);
				// The level holds four fixed objects plus one object per disk.
				assertEquals(4 + World.diskTotal, World.objects.size());
				for (ModelEntity entity : World.objects)
					for (ShadedMesh part : entity.parts) assertTrue(part.shader.isCompiled());
				return null;
			});
			// The axis and disks fill the centre column, apart from the text rows; the sides show the background
			Pixmap frame = frame();
			int bare = 0;
			// This samples rows y = 40, 60, … 900, which is 44 rows, at x = 150, 300 and 450.
			for (int y = 40; y < 920; y += 20) {
				int c = frame.getPixel(300, y), l = frame.getPixel(150, y), r = frame.getPixel(450, y);
				boolean same = true;
				// Shifts 8, 16 and 24 take the three colour bytes of an RGBA8888 pixel and skip
				// alpha. A row is bare only if the centre is within 8 of the mean of the two sides
				// in every channel.
				for (int s = 8; s < 32; s += 8) same &= Math.abs((c >>> s & 255) - ((l >>> s & 255) + (r >>> s & 255)) / 2) <= 8;
				if (same) bare++;
			}
			assertTrue(bare + " of 44 rows show only the background", bare < 22);

			// A promo banner comes through Gdx.net from a loopback server and is cached in local storage
			Pixmap banner = new Pixmap(64, 32, Pixmap.Format.RGBA8888);
			banner.setColor(Color.MAGENTA);
			banner.fill();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			new PixmapIO.PNG().write(png, banner);
			AtomicInteger requests = new AtomicInteger();
			// Port 0 lets the system pick a free port, which is read back for the URL.
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/promo/banner.png", exchange -> {
				requests.incrementAndGet();
				exchange.sendResponseHeaders(200, png.size());
				exchange.getResponseBody().write(png.toByteArray());
				exchange.close();
			});
			server.start();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/promo/banner.png";
			gl(() -> { CrossPromo.add(2, DEST, "", url); return null; });
			FileHandle cached = Gdx.files.local("com.vellelia/img/promo-banner.png");
			// Polled on the render thread until the whole PNG has been written to local storage.
			assertTrue(until(5000, () -> cached.length() == png.size()));
			assertArrayEquals(png.toByteArray(), cached.readBytes());
			assertTrue(until(3000, () -> CrossPromo.findFirstOfType(2).bannerImage.texture != null));
			// A second promo with the same banner takes it from the cache
			gl(() -> { CrossPromo.add(1, DEST, "", url); return null; });
			assertTrue(until(3000, () -> CrossPromo.findFirstOfType(1).bannerImage.texture != null));
			// Only one HTTP request for two promos: the second banner came from the cache.
			assertEquals(1, requests.get());

			// The game's own knobs: promos from the first level on, no interstitial delay, no rewarded video
			gl(() -> {
				Game9.adSessionLimit.setValue(-1);
				Game9.adDelayLow.setValue(-1);
				Game9.adReady = false;
				return null;
			});
			// Hold until the ball hits a disk, then tap: a revive, or the restart that shows the promo
			for (int run = 0; !promoShown(); run++) {
				assertTrue("no promo dialog", run < 6);
				int fails = gl(() -> Game9.failCount);
				touch(true, 300);
				until(4000, () -> Game9.failCount > fails);
				touch(false, 300);
				Thread.sleep(300);
				tap(300);
			}
			// Its button opens the link and closes the dialog
			tap(472);
			assertNull(gl(() -> CrossPromo.findFirstOfType(1)));
			assertFalse(promoShown());
			passed = true;
		} catch (Throwable t) {
			(t instanceof ExecutionException ? t.getCause() : t).printStackTrace();
		} finally {
			// Exit is posted to the render thread. Once the window closes, DesktopLauncher.main
			// returns and main can report the result.
			Gdx.app.postRunnable(Gdx.app::exit);
		}
	}

	// The banner fills the dialog's upper half
	static boolean promoShown() throws Exception {
		// >>> 8 drops the alpha byte of the RGBA8888 pixel, leaving the RGB of the magenta banner.
		return frame().getPixel(100, 685) >>> 8 == 0xff00ff;
	}

	// A finger at (300, y) of the 600 x 960 window
	static void touch(boolean down, int y) throws Exception {
		gl(() -> {
			Gdx.input.setCursorPosition(300, y);
			// The cursor is moved first, and then the touch goes straight to the current input
			// processor with pointer 0 and button 0.
			return down ? Gdx.input.getInputProcessor().touchDown(300, y, 0, 0) : Gdx.input.getInputProcessor().touchUp(300, y, 0, 0);
		});
	}

	static void tap(int y) throws Exception {
		touch(true, y);
		Thread.sleep(150);
		touch(false, y);
		Thread.sleep(300);
	}

	// One more frame drawn and read back, bottom row first
	static Pixmap frame() throws Exception {
		return gl(() -> {
			Gdx.app.getApplicationListener().render();
			return Pixmap.createFromFrameBuffer(0, 0, 600, 960);
		});
	}

	/**
	 * Runs the task on the render thread and blocks for up to 10 s. A failure there comes back as
	 * ExecutionException, and a timeout throws TimeoutException.
	 */
	static <T> T gl(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Gdx.app.postRunnable(future);
		return future.get(10, TimeUnit.SECONDS);
	}

	// Waits up to ms for the check, run on the render thread, to hold
	static boolean until(long ms, Callable<Boolean> check) throws Exception {
		// The check runs once per 50 ms and returns false once the deadline has passed without the
		// check holding.
		for (long end = System.currentTimeMillis() + ms; !gl(check); Thread.sleep(50))
			if (System.currentTimeMillis() > end) return false;
		return true;
	}
}
