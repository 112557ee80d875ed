/*
 * Plays a Hard match until a point is scored and play is between rallies, then destroys the
 * MIDlet. It checks that a new canvas restores the level, scores and ball position, offers
 * "Contnue" and resumes into pause state 2.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest
{
    @Test(timeout = 60000)
    public void aMatchEndedByTheHostComesBackOnTheNextStart() throws Exception
    {
        SolvatecCanvas game = Host.hardMatch();
        Host.press(game, -1);
        // When the right side serves, the loop also waits until serveTimer reaches 20.
        while(game.scores[0] + game.scores[1] == 0 || game.rallyStarted != 0 || game.ballSide == 1 && game.serveTimer < 20)
            Thread.sleep(5);
        Host.midlet.destroyApp(true);
        SolvatecCanvas next = new SolvatecCanvas(Host.midlet.display, Host.midlet);
        assertEquals(2, next.level);
        assertArrayEquals(game.scores, next.scores);
        assertEquals(game.ballPos.x, next.ballPos.x);
        assertEquals(game.ballPos.y, next.ballPos.y);
        next.keyPressed(42);
        assertEquals("Contnue", next.menu.items[0]);
        next.keyPressed(42);
        assertEquals(2, next.screenState);
    }
}
