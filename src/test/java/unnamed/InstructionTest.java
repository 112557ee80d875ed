/*
 * Opens Instruction, the menu's third item, then pages with key 42: help text in state 5,
 * helpTextPos 1000, then state 10; key 35 returns to the menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class InstructionTest
{
    @Test
    public void pagesTheHelpTextThenControlsThenAbout() throws Exception
    {
        SolvatecCanvas game = Host.menu();
        Host.press(game, -2);
        Host.press(game, -2);
        Host.press(game, 42);
        assertEquals(5, game.screenState);
        assertTrue(game.helpScrollPos > 0);
        assertTrue(Host.litPixels() > 0);
        Host.press(game, 42);
        assertEquals(1000, game.helpTextPos);
        Host.press(game, 42);
        assertEquals(10, game.screenState);
        Host.press(game, 35);
        assertEquals(3, game.screenState);
    }
}
