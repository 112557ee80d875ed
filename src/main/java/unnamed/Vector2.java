/*
 * Mutable integer 2D vector with in-place arithmetic, a dot product, an integer length and scaling
 * to a fixed length of 64. Methods either change this vector or write into a target passed in by
 * the caller, so callers can reuse instances.
 */
package unnamed;

public final class Vector2
{
    public int x;
    public int y;

    public Vector2()
    {
        x = 0;
        y = 0;
    }

    public Vector2(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    public final void add(Vector2 other)
    {
        x += other.x;
        y += other.y;
    }

    public final void addTo(Vector2 result, Vector2 other)
    {
        result.x = x + other.x;
        result.y = y + other.y;
    }

    public final int dot(Vector2 other)
    {
        return x * other.x + y * other.y;
    }

    public final int length()
    {
        // The result is truncated: (3,4) gives 5 and (1,1) gives 1. A sum of squares beyond int
        // range becomes negative, and sqrt then throws ArithmeticException.
        return sqrt(x * x + y * y);
    }

    // Writes this vector scaled to a length of 64 into the target.
    public final void normalizeTo(Vector2 target)
    {
        int len = length();
        // A zero vector leaves the target unchanged. Example: (3,4) has length 5, so the target
        // becomes (192/5, 256/5) = (38, 51).
        if(len > 0)
        {
            target.x = (x << 6) / len;
            target.y = (y << 6) / len;
        }
    }

    public final void scale(int factor)
    {
        x *= factor;
        y *= factor;
    }

    public final void divide(int divisor)
    {
        // A divisor of zero is skipped, so the vector stays as it was.
        if(divisor == 0)
            return;
        x /= divisor;
        y /= divisor;
    }

    public final void set(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    public final void copy(Vector2 other)
    {
        x = other.x;
        y = other.y;
    }

    // Integer square root by Newton's iteration.
    private final int sqrt(int value)
    {
        if(value < 0)
            throw new ArithmeticException();
        if(value == 0)
            return 0;
        int guess = value;
        do
        {
            // Example for 10: the guesses go 10, 5, 3, then next is 3 again, so the loop stops at
            // 3, the floor of the root.
            int next = (guess + value / guess) / 2;
            if(next >= guess)
                break;
            guess = next;
        } while(true);
        return guess;
    }
}
