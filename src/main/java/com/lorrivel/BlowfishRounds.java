package com.lorrivel;

/**
 * Blowfish-style rounds with the subkeys and the S-boxes passed in.
 */

public final class BlowfishRounds {

  /**
   *  Runs the rounds over the two halves of a block and stores the output halves in result
   *
   * @param left the left half of the block
   * @param right the right half of the block
   * @param decrypt when false, the subkeys are reversed for the rounds and restored afterwards
   * @param rounds the number of rounds
   * @param P_unit the subkeys
   * @param sbox the four S-boxes
   * @param result receives the two output halves
   */

  public static void blowfishRound(int left, int  right, boolean decrypt, int rounds, int[] P_unit, int[][] sbox, int[] result) {
    // The subkeys are reversed only when decrypt is false. P_unit is the caller's array; it is
    // reversed here and restored at the end.
    if (!decrypt) {
      reverse(P_unit);
    }

    // With 18 subkeys and 16 rounds, the rounds use indices 0..15 and the last two whiten the
    // output. The round count must leave those two unused.
    for (int pi = 0; pi < rounds; pi++) {
      final int m = left ^ P_unit[pi];

      // Same grouping as written: ((S0 + S1) ^ S2) + S3. Each index is 0..255.
      right ^= ((sbox[0][ m >>> 24] +
                            sbox[1][(m >>> 16) & 0xFF])
                                ^ sbox[2][(m >>> 8) & 0xFF])
                                    + sbox[3][m & 0xFF];
      // Swap the halves.
      left = right;
      right = m;

    }

    // Counted from the end, so this works for any subkey array length.
    left ^= P_unit[P_unit.length - 2];
    right ^= P_unit[P_unit.length - 1];

    if (!decrypt) {
      reverse(P_unit);
    }

    // The output is stored in swapped order, which undoes the swap of the last round.
    result[0] = right;
    result[1] = left;
  }

  /**
   * By using the usual reverse
   *
   * @param source Array passed to be reversed
   */
  private static void reverse(int[] source) {

    for (int i = 0; i < source.length / 2; i++) {
      int temp = source[i];
      source[i] = source[source.length - i - 1];
      source[source.length - i - 1] = temp;
    }

  }

}
