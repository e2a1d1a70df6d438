// Stand-in for the maker's 4-pin audio-jack library (com.audioComm), which no registry serves:
// the audio settings of one kind of phone.
package com.audioComm.config;

public class PhonePrefer {
    private final int minVoiceVolume;

    PhonePrefer(int minVoiceVolume) {
        this.minVoiceVolume = minVoiceVolume;
    }

    /** The lowest music volume at which the reader hears the phone. */
    public int getMinVoiceVolume() {
        return minVoiceVolume;
    }
}
