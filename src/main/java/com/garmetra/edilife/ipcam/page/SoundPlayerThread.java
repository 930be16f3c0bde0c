/*
 * Plays the preview of the sound selected on a PushSoundPage, off the UI thread. It first stops
 * and releases the page's current player so that previews do not overlap. It then creates and
 * starts a player for the raw clip that matches selectedSound 1 to 6. For 0 or any other value
 * nothing plays and the page's player stays null.
 */
package com.garmetra.edilife.ipcam.page;

import android.media.MediaPlayer;

import com.garmetra.edilife.R;

class SoundPlayerThread extends Thread {
    final PushSoundPage soundPage;

    SoundPlayerThread(PushSoundPage soundPage1) {
        super();
        soundPage = soundPage1;
    }

    @Override
    public void run() {
        if (soundPage.mediaPlayer != null) {
            soundPage.mediaPlayer.stop();
            soundPage.mediaPlayer.release();
            soundPage.mediaPlayer = null;
        }
        // The value is read when the thread runs, so it uses whatever onSoundSelected last stored.
        switch (soundPage.selectedSound) {
            case 1:
                soundPage.mediaPlayer = MediaPlayer.create(soundPage.getContext(), R.raw.sound1);
                soundPage.mediaPlayer.start();
                return;
            case 2:
                soundPage.mediaPlayer = MediaPlayer.create(soundPage.getContext(), R.raw.sound2);
                soundPage.mediaPlayer.start();
                return;
            case 3:
                soundPage.mediaPlayer = MediaPlayer.create(soundPage.getContext(), R.raw.sound3);
                soundPage.mediaPlayer.start();
                return;
            case 4:
                soundPage.mediaPlayer = MediaPlayer.create(soundPage.getContext(), R.raw.sound4);
                soundPage.mediaPlayer.start();
                return;
            case 5:
                soundPage.mediaPlayer = MediaPlayer.create(soundPage.getContext(), R.raw.sound5);
                soundPage.mediaPlayer.start();
                return;
            case 6:
                soundPage.mediaPlayer = MediaPlayer.create(soundPage.getContext(), R.raw.sound6);
                soundPage.mediaPlayer.start();
                return;
            default:
                return;
        }
    }
}
