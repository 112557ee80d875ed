/*
 * Checks the close prompt from the main menu: key 35 opens state 11 and draws it, a second 35
 * returns to the menu, and 35 then 42 ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.rms.RecordStore;

public class CloseTest
{
    @Test
    public void asksBeforeClosingAndEndsTheMidletOnYes() throws Exception
    {
        SolvatecCanvas game = Host.menu();
        Host.press(game, 35);
        assertEquals(11, game.screenState);
        assertTrue(Host.litPixels() > 0);
        Host.press(game, 35);
        assertEquals(3, game.screenState);
        Host.press(game, 35);
        Host.press(game, 42);
        assertFalse(game.running);
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
        // Passing false makes the open throw if closing never created the store.
        assertEquals(1, RecordStore.openRecordStore("p2p_solvatec", false).getNumRecords());
    }
}
