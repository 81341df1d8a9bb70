/*
 * Stand-in for android.app.wallpaper.WallpaperDescription, a framework class from Android SDK 36 that the
 * SDK 35 framework jar of Robolectric lacks: Robolectric 4.18.1's ShadowWallpaperManager names it in method
 * signatures, so without it WallpaperManager cannot even be loaded under Robolectric on SDK 35. For the tests
 * only; the shadow calls none of its members on SDK 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
