package javax.microedition.media;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.control.VolumeControl;

/**
 * Test stand-in for MicroEmulator's Manager, ahead of it on the test class path. A MIDI player is
 * the emulator's own, but its VolumeControl keeps the level the game sets (the emulator's
 * forgets it), so a test can read the volume a track plays at.
 */
public final class Manager {

    public static Player createPlayer(InputStream stream, String type) {
        final MidiAudioPlayer midi = new MidiAudioPlayer();
        midi.open(stream, type);
        final Volume volume = new Volume();
        // Every Player call except getControl goes on to the emulator's MIDI player.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getControl")) {
                        // Only the short name matches; the full name
                        // javax.microedition.media.control.VolumeControl gives null.
                        return "VolumeControl".equals(args[0]) ? volume : null;
                    }
                    try {
                        return method.invoke(midi, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so callers see the player's own
                        // exception.
                        throw e.getCause();
                    }
                }
            });
    }

    static class Volume implements VolumeControl {
        int level;
        boolean muted;

        /**
         * Keeps the level as given, without clamping, so a test reads exactly what the game set.
         */
        public int setLevel(int level) {
            this.level = level;
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean muted) {
            this.muted = muted;
        }

        public boolean isMuted() {
            return muted;
        }
    }
}
