/*
 * Plays one MIDI track at a time, cut from a single "music" resource that is read into memory on
 * first use. The Player sits in a static field. Starting a track, or changing the volume through
 * playCurrent, closes that Player and builds a fresh one from the track's slice.
 */
package game.level;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.data.Resources;

public class MusicPlayer {
    static Player player = null;
    /**
     * Stays -1 until playTrack sets a track. A playCurrent before that fails in createPlayer on
     * offsets[-1] and plays nothing.
     */
    int track = -1;
    byte[] midiData;
    /**
     * Loop count per track for setLoopCount: -1 repeats without end, and tracks 5 and 6 play once.
     */
    int[] loopCounts = {
        -1, -1, -1, -1, -1, 1, 1
    };
    ByteArrayInputStream midiStream;

    private Player createPlayer(int index, String type) {
        // start offsets of each track inside the "music" resource; the last entry is its total size
        short[] offsets = {
            0, 2644, 6989, 9916, 12688, 17656, 18807, 19351
        };
        Player p = null;
        try {
            if (midiData == null) {
                midiData = new byte[offsets[offsets.length - 1]];
                Resources.readResource(midiData, "music", 1);
            }
            // Track index spans offsets[index] to offsets[index + 1]; track 1, for example, is 6989 - 2644 =
            // 4345 bytes.
            midiStream = new ByteArrayInputStream(midiData, offsets[index],
                offsets[index + 1] - offsets[index]);
            p = Manager.createPlayer(midiStream, type);
            p.realize();
        }
        catch (Exception e) {
            e.printStackTrace();
            p = null; // no track to play: the callers then stay silent
        }
        return p;
    }

    private void startPlayer(Player p) {
        try {
            p.start();
        }
        catch (Exception e) {
        }
    }

    public void playTrack(int newTrack, int volume) {
        if (newTrack == track) {
            return;
        }
        stopPlayer();
        // track is updated even when volume is 0, so a later playTrack with the same track returns
        // at once; playCurrent is what starts it then.
        track = newTrack;
        if (volume > 0) {
            player = createPlayer(track, "audio/midi");
            if (player == null) {
                return;
            }
            // Volume is scaled by 20 into the 0 to 100 range of VolumeControl, so volume 5 gives
            // 100.
            player.setLoopCount(loopCounts[track]);
            ((VolumeControl) player.getControl("VolumeControl"))
                .setLevel(volume * 20);
            startPlayer(player);
        }
    }

    public void restartIfFinished() {
        // Only looping tracks are restarted; a track that plays once stays stopped after it ends.
        if (player != null && player.getState() != Player.STARTED &&
            loopCounts[track] == -1) {
            startPlayer(player);
        }
    }

    public void playCurrent(int volume) {
        if (volume > 0) {
            stopPlayer();
            player = createPlayer(track, "audio/midi");
            if (player == null) {
                return;
            }
            player.setLoopCount(loopCounts[track]);
            ((VolumeControl) player.getControl("VolumeControl"))
                .setLevel(volume * 20);
            startPlayer(player);
        }
        else {
            stopPlayer();
        }
    }

    public void stopPlayer() {
        try {
            if (player != null) {
                // A closed Player cannot be reused, so playing again always goes through
                // createPlayer.
                player.close();
                player = null;
            }
        }
        catch (Exception e) {
        }
    }
}
