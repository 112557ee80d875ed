/*
 * Entry point that builds one SolvatecCanvas on the first start, shows it and runs it on its own
 * thread. Later starts only show that canvas again. Destroying the app clears the canvas's running
 * flag and saves before exiting.
 */
package Solvatec;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SolvatecCanvas;

public class Solvatec_2 extends MIDlet
{
    public Display display;
    public SolvatecCanvas game;

    public Solvatec_2()
    {
        display = Display.getDisplay(this);
    }

    public final void destroyApp(boolean unconditional)
    {
        game.running = false;
        game.saveGame();
        display.setCurrent(null);
        notifyDestroyed();
    }

    public final void pauseApp()
    {
    }

    public final void startApp()
    {
        // A resumed app reuses the existing canvas, so no second game thread is started.
        if (game != null)
        {
            display.setCurrent(game);
            return;
        }
        SolvatecCanvas canvas = new SolvatecCanvas(display, this);
        game = canvas;
        Display.getDisplay(this).setCurrent(canvas);
        Thread thread = new Thread(canvas);
        thread.start();
        canvas.running = true;
    }
}
