package library.network;

/**
 * Receives the reply of a FormRequest or MultipartUploader together with the caller's request code.
 */
public interface ResultListener {
    /**
     * result is null when a MultipartUploader upload fails; requestCode tells the caller's
     * requests apart.
     */
    void onUploadResult(String result, int requestCode);
}
