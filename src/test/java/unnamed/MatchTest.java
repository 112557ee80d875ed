/*
 * Plays a Hard match as the left side. It checks that a serve waits for a key and that keys 51 and
 * 49 leave no motion once released. It then lets the rally run, serving each time the left side
 * holds the ball, until one side reaches six; key 42 then starts a new match at 0-0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest
{
    @Test
    public void aMatchIsPlayedToSixAndStartsAgain() throws Exception
    {
        SolvatecCanvas game = Host.hardMatch();
        assertEquals(2, game.level);
        assertEquals(0, game.screenState);
        assertArrayEquals(new int[] {0, 0}, game.scores);
        assertEquals(0, game.ballSide);
        Thread.sleep(200);
        assertEquals(0, game.rallyStarted);
        Host.press(game, 54);
        assertTrue(game.leftSlot > 0);
        Host.press(game, -1);
        Thread.sleep(300);
        assertEquals(1, game.rallyStarted);
        Host.press(game, 51);
        assertEquals(0, game.moveDir);
        Host.press(game, 49);
        assertEquals(0, game.moveDir);
        long start = System.currentTimeMillis();
        while(game.screenState == 0 && System.currentTimeMillis() - start < 90000)
        {
            if(game.rallyStarted == 0 && game.ballSide == 0)
                Host.press(game, -1);
            Thread.sleep(20);
        }
        // State 6 follows a left win, 7 a right win.
        assertEquals(game.scores[0] == 6 ? 6 : 7, game.screenState);
        assertEquals(6, Math.max(game.scores[0], game.scores[1]));
        Host.press(game, 42);
        assertEquals(0, game.screenState);
        assertArrayEquals(new int[] {0, 0}, game.scores);
    }
}
