/*
 * Gives views a SurfaceHolder whose canvas draws straight into the 320x320 screen bitmap, so a
 * test can read the drawn pixels back. Each lockCanvas returns a new Canvas on that same bitmap,
 * and posting does nothing, so every frame lands immediately and overwrites the last one.
 * Callback, size and format calls are ignored. shows polls the bitmap while other code keeps
 * painting into it.
 */
package com.gartalin.MusicPlayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The host's screen, which Robolectric does not give: a holder whose canvas paints into a Bitmap. */
class BitmapHolder implements SurfaceHolder {
    final Bitmap screen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);

    /** Waits up to five seconds for a frame that holds a colour near one of colors within the area. */
    boolean shows(Rect area, Iterable<Integer> colors) throws InterruptedException {
        // Checks every pixel of area against every colour, then sleeps 50 ms and looks again; 100
        // rounds make the five seconds. The bitmap is read afresh each round, so a frame drawn in
        // the meantime is seen on the next pass.
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (int y = area.top; y < area.bottom; y++)
                for (int x = area.left; x < area.right; x++)
                    for (int color : colors)
                        if (near(screen.getPixel(x, y), color))
                            return true;
        return false;
    }

    /* The same colour, give or take the shade that anti-aliasing makes. */
    private static boolean near(int a, int b) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha. Each byte
        // may differ by up to 0x30: 0xFF102030 and 0xFF403020 still count as near, because red
        // differs by exactly 0x30.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 0x30)
                return false;
        return true;
    }

    @Override public Canvas lockCanvas() { return lockCanvas(null); }
    /**
     * Ignores dirty and always paints over the whole bitmap, so a partial redraw is never clipped.
     */
    @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
    /**
     * Nothing needs posting, because the Canvas already drew into screen.
     */
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Surface getSurface() { return null; }
    /**
     * Matches the bitmap's size, so anything that sizes its drawing from this frame fills the
     * whole bitmap.
     */
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 320); }
}
