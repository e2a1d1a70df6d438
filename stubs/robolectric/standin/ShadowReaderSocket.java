// Stand-in for the Bluetooth RFCOMM link to the card reader: a Robolectric shadow of every
// BluetoothSocket (listed in robolectric.properties) that carries the app's request frames to
// standin.CardReader and its answers back. A test can hold a connect or have the reader hang up.
package standin;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
    private static volatile boolean holdNextConnect = false;
    private static volatile boolean hangUp = false;
    private volatile boolean closed = false;
    private volatile boolean hungUp = false;

    /** The next connect waits until its socket is closed, and then fails. */
    public static void holdNextConnect() {
        holdNextConnect = true;
    }

    /** The reader at the other end of the link that is open now ends it. */
    public static void hangUp() {
        hangUp = true;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (holdNextConnect) {
            holdNextConnect = false;
            blockConnect();
        }
        super.connect();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "card reader");
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        super.close();
    }

    /** As on a real link, a read fails once the socket is closed and ends once the reader hangs up. */
    @Implementation
    @Override
    protected InputStream getInputStream() {
        final InputStream answers = super.getInputStream();
        return new FilterInputStream(answers) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                while (answers.available() == 0) {
                    if (closed) {
                        throw new IOException("socket closed");
                    }
                    if (hungUp) {
                        return -1;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return answers.read(buffer, offset, length);
            }
        };
    }

    /**
     * Reads each request the app writes and writes the reader's answers, until the socket
     * closes. A request is what arrived before the link fell quiet.
     */
    private void serve() {
        InputStream requests = getOutputStreamSink();
        final OutputStream answers = getInputStreamFeeder();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!closed) {
                if (hangUp) {
                    hangUp = false;
                    hungUp = true;
                    return;
                }
                int n = 0;
                try {
                    n = requests.available() > 0 ? requests.read(buffer) : 0;
                } catch (IOException e) {
                    // the thread that wrote last has ended: nothing more yet
                }
                if (n > 0) {
                    request.write(buffer, 0, n);
                } else if (request.size() > 0) {
                    CardReader.deliver(request.toByteArray(), new CardReader.Link() {
                        public void send(byte[] frame) throws IOException {
                            answers.write(frame);
                            answers.flush();
                        }
                    });
                    request.reset();
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // the app closed its end
        }
    }
}
