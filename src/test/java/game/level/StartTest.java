/*
 * Starts the game in the emulator, scrolls the opening carousel down one item, confirms it and
 * answers the music question with the right soft key. The answer, 0, is found in settings[0] and
 * in byte 1 of record 1, and after a restart the game reads it back as 0.
 */
package game.level;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import emulator.InEmulator;

@RunWith(InEmulator.class)
public class StartTest {

    @After
    public void quit() {
        stop();
    }

    @Test
    public void opensThroughCarouselAndMusicQuestionToMainMenu() throws Exception {
        start();
        waitState(60);
        unnamed.GameCarousel carousel = carousel();
        key(DOWN);
        for (int t = 0; carousel.selectedIndex != 1; t += 20) {
            assertTrue("the carousel scrolls", t < 5000);
            Thread.sleep(20);
        }
        key(FIRE);
        assertNull(carousel());
        waitState(8);
        key(RIGHT_SOFT);
        waitState(12);
        assertEquals(0, game().settings[0]);
        assertEquals("the answer is saved", 0, record(1)[1]);
        restart();
        waitState(60);
        key(FIRE);
        waitState(8);
        assertEquals("and there after a restart", 0, game().settings[0]);
    }
}
