/*
 * On its own thread, closes an HTTP connection, then its output stream, then its input stream,
 * using GameScreen's close helpers.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class HttpWorker extends Thread {

    HttpConnection connection;
    OutputStream output;
    InputStream input;

    public final void run() {
        GameScreen.close(connection);
        GameScreen.close(output);
        GameScreen.closeInput(input);
    }
}
