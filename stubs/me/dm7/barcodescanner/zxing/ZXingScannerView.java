// Stand-in for me.dm7.barcodescanner:zxing (ZXingScannerView), which is not served. A plain view with no camera
// device behind it: startCamera/stopCamera track whether scanning is on, the flash can be toggled only while the
// camera is on (as the real view, which throws without an open camera), and no frame, so no result, ever arrives.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraOn;
    private boolean flashOn;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
        flashOn = false;
    }

    public void toggleFlash() {
        if (!cameraOn) {
            throw new IllegalStateException("camera is not open");
        }
        flashOn = !flashOn;
    }

    public boolean getFlash() {
        return flashOn;
    }
}
