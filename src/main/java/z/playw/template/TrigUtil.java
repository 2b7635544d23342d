/*
 * Integer math helpers built on lookup tables and shifts. sinFixed and cosFixed fold any
 * whole-degree angle into 0 to 90 by quadrant symmetry, read the matching 91-entry table and apply
 * a sign. One clock-seeded Random feeds randomRange, which chance and rollPercent build on.
 * Rectangles are short[4] arrays of x1, y1, x2, y2 for the overlap test and translation, and
 * approxLength estimates a distance without a square root.
 */
package z.playw.template;

import java.util.Random;

public final class TrigUtil
{
	// Shared RNG, seeded from the clock.
	private static Random rng = new Random(System.currentTimeMillis());
	
	/**
	 * Indexed by whole degrees 0 to 90; the trig functions never read outside that range.
	 */
	public static final int[] sinTable = {
	0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252,
	11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336,
	22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
	32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
	42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460,
	50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175,
	56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183,
	61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
	64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526,
	65536
	};
	
	public static final int[] cosTable = {
	65536, 65526, 65496, 65446, 65376, 65286, 65176, 65047, 64898, 64729,
	64540, 64331, 64103, 63856, 63589, 63302, 62997, 62672, 62328, 61965,
	61583, 61183, 60763, 60326, 59870, 59395, 58903, 58393, 57864, 57319,
	56755, 56175, 55577, 54963, 54331, 53683, 53019, 52339, 51643, 50931,
	50203, 49460, 48702, 47929, 47142, 46340, 45525, 44695, 43852, 42995,
	42125, 41243, 40347, 39440, 38521, 37589, 36647, 35693, 34728, 33753,
	32768, 31772, 30767, 29752, 28729, 27696, 26655, 25606, 24550, 23486,
	22414, 21336, 20251, 19160, 18064, 16961, 15854, 14742, 13625, 12504,
	11380, 10252, 9120, 7986, 6850, 5711, 4571, 3429, 2287, 1143,
	0
	};
	
	static
	{
		// Fixed-point tangent table; built but never read.
		int[] tanTable = {
		0, 1143, 2288, 3434, 4582, 5733, 6888, 8046, 9210, 10379,
		11555, 12738, 13930, 15130, 16339, 17560, 18792, 20036, 21293, 22565,
		23853, 25156, 26478, 27818, 29178, 30559, 31964, 33392, 34846, 36327,
		37837, 39378, 40951, 42559, 44204, 45888, 47614, 49384, 51202, 53070,
		54991, 56969, 59008, 61113, 63287, 65535, 67864, 70278, 72785, 75390,
		78102, 80930, 83882, 86969, 90202, 93595, 97161, 100916, 104879, 109070,
		113511, 118230, 123255, 128621, 134368, 140542, 147196, 154393, 162207, 170727,
		180058, 190330, 201699, 214358, 228551, 244583, 262850, 283867, 308322, 337153,
		371673, 413778, 466312, 533747, 623533, 749079, 937208, 1250501, 1876705, 3754554,
		-1
		};
	}
	
	
	public static int toFixed(int i)
	{
		// Widen integers into the 24.8 fixed-point domain.
		return i << 8;
	}
	
	
	/**
	 * The arithmetic shift rounds toward negative infinity: fromFixed(-1) is -1, not 0.
	 */
	public static int fromFixed(int i)
	{
		// Convert 24.8 fixed-point values back to integers.
		return i >> 8;
	}
	
	
	public static final int randomRange(int min, int max)
	{
		// Inclusive random range [min, max].
		return Math.abs(rng.nextInt() % (max - min + 1)) + min;
	}
	
	
	private static boolean chance(int chance, int max)
	{
		// Return true only when the sampled roll falls within success chance.
		if (randomRange(1, max) <= chance) {
			return true;
		}
		return false;
	}
	
	public static final boolean rollPercent(int percent)
	{
		// Percent chance roll.
		return chance(percent, 100);
	}
	
	
	public static int sinFixed(int a)
	{
		int q = 1;
		
		// Java's % keeps the sign, so -30 becomes 330, which folds to 30 with q = -1.
		if ((a %= 360) < 0) {
			a = 360 + a;
		}
		
		// Each quadrant maps onto 0 to 90: 150 reads entry 30, and 200 reads entry 20 negated.
		if (a > 90 && a <= 180) {
			a = 180 - a;
		} else if (a > 180 && a <= 270) {
			a -= 180;
			q = -1;
		} else if (a > 270 && a <= 360) {
			a = 360 - a;
			q = -1;
		}
		return q * sinTable[a];
	}
	
	
	public static int cosFixed(int a)
	{
		int q = 1;
		if ((a %= 360) < 0) {
			a = 360 + a;
		}
		// Cosine turns negative in both the second and third quadrants: 120 reads entry 60
		// negated, and 300 reads entry 60 positive.
		if (a > 90 && a <= 180) {
			a = 180 - a;
			q = -1;
		} else if (a > 180 && a <= 270) {
			a = a - 180;
			q = -1;
		} else if (a > 270 && a <= 360) {
			a = 360 - a;
			q = 1;
		}	
		return q * cosTable[a];
	}
	
	
	// basic rectangular intersection test
	static boolean intersects(short[] r1, short[] r2)
	{
		// The comparisons are strict, so rectangles that only touch at an edge do not intersect. A
		// rectangle with x1 equal to x2 never intersects anything.
		return (r1[0] != r1[2]) && (r2[0] != r2[2]) && (r1[0] < r2[2]) && (r1[2] > r2[0]) && (r1[1] < r2[3]) && (r1[3] > r2[1]);
	}
	
	
	// translate by vector (dx,dy)
	static void translateRect(short[] r, int dx, int dy)
	{
		// Compound assignment narrows back to short, so results past 32767 wrap.
		r[0] += dx;
		r[2] += dx;
		r[1] += dy;
		r[3] += dy;
	}
	
	// Approximates vector magnitude with alpha-max-plus-beta-min to avoid sqrt().
	static int approxLength(int dx, int dy)
	{
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		// This works out to the larger value plus about 3/8 of the smaller: (6, 8) gives 14 - 3 -
		// 1 + 0 = 10, and (3, 4) gives 6, against an exact 5.
		return dx + dy - (dx < dy ? (dx >> 1) : (dy >> 1)) - (dx < dy ? (dx >> 2) : (dy >> 2)) + (dx < dy ? (dx >> 3) : (dy >> 3));
	}

}
