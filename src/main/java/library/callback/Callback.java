/*
 * Declares one no-argument method, onReady, that implementers receive as a notification.
 */
package library.callback;

public interface Callback {

	public void onReady();

}
