/*
 * Plays a preview of the sound chosen on PushSoundPage on its own thread. It first stops and
 * releases any player the page holds. Then, for index 1 to 6, it creates and starts a MediaPlayer
 * on the matching raw resource and stores it back on the page so the next preview can stop it.
 * Index 0 plays nothing, so choosing it only silences the previous preview.
 */
package com.garmetra.edilife.smartplug.page;

import android.media.MediaPlayer;

import com.garmetra.edilife.R;

class SoundPlayThread extends Thread {

    final PushSoundPage host;

    SoundPlayThread(PushSoundPage host) {
        this.host = host;
    }

    @Override
    public void run() {
        if(host.getPlayer() != null) {
            host.getPlayer().stop();
            host.getPlayer().release();
            // Nulling the page's reference marks that no player is held, so a released player is
            // never stopped again.
            host.setPlayer(null);
        }
        switch (host.getSelectedSound()) {
            case 0 :
                break;
            case 1 :
                host.setPlayer(MediaPlayer.create(host.getContext(), R.raw.sound1));
                host.getPlayer().start();
                break;
            case 2 :
                host.setPlayer(MediaPlayer.create(host.getContext(), R.raw.sound2));
                host.getPlayer().start();
                break;
            case 3 :
                host.setPlayer(MediaPlayer.create(host.getContext(), R.raw.sound3));
                host.getPlayer().start();
                break;
            case 4 :
                host.setPlayer(MediaPlayer.create(host.getContext(), R.raw.sound4));
                host.getPlayer().start();
                break;
            case 5 :
                host.setPlayer(MediaPlayer.create(host.getContext(), R.raw.sound5));
                host.getPlayer().start();
                break;
            case 6 :
                host.setPlayer(MediaPlayer.create(host.getContext(), R.raw.sound6));
                host.getPlayer().start();
                break;
        }
    }
}
