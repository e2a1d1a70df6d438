// Stand-in for the maker's 4-pin audio-jack library (com.audioComm), which no registry serves:
// hands out the audio settings for a kind of phone.
package com.audioComm.config;

public class PhonePreferManager {
    /** The lowest music volume the reader hears, the same for every kind of phone here. */
    private static final int MIN_VOICE_VOLUME = 8;

    public static PhonePrefer getPhonePrefer(int kind) {
        return new PhonePrefer(MIN_VOICE_VOLUME);
    }
}
