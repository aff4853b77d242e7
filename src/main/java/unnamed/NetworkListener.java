/*
 * Three callbacks that report completion, cancellation, or failure with its exception.
 */
package unnamed;

interface NetworkListener {
    void onDone();

    void onCancel();

    void onError(Exception exception);
}
