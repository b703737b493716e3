/*
 * Linear congruential generator over a 48-bit state, with java.util.Random's multiplier, increment
 * and seed scrambling; next yields the state's top 31 bits, which nextInt maps into [0, bound).
 */
package unnamed;

public final class PseudoRandom {
    private long seed;
    private static volatile long seedUniquifier;

    public PseudoRandom() {
        this(++PseudoRandom.seedUniquifier + System.currentTimeMillis());
    }

    private PseudoRandom(final long seed) {
        this.setSeed(seed);
    }

    public final void setSeed(final long seed) {
        this.seed = ((seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL);
    }

    public final long getSeed() {
        return this.seed;
    }

    private int next(final int bits) {
        this.seed = (this.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
        return (int) (this.seed >>> 17);
    }

    public final int nextInt(final int bound) {
        // A power-of-two bound takes the high bits: for bound 8, next(31) * 8 >> 31 lies in 0..7.
        if ((bound & -bound) == bound) {
            return (int) (bound * (long) this.next(31) >> 31);
        }
        int result;
        int next;
        do {
            next = this.next(31);
            result = next % bound;
        } while (next - result + (bound - 1) < 0);
        return result;
    }

    public final int nextIntRange(final int min, final int max) {
        return this.nextInt(max - min + 1) + min;
    }

    static {
        seedUniquifier = 8682522807148012L;
    }
}
