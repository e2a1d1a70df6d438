// Stand-in for the maker's 4-pin audio-jack library (com.audioComm), which no registry serves:
// the audio device that carries packets to the reader in the jack (here standin.CardReader).
package com.audioComm.audioDevice;

import java.util.List;

import standin.CardReader;

public class AudioDevice {
    private static final AudioDevice INSTANCE = new AudioDevice();
    private volatile boolean open = false;
    private int timeoutMs = 10000;

    private AudioDevice() {
    }

    public static AudioDevice getInstance() {
        return INSTANCE;
    }

    /** The real library keeps its logs on the SD card; nothing is kept here. */
    public void setSdcardPath() {
    }

    public void setLogcat(boolean logcat, boolean file) {
    }

    /** @return 0 when the device opened */
    public int open() {
        open = true;
        return 0;
    }

    public void close() {
        open = false;
    }

    public void setAsyncTimeout(int ms) {
        timeoutMs = ms;
    }

    /** Sends the packets and waits for the reader's first answer frame; flag 0 on success. */
    public ReadResult interacte(int mode, byte[] packets) {
        if (!open) {
            return new ReadResult(1, null);
        }
        List<byte[]> answer = CardReader.answer(packets);
        boolean answered = !answer.isEmpty() && CardReader.PAUSE_MS <= timeoutMs;
        try {
            Thread.sleep(answered ? CardReader.PAUSE_MS : timeoutMs);
        } catch (InterruptedException e) {
            return new ReadResult(3, null);
        }
        if (!answered) {
            return new ReadResult(2, null);
        }
        return new ReadResult(0, answer.get(0));
    }
}
