// Stand-in for the QPOS card reader, a device that these machines lack. It answers each request
// frame the way the reader's protocol does, with answers that whoever holds the reader (the
// example, a test) sets per command; its links to the phone are in stubs/robolectric and in the
// com.audioComm stand-in. Plain Java, compiled with the library for the audio-library stand-in.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CardReader {
    /** The reader answers this long after a request. */
    public static final long PAUSE_MS = 100;
    /** A second or later answer frame follows this long after the one before it. */
    public static final long NEXT_FRAME_MS = 1000;

    /** Answers that the holder set, by request cmd and subcmd. */
    private static final Map<Integer, List<byte[]>> answers = new HashMap<Integer, List<byte[]>>();

    /** Receives the answer frames, one at a time. */
    public interface Link {
        void send(byte[] frame) throws Exception;
    }

    private CardReader() {
    }

    /** Answers the request cmd subcmd with these frames (made by frame) from now on. */
    public static synchronized void setAnswer(int cmd, int subcmd, byte[]... frames) {
        answers.put(((cmd & 0xFF) << 8) | (subcmd & 0xFF), Arrays.asList(frames));
    }

    /** Forgets every answer that was set. */
    public static synchronized void reset() {
        answers.clear();
    }

    /**
     * One answer frame: 4D, length (5 + data + 1), 00, cmd, subcmd, status, data length, data,
     * and the XOR of all bytes before it.
     */
    public static byte[] frame(int cmd, int subcmd, int status, byte[] data) {
        byte[] frame = new byte[10 + data.length];
        int length = 5 + data.length + 1;
        frame[0] = 0x4D;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = 0x00;
        frame[4] = (byte) cmd;
        frame[5] = (byte) subcmd;
        frame[6] = (byte) status;
        frame[7] = (byte) (data.length >> 8);
        frame[8] = (byte) data.length;
        System.arraycopy(data, 0, frame, 9, data.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /**
     * The reader's answer frames to one request. A request that is no frame of protocol version
     * 00 comes back unchanged; a frame with no answer set is answered by its own cmd and subcmd,
     * status 00, no data.
     */
    public static synchronized List<byte[]> answer(byte[] request) {
        List<byte[]> frames = new ArrayList<byte[]>();
        boolean isFrame = request.length >= 9 && request[0] == 0x4D
                && 4 + ((request[1] & 0xFF) << 8) + (request[2] & 0xFF) == request.length;
        if (!isFrame || request[3] != 0x00) {
            frames.add(request.clone());
            return frames;
        }
        List<byte[]> set = answers.get(((request[4] & 0xFF) << 8) | (request[5] & 0xFF));
        if (set == null) {
            frames.add(frame(request[4], request[5], 0x00, new byte[0]));
        } else {
            frames.addAll(set);
        }
        return frames;
    }

    /** Answers the request over the link, with the pauses of a real reader. */
    public static void deliver(byte[] request, Link link) throws Exception {
        long pause = PAUSE_MS;
        for (byte[] frame : answer(request)) {
            Thread.sleep(pause);
            link.send(frame);
            pause = NEXT_FRAME_MS;
        }
    }
}
