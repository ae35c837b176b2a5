// Stand-in for the Unisound oral-evaluation SDK (not served by any registry; a speech-scoring service that can't be
// rebuilt). This is the session interface the app's screens drive; OralEvalSDKFactory holds the stand-in session.
package com.unisound.edu.oraleval.sdk.sep15;

public interface IOralEvalSDK {
    /** Ends the recording; the score arrives through ICallback.onStop. */
    void stop();

    /** Drops the recording without a score; ICallback.onCancel follows. */
    void cancel();

    enum EndReason { UserAction, Cancel }

    enum OfflineSDKError { NoError }

    /** The SDK's callbacks, all on the main thread. */
    interface ICallback {
        void onStartOralEval();

        void onStart(IOralEvalSDK sdk, int delay);

        void onVolume(IOralEvalSDK sdk, int volume);

        void onAudioData(IOralEvalSDK sdk, byte[] data, int offset, int length);

        void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int length);

        void onAsyncResult(IOralEvalSDK sdk, String result);

        void onStop(IOralEvalSDK sdk, String result, boolean recordFinished, String recordPath, EndReason reason);

        void onCancel();

        void onError(IOralEvalSDK sdk, SDKError error, OfflineSDKError offlineError);
    }
}
