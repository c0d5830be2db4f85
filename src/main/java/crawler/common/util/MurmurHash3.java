/*
 * Hashes a byte array to 64 bits by running two 64-bit lanes, h1 and h2, over 16-byte blocks and
 * then folding in the 0 to 15 leftover bytes. Both lanes are mixed with fmix64, and their sum is
 * returned. getLongLE reads each block half little-endian, so the result does not depend on
 * platform byte order.
 */
package crawler.common.util;

/**
 * MurmurHash3 (Austin Appleby, public domain), x64 128-bit variant.
 */
public class MurmurHash3 {
  private static final long C1 = 0x87c37b91114253d5L;
  private static final long C2 = 0x4cf5ad432745937fL;

  private MurmurHash3() {
  }

  /**
   * 64-bit hash of the data: the first half (h1) of MurmurHash3_x64_128.
   *
   * @param data bytes to hash
   * @param seed the hash seed
   * @return the 64-bit hash
   */
  public static long hash64A(byte[] data, int seed) {
    final int length = data.length;
    final int nblocks = length >>> 4;
    // The seed is widened without sign extension, so a negative seed fills only the low 32 bits of
    // each lane.
    long h1 = seed & 0xffffffffL;
    long h2 = seed & 0xffffffffL;

    for (int i = 0; i < nblocks; i++) {
      long k1 = getLongLE(data, i << 4);
      long k2 = getLongLE(data, (i << 4) + 8);

      k1 *= C1; k1 = Long.rotateLeft(k1, 31); k1 *= C2; h1 ^= k1;
      h1 = Long.rotateLeft(h1, 27); h1 += h2; h1 = h1 * 5 + 0x52dce729;

      k2 *= C2; k2 = Long.rotateLeft(k2, 33); k2 *= C1; h2 ^= k2;
      h2 = Long.rotateLeft(h2, 31); h2 += h1; h2 = h2 * 5 + 0x38495ab5;
    }

    // Offset of the first leftover byte; e.g. length 20 gives nblocks 1, tail 16 and 4 leftover
    // bytes.
    final int tail = nblocks << 4;
    long k1 = 0;
    long k2 = 0;
    // Cases fall through on purpose: the remainder's highest byte is XORed in first and every
    // lower one follows, with bytes 8 to 14 going to k2 and bytes 0 to 7 to k1; a remainder of 0
    // skips all of it.
    switch (length & 15) {
      case 15: k2 ^= (long) (data[tail + 14] & 0xff) << 48;
      case 14: k2 ^= (long) (data[tail + 13] & 0xff) << 40;
      case 13: k2 ^= (long) (data[tail + 12] & 0xff) << 32;
      case 12: k2 ^= (long) (data[tail + 11] & 0xff) << 24;
      case 11: k2 ^= (long) (data[tail + 10] & 0xff) << 16;
      case 10: k2 ^= (long) (data[tail + 9] & 0xff) << 8;
      case 9:
        k2 ^= data[tail + 8] & 0xff;
        k2 *= C2; k2 = Long.rotateLeft(k2, 33); k2 *= C1; h2 ^= k2;
      case 8: k1 ^= (long) (data[tail + 7] & 0xff) << 56;
      case 7: k1 ^= (long) (data[tail + 6] & 0xff) << 48;
      case 6: k1 ^= (long) (data[tail + 5] & 0xff) << 40;
      case 5: k1 ^= (long) (data[tail + 4] & 0xff) << 32;
      case 4: k1 ^= (long) (data[tail + 3] & 0xff) << 24;
      case 3: k1 ^= (long) (data[tail + 2] & 0xff) << 16;
      case 2: k1 ^= (long) (data[tail + 1] & 0xff) << 8;
      case 1:
        k1 ^= data[tail] & 0xff;
        k1 *= C1; k1 = Long.rotateLeft(k1, 31); k1 *= C2; h1 ^= k1;
      default:
        break;
    }

    h1 ^= length;
    h2 ^= length;
    h1 += h2;
    h2 += h1;
    h1 = fmix64(h1);
    h2 = fmix64(h2);
    h1 += h2;
    return h1;
  }

  private static long getLongLE(byte[] b, int off) {
    return (b[off] & 0xffL)
        | (b[off + 1] & 0xffL) << 8
        | (b[off + 2] & 0xffL) << 16
        | (b[off + 3] & 0xffL) << 24
        | (b[off + 4] & 0xffL) << 32
        | (b[off + 5] & 0xffL) << 40
        | (b[off + 6] & 0xffL) << 48
        | (b[off + 7] & 0xffL) << 56;
  }

  private static long fmix64(long k) {
    k ^= k >>> 33;
    k *= 0xff51afd7ed558ccdL;
    k ^= k >>> 33;
    k *= 0xc4ceb9fe1a85ec53L;
    k ^= k >>> 33;
    return k;
  }
}
