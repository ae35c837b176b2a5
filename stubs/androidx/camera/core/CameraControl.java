// Stand-in for CameraX (androidx.camera:camera-core), which is not served: controls of a bound camera.
package androidx.camera.core;

public interface CameraControl {
    void enableTorch(boolean torch);
}
