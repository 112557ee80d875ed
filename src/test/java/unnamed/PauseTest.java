/*
 * Starts a match, then shows a Form so the canvas is hidden and the match moves to pause state 2.
 * A MIDlet pause and start keep the same canvas, the ball stays put while paused, key 42 resumes,
 * and the menu's "Contnue" item returns to pause with scores and ball intact.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest
{
    @Test
    public void hidingTheCanvasPausesTheMatchAndContinueBringsItBack() throws Exception
    {
        SolvatecCanvas game = Host.menu();
        Host.choose(game, 0);
        Host.press(game, -1);
        Thread.sleep(150);
        // Making another Displayable current hides the canvas, which puts the match in pause state
        // 2.
        Host.midlet.display.setCurrent(new Form("Call"));
        Thread.sleep(100);
        assertEquals(2, game.screenState);
        MIDletAccess access = MIDletBridge.getMIDletAccess(Host.midlet);
        access.pauseApp();
        access.startApp();
        assertSame(game, Host.midlet.game);
        Host.midlet.display.setCurrent(game);
        int x = game.ballPos.x;
        int y = game.ballPos.y;
        Thread.sleep(200);
        assertEquals(2, game.screenState);
        assertEquals(x, game.ballPos.x);
        assertEquals(y, game.ballPos.y);
        Host.press(game, 42);
        assertEquals(0, game.screenState);
        Host.press(game, 35);
        assertEquals(3, game.screenState);
        assertEquals("Contnue", game.menu.items[0]);
        int[] scores = (int[])game.scores.clone();
        x = game.ballPos.x;
        Host.choose(game, 0);
        assertEquals(2, game.screenState);
        assertArrayEquals(scores, game.scores);
        assertEquals(x, game.ballPos.x);
        Host.press(game, 42);
        assertEquals(0, game.screenState);
    }
}
