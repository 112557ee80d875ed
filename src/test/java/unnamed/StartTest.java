/*
 * Checks start-up on a 128 by 160 screen: logo state 8 with its image and a clip, at least 2000 ms
 * before the main menu, the menu's five items, and the down and up keys moving the highlight.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void showsTheLogoThenTheMainMenu() throws Exception
    {
        SolvatecCanvas game = Host.start().game;
        assertEquals(128, game.width);
        assertEquals(160, game.height);
        assertEquals(8, game.screenState);
        assertNotNull(game.logoImage);
        assertNotNull(SolvatecCanvas.currentClip);
        Host.menu();
        assertTrue(System.currentTimeMillis() - game.introStartTime >= 2000);
        assertEquals(3, game.screenState);
        assertArrayEquals(new String[] {"New Game", "Level: Easy", "Instruction", "Sound: On", "About..."}, game.menu.items);
        // selectedY grows as the highlight moves down.
        int firstY = game.menu.selectedY;
        Host.press(game, -2);
        assertEquals(1, game.menu.selected);
        assertTrue(game.menu.selectedY > firstY);
        Host.press(game, -1);
        assertEquals(0, game.menu.selected);
    }
}
