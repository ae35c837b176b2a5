// Stand-in for CameraX (androidx.camera:camera-core), which is not served: a bound camera.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
