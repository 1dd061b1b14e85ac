package gl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's GL device under Robolectric, which has no EGL: libGDX's check for
 * OpenGL ES 2.0 passes, so AndroidLauncher comes up. No GL surface is made, so Game9.create is not
 * called, as on a phone before its surface. Use with instrumentedPackages =
 * "com.badlogic.gdx.backends.android".
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {

	@Implementation
	protected boolean checkGL20() {
		// The real checkGL20 asks EGL for an ES 2.0 config, but this one always returns true.
		return true;
	}
}
