package upload

/**
 * Result of a file upload. May be called on a worker thread.
 */
interface UploadProgressCallback {
    /**
     * url: where the uploaded file can be read from.
     */
    fun onSuccess(url: String) {
    }
}
