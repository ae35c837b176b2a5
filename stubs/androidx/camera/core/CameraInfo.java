// Stand-in for CameraX (androidx.camera:camera-core), which is not served: facts about a bound camera.
package androidx.camera.core;

public interface CameraInfo {
    boolean hasFlashUnit();
}
