// Stand-in for the audio jack with the card reader plugged in: what AudioTrack plays reaches
// standin.CardReader, and its answer frames come back through AudioRecord. Installed by
// plugIntoAudioJack() in each test, as Robolectric resets its audio shadows between tests.
package standin;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public final class AudioJack {
    /** Answer frames on their way to the microphone. */
    private static final LinkedBlockingQueue<byte[]> heard = new LinkedBlockingQueue<byte[]>();

    private AudioJack() {
    }

    /** Connects the reader to the phone's speaker and microphone, with its answers reset. */
    public static void plugIntoAudioJack() {
        CardReader.reset();
        heard.clear();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, final byte[] played, AudioFormat format) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            CardReader.deliver(played, new CardReader.Link() {
                                public void send(byte[] frame) {
                                    heard.add(frame);
                                }
                            });
                        } catch (Exception e) {
                            // the answer was cut off
                        }
                    }
                }).start();
            }
        });
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                byte[] frame;
                try {
                    frame = heard.poll(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return 0;
                }
                if (frame == null) {
                    return 0;
                }
                System.arraycopy(frame, 0, audioData, offset, frame.length);
                return frame.length;
            }
        });
    }
}
