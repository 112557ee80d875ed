/*
 * Checks that the Level and Sound items change their labels and are written to storage, where a
 * freshly built canvas reads them back, and that About opens state 10 and key 35 leaves it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void levelCyclesAndIsSaved() throws Exception
    {
        SolvatecCanvas game = Host.menu();
        String[] labels = {"Level: Normal", "Level: Hard", "Level: Easy"};
        for(int i = 0; i < 3; i++)
        {
            Host.choose(game, 1);
            assertEquals(labels[i], game.menu.items[1]);
            // Each choice steps Easy 0 to Normal 1, Hard 2 and back to 0; a new canvas loads the
            // saved value, so i = 0 expects 1.
            assertEquals((i + 1) % 3, new SolvatecCanvas(Host.midlet.display, Host.midlet).level);
        }
    }

    @Test
    public void soundOffPlaysNothingAndIsSaved() throws Exception
    {
        SolvatecCanvas game = Host.menu();
        Host.choose(game, 3);
        assertEquals("Sound: Off", game.menu.items[3]);
        SolvatecCanvas.currentClip = null;
        SolvatecCanvas.playTrack(2, true);
        assertNull(SolvatecCanvas.currentClip);
        // Setting the static to 1 before building a canvas shows that the constructor reloads the
        // saved off value.
        SolvatecCanvas.soundOn = 1;
        new SolvatecCanvas(Host.midlet.display, Host.midlet);
        assertEquals(0, SolvatecCanvas.soundOn);
        Host.choose(game, 3);
        assertEquals("Sound: On", game.menu.items[3]);
        assertNotNull(SolvatecCanvas.currentClip);
    }

    @Test
    public void aboutShowsAndGoesBack() throws Exception
    {
        SolvatecCanvas game = Host.menu();
        Host.choose(game, 4);
        assertEquals(10, game.screenState);
        assertNotNull(game.p2pImage);
        assertTrue(Host.litPixels() > 0);
        Host.press(game, 35);
        assertEquals(3, game.screenState);
    }
}
