// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the preview use case. It keeps its
// settings and the surface provider it is given; with no camera device no frame is ever produced.
package androidx.camera.core;

import android.util.Size;

public final class Preview {
    public interface SurfaceProvider {
    }

    private final Size targetResolution;
    private final int targetRotation;
    private SurfaceProvider surfaceProvider;

    private Preview(Size targetResolution, int targetRotation) {
        this.targetResolution = targetResolution;
        this.targetRotation = targetRotation;
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public Size getTargetResolution() {
        return targetResolution;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public static final class Builder {
        private Size resolution;
        private int rotation;

        public Builder setTargetResolution(Size size) {
            resolution = size;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(resolution, rotation);
        }
    }
}
