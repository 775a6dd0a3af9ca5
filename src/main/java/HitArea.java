final class HitArea
{
    private HitArea()
    {
    }

    // true when the point (px, py) lies in the rectangle at (x, y) of size w x h
    static boolean contains(int px, int py, int x, int y, int w, int h)
    {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
