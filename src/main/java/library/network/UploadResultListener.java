package library.network;

/**
 * The same callback as ResultListener, under the name SmsValidationFragment implements.
 */
public interface UploadResultListener extends ResultListener {
}
