package game.level;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emulator.InEmulator;

@RunWith(InEmulator.class)
public class StartTest {

    @Test
    public void opensThroughCarouselAndMusicQuestionToMainMenu() throws Exception {
        start();
        waitState(60);
        unnamed.GameCarousel carousel = scene();
        key(DOWN);
        Thread.sleep(1000);
        assertEquals(1, carousel.selectedIndex);
        key(FIRE);
        assertNull(scene());
        waitState(8);
        key(RIGHT_SOFT);
        waitState(12);
        assertEquals(0, game().levelIndex[0]);
    }
}
