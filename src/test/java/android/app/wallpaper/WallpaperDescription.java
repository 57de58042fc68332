package android.app.wallpaper;

/**
 * Host support, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class
 * in its method signatures, and SDK 35's android-all lacks it, so WallpaperManager cannot load.
 * This empty placeholder lets the shadow load; nothing on SDK 35 creates one.
 */
public final class WallpaperDescription {
	private WallpaperDescription() {
	}
}
