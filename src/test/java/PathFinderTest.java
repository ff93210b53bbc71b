/*
 * Checks the path finder on small grids: a path bent around a wall, a path shaped by the facing
 * given at the start, and a goal cut off by a full wall. Each test reads the path back cell by
 * cell, goal first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathFinderTest
{
    /** A 5x5 map with a wall across x 2 but for its bottom cell. */
    private static byte[] wall()
    {
        // Row-major cells at y * 5 + x; 1 marks a wall, and row 4 stays open so one way round
        // exists.
        byte[] map = new byte[25];
        for (int y = 0; y < 4; y++)
        {
            map[y * 5 + 2] = 1;
        }
        return map;
    }

    @Test
    public void findsAPathAroundAWall()
    {
        PathFinder finder = new PathFinder();
        finder.init(5, 5, wall(), 10, 14, 0, 4);
        finder.findPath(0, 0, 0, 4, 0);
        int length = finder.getPathLength();
        // Down 4, across 4, up 4: 13 cells, goal first, start last.
        assertEquals(13, length);
        assertEquals(4, finder.getX(0));
        assertEquals(0, finder.getY(0));
        assertEquals(0, finder.getX(length - 1));
        assertEquals(0, finder.getY(length - 1));
        for (int i = 0; i < length; i++)
        {
            // Every cell stands open, and each step moves exactly one cell along one axis, so no
            // diagonal is taken.
            assertEquals(0, wall()[finder.getY(i) * 5 + finder.getX(i)]);
            if (i > 0)
            {
                assertEquals(1, Math.abs(finder.getX(i) - finder.getX(i - 1)) + Math.abs(finder.getY(i) - finder.getY(i - 1)));
            }
        }
    }

    @Test
    public void goingOnUpwardCostsNoTurn()
    {
        PathFinder finder = new PathFinder();
        finder.init(3, 4, new byte[12], 10, 14, 15, 4);
        // Facing up from (2, 3): up 2 and left 2 turns once; every other way turns twice.
        finder.findPath(2, 3, 0, 0, 1);
        // Pairs of x, y from the goal (0, 1) back to the start (2, 3).
        int[] cells = {0, 1, 1, 1, 2, 1, 2, 2, 2, 3};
        assertEquals(5, finder.getPathLength());
        for (int i = 0; i < 5; i++)
        {
            assertEquals(cells[2 * i], finder.getX(i));
            assertEquals(cells[2 * i + 1], finder.getY(i));
        }
    }

    @Test
    public void anUnreachableGoalGivesLengthZero()
    {
        byte[] map = wall();
        // Closing the last gap makes column 2 all wall, so no path joins the two sides.
        map[4 * 5 + 2] = 1;
        PathFinder finder = new PathFinder();
        finder.init(5, 5, map, 10, 14, 0, 8);
        finder.findPath(0, 0, 0, 4, 0);
        assertEquals(0, finder.getPathLength());
    }
}
