/*
 * Checks the game rules on one shared canvas whose thread is halted, calling tick, scorePoint and
 * the collision helpers directly. Positions are in 1/64 pixel, as x << 6 shows.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
    static SolvatecCanvas game;

    @BeforeClass
    public static void stopTheCanvasThread() throws Exception
    {
        game = Host.menu();
        // Clearing running stops the canvas loop; the sleep gives it time to see that, so the
        // direct calls below don't race it.
        game.running = false;
        Thread.sleep(100);
    }

    @Test
    public void lengthIsTheIntegerSquareRootAndNormalizeToScalesTo64()
    {
        // length truncates the root: (2,2) has root 8, about 2.83, giving 2.
        assertEquals(5, new Vector2(3, -4).length());
        assertEquals(2, new Vector2(2, 2).length());
        assertEquals(3, new Vector2(0, 3).length());
        Vector2 target = new Vector2(7, 7);
        new Vector2(0, -10).normalizeTo(target);
        assertEquals(0, target.x);
        assertEquals(-64, target.y);
        // The target is scaled to length 64: (30,40) has length 50, so 30*64/50 = 38.4 gives 38
        // and 40*64/50 = 51.2 gives 51. A zero vector leaves the target as it was.
        new Vector2(30, 40).normalizeTo(target);
        assertEquals(38, target.x);
        assertEquals(51, target.y);
        new Vector2().normalizeTo(target);
        assertEquals(38, target.x);
        assertEquals(51, target.y);
    }

    @Test
    public void listMenuStopsAtItsEndsAndSplitsLabelsAtTheColon()
    {
        ListMenu menu = new ListMenu("Solvatec", 3);
        // Row 0 is the -1/-2 key pair and row 1 the 50/56 pair; each pair moves up and down and
        // stops at items 0 and 2.
        int[][] keys = {{-1, -2}, {50, 56}};
        for(int k = 0; k < 2; k++)
        {
            menu.selected = 0;
            menu.moveSelection(keys[k][0]);
            assertEquals(0, menu.selected);
            for(int i = 0; i < 4; i++)
                menu.moveSelection(keys[k][1]);
            assertEquals(2, menu.selected);
            menu.moveSelection(keys[k][0]);
            assertEquals(1, menu.selected);
        }
        menu.setItem(1, "Sound: On");
        menu.setItem(2, "About...");
        // Indexes 3 and -1 fall outside the three items and are ignored; separatorIndex holds the
        // colon's position, 5 in "Sound: On", or -1 when there is none.
        menu.setItem(3, "Outside");
        menu.setItem(-1, "Outside");
        assertArrayEquals(new String[] {null, "Sound: On", "About..."}, menu.items);
        assertEquals(5, menu.separatorIndex[1]);
        assertEquals(-1, menu.separatorIndex[2]);
    }

    // Drops the ball from x (in pixels) onto the ground and scores the point as run() does.
    private static void dropBall(int x)
    {
        // Sets the ball 3000 units down with a downward speed of 300, then lets checkSideSwitch
        // see x before ticking.
        game.ballPos.set(x << 6, 3000);
        game.ballVel.set(0, 300);
        game.rallyStarted = 1;
        game.checkSideSwitch(x);
        while(game.goalPending == 0)
            game.tick();
        game.scorePoint();
    }

    @Test
    public void theGroundScoresForTheOtherSideAndTheScorerServes()
    {
        game.startRound(0);
        // 45 px lands on the left side, so the right side scores and serves from width -
        // serveOffset; the shift applies after the subtraction.
        dropBall(45);
        assertArrayEquals(new int[] {0, 1}, game.scores);
        assertEquals(1, game.ballSide);
        assertEquals(0, game.rallyStarted);
        assertEquals(game.width - game.serveOffset << 6, game.ballPos.x);
        dropBall(118);
        assertArrayEquals(new int[] {1, 1}, game.scores);
        assertEquals(0, game.ballSide);
        assertEquals(game.serveOffset << 6, game.ballPos.x);
        dropBall(118);
        assertArrayEquals(new int[] {2, 1}, game.scores);
    }

    @Test
    public void fourTouchesInARowByOneSideIsAFault()
    {
        game.startRound(0);
        for(int i = 0; i < 3; i++)
            game.registerHit(0);
        game.registerHit(1);
        assertEquals(0, game.hitStreak);
        for(int i = 0; i < 3; i++)
            game.registerHit(0);
        assertEquals(0, game.goalPending);
        // A fourth touch in a row by side 0 makes a pending point for side 1.
        game.registerHit(0);
        assertEquals(1, game.goalPending);
        game.scorePoint();
        assertArrayEquals(new int[] {0, 1}, game.scores);
    }

    @Test
    public void sixPointsEndTheMatchOnTheWinnersScreen()
    {
        game.startRound(0);
        game.scores[0] = 5;
        // From 5 points, one more ends the match: state 6 when the left side wins and 7 when the
        // right side does, with hasGameProgress at 0.
        dropBall(118);
        assertEquals(6, game.screenState);
        assertEquals(0, game.hasGameProgress);
        game.startRound(0);
        game.scores[1] = 5;
        dropBall(45);
        assertEquals(7, game.screenState);
    }

    @Test
    public void aBallMovingAwayFromAHeadIsNotTurnedBack()
    {
        // With the normal pointing up, a ball rising at -200 is left alone, while one falling at
        // 200 is sent back at 90 percent, -180.
        game.normal.set(0, -64);
        game.ballVel.set(0, -200);
        assertFalse(game.tryHitBall(false));
        assertEquals(-200, game.ballVel.y);
        game.ballVel.set(0, 200);
        assertTrue(game.tryHitBall(false));
        assertEquals(-180, game.ballVel.y);
    }

    @Test
    public void wallsAndCeilingReflectTheBall()
    {
        int radius = game.ballHalfWidth << 6;
        game.goalPending = 0;
        game.ballVel.set(-100, 50);
        // The left wall mirrors x = radius - 10 to radius + 10, and both speeds shrink to four
        // fifths: -100 and 50 become 80 and 40; at the right wall, 80 becomes -64.
        game.bounceWalls(radius - 10, 3000, radius);
        assertEquals(radius + 10, game.ballNext.x);
        assertEquals(80, game.ballVel.x);
        assertEquals(40, game.ballVel.y);
        game.bounceWalls(game.worldWidth - radius + 10, 3000, radius);
        assertEquals(game.worldWidth - radius - 10, game.ballNext.x);
        assertEquals(-64, game.ballVel.x);
        game.ballVel.set(0, -100);
        game.bounceWalls(3000, -10, radius);
        assertEquals(6, game.ballNext.y);
        assertEquals(90, game.ballVel.y);
        assertEquals(0, game.goalPending);
    }

    @Test
    public void numberKeysMapToMovesAndJumps()
    {
        assertEquals(5000, game.mapKey(49, 0));
        assertEquals(5001, game.mapKey(51, 0));
        assertEquals(1, game.mapKey(50, 0));
        assertEquals(2, game.mapKey(52, 0));
        assertEquals(5, game.mapKey(54, 0));
        assertEquals(6, game.mapKey(56, 6));
    }
}
