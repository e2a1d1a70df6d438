// Stand-in for the maker's 4-pin audio-jack library (com.audioComm), which no registry serves:
// raises the music volume for an exchange and puts it back afterwards.
package com.audioComm.audioDevice;

import android.content.Context;
import android.media.AudioManager;

public class AudioVolumeModifier {
    private final AudioManager audioManager;
    private int previousVolume = -1;

    public AudioVolumeModifier(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Keeps the volume it finds and raises it to at least min; 0 on success. */
    public int setRandomVolume(int min) {
        if (audioManager == null) {
            return 1;
        }
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (previousVolume < 0) {
            previousVolume = volume;
        }
        if (volume < min) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, min, 0);
        }
        return 0;
    }

    /** Puts back the volume kept by setRandomVolume. */
    public void recoverToPreviousVolume() {
        if (audioManager != null && previousVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
            previousVolume = -1;
        }
    }
}
