/*
 * Stand-in for Flutter's texture registry, not the real embedding: hands out entries backed by
 * real SurfaceTextures, with ids counting up from 1. Nothing is drawn on screen.
 */
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {

    private long nextId = 1;

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++);
    }

    public static class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;

        SurfaceTextureEntry(long id) {
            this.id = id;
            this.surfaceTexture = new SurfaceTexture(false);
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        public void release() {
            surfaceTexture.release();
        }
    }
}
