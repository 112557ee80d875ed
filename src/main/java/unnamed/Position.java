/*
 * Holds a mutable public x/y coordinate, a counter and a running flag; a new instance starts at
 * zero with running true.
 */
package unnamed;

public final class Position
{
    public int x;
    public int y;
    public int counter;
    public boolean running;

    public Position()
    {
        x = 0;
        y = 0;
        counter = 0;
        running = true;
    }

    /**
     * Replaces both coordinates at once and leaves counter and running untouched.
     */
    public final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }
}
