package unnamed;

import Solvatec.Solvatec_2;

import java.awt.image.BufferedImage;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts the MIDlet once per test JVM in MicroEmulator's headless runner, as the handset does.
final class Host
{
    static Solvatec_2 midlet;

    static synchronized Solvatec_2 start()
    {
        // Only the first call starts the emulator, so all tests in one JVM share this MIDlet, its
        // canvas and its record store.
        if(midlet == null)
        {
            // The memory record store lasts only for this JVM, and the system class loader lets
            // tests reach the canvas fields directly.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--device", "org/microemu/device/default/samsung.xml", "Solvatec.Solvatec_2"});
            midlet = (Solvatec_2)MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // The started MIDlet's canvas, once the logo has given way to the main menu.
    static SolvatecCanvas menu() throws InterruptedException
    {
        SolvatecCanvas game = start().game;
        // State 8 is the logo. The extra 60 ms lets the menu paint before a test reads pixels.
        while(game.screenState == 8)
            Thread.sleep(20);
        Thread.sleep(60);
        return game;
    }

    // Presses a key as the host does, then lets the canvas thread paint.
    static void press(SolvatecCanvas game, int keyCode) throws InterruptedException
    {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        // keyPressed returns before the canvas thread repaints, so checks on screen state rely on
        // this wait.
        Thread.sleep(60);
    }

    // Sets the level to Hard from the main menu and starts a New Game.
    static SolvatecCanvas hardMatch() throws InterruptedException
    {
        SolvatecCanvas game = menu();
        // Choosing item 1 twice moves the level from Easy through Normal to Hard.
        choose(game, 1);
        choose(game, 1);
        choose(game, 0);
        return game;
    }

    // Moves the menu's highlight to an item and selects it with the left soft key.
    static void choose(SolvatecCanvas game, int index) throws InterruptedException
    {
        // -1 moves the highlight up one item and -2 moves it down.
        while(game.menu.selected > index)
            press(game, -1);
        while(game.menu.selected < index)
            press(game, -2);
        press(game, 42);
    }

    // How many pixels of the canvas on the host's screen are not black.
    static int litPixels()
    {
        BufferedImage screen = (BufferedImage)((J2SEMutableImage)((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        int lit = 0;
        // Only the top 142 rows of the 128-pixel-wide screen are counted.
        for(int y = 0; y < 142; y++)
            for(int x = 0; x < 128; x++)
                if((screen.getRGB(x, y) & 0xffffff) != 0)
                    lit++;
        return lit;
    }
}
