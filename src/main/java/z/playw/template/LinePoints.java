/*
 * Converts a segment between two integer points into the list of grid points along it, using
 * Bresenham-style stepping. It advances one unit along the longer axis and moves one unit along
 * the shorter axis whenever the accumulated error passes half the longer delta. The result always
 * runs from (x1, y1) to (x2, y2) as passed in, even when the ends are swapped internally. The
 * array holds one point more than the longer delta, and the exact end point is written last.
 */
package z.playw.template;

public final class LinePoints {
  private static final int[] coses = {10000, 9962, 9848, 9659, 9379, 9060, 8660, 8192, 7660, 7071, 6428, 5735, 5000, 4226, 3420, 2588, 1736, 871, 0};
  private static final int[] sines = {0, 871, 1736, 2588, 3420, 4226, 5000, 5735, 6428, 7071, 7660, 8192, 8660, 9060, 9397, 9659, 9848, 9962, 10000};
  private static final int[] tans = {0, 875, 1763, 2679, 3640, 4663, 5774, 7002, 8390, 10000, 11918, 14281, 17321, 21445, 27475, 37321, 56713, 114301, 65536};

  public static short[][] linePoints(int x1, int y1, int x2, int y2) {
    // A tie, as with a 45-degree line, takes the steep branch; equal end points also go there and
    // yield one point.
    boolean shallow = Math.abs(y2 - y1) < Math.abs(x2 - x1);
    boolean reversed = false;
    if (shallow) {
      // swap the end points so that x grows
      if (x2 < x1) {
        reversed = true; // fill the points in reverse order
        int swap;
        swap = x1;
        x1 = x2;
        x2 = swap;
        swap = y1;
        y1 = y2;
        y2 = swap;
      }
    } else {
      // swap the end points so that y grows
      if (y2 < y1) {
        reversed = true; // fill the points in reverse order
        int swap;
        swap = x1;
        x1 = x2;
        x2 = swap;
        swap = y1;
        y1 = y2;
        y2 = swap;
      }
    }
    int deltaX = x2 - x1;
    int deltaY = y2 - y1;

    // yStep is the signed step of the shorter axis; in the steep branch it is applied to x.
    int yStep = 1;
    if (shallow) {
      if (deltaY < 0) {
        yStep = -1;
        deltaY = -deltaY;
      }
    } else {
      if (deltaX < 0) {
        deltaX = -deltaX;
        yStep = -1;
      }
    }
    int deltaA;

    int gap;

    int deltaB; // accumulated error

    int x; // start point
    int y; // start point

    if (shallow) {
      deltaA = Math.abs(deltaY);
      // gap is half the longer delta, so the shorter axis steps only once the error exceeds half a
      // unit.
      gap = deltaX >> 1;
      deltaB = 0;

      x = x1; // start point
      y = y1; // start point
      // Each coordinate is cast to short, which keeps only the low 16 bits, so the values must fit
      // in that range.
      short[][] tuples = new short[deltaX + 1][2];

      // Example from (0,0) to (4,2): dx 4, dy 2, gap 2. This gives (0,0), (1,0), (2,1), (3,1),
      // then the end point (4,2) after the loop.
      for (int k = 0; k < deltaX; k++) {
        if (reversed) {
          tuples[deltaX - k][0] = (short)x;
          tuples[deltaX - k][1] = (short)y;
        } else {
          tuples[k][0] = (short)x;
          tuples[k][1] = (short)y;
        }
        x += 1;
        deltaB = deltaB + deltaA;
        if (deltaB > gap) {
          y += yStep;
          deltaB = deltaB - deltaX;
        }
      }
      // When reversed, the loop fills indices deltaX down to 1, and index 0 takes the swapped end
      // point, which is the caller's start.
      if (reversed) {
        tuples[0][0] = (short)x2;
        tuples[0][1] = (short)y2;
      } else {
        tuples[tuples.length-1][0] = (short)x2;
        tuples[tuples.length-1][1] = (short)y2;
      }
      return tuples;
    } else {
      deltaA = Math.abs(deltaX);
      gap = deltaY >> 1;
      deltaB = 0;

      x = x1; // start point
      y = y1; // start point
      short[][] tuples = new short[deltaY + 1][2];

      for (int k = 0; k < deltaY; k++) {
        if (reversed) {
          tuples[deltaY - k][0] = (short)x;
          tuples[deltaY - k][1] = (short)y;
        } else {
          tuples[k][0] = (short)x;
          tuples[k][1] = (short)y;
        }
        y += 1;
        deltaB = deltaB + deltaA;
        if (deltaB > gap) {
          x += yStep;
          deltaB = deltaB - deltaY;
        }
      }
      if (reversed) {
        tuples[0][0] = (short)x2;
        tuples[0][1] = (short)y2;
      } else {
        tuples[tuples.length-1][0] = (short)x2;
        tuples[tuples.length-1][1] = (short)y2;
      }
      return tuples;
    }
  }
}
