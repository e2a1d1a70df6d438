// Stand-in for the maker's 4-pin audio-jack library (com.audioComm), which no registry serves:
// the result of one exchange with the reader.
package com.audioComm.audioDevice;

public class ReadResult {
    /** 0 for success, otherwise the failure. */
    public int flag;
    /** The reader's answer. */
    public byte[] data;

    ReadResult(int flag, byte[] data) {
        this.flag = flag;
        this.data = data;
    }
}
