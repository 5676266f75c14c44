package com.lorrivel;

/**
 *  This class is providing a Blowfish-style block cipher
 */

public final class BlowfishCipher {

  /**
   *  Runs the 16 rounds over a block given as four 16-bit pieces and writes the result back into it
   *
   *  @param message has to be length of 4 (four 16-bit pieces of the block)
   *  @param P_unit the 18 subkeys; reversed for the rounds and restored afterwards
   *  @param decrypt unused
   *  @return the two output halves
   */

  public static int[] crypt(char[] message, int[] P_unit, boolean decrypt) {
    // Pieces 0 and 1 make the left half, with the high piece first. message[1] is at most 0xFFFF
    // and never overlaps the shifted piece, so + acts like |.
    int left = (message[0] << 16) + message[1];
    int right = (message[2] << 16) + message[3];
    // Subkeys 0..15 are then used last-to-first. The caller's array is changed during the call and
    // is put back at the end. With 18 entries, indices 16 and 17 then hold the original 1 and 0.
    reverse(P_unit);
    for (int pi = 0; pi < 16; pi++) {
      int temp = left ^ P_unit[pi];
      BlowfishTables tables = BlowfishTables.instance;
      // Since + binds tighter than ^, this is right ^ (((S0 + S1) ^ S2) + S3). temp >>> 24 is
      // always 0..255, so each index fits a 256-entry box.
      left = right ^ (
              (tables.sBoxes[0][temp >>> 24])
                      + tables.sBoxes[1][(temp >>> 16) & 0xFF]
                      ^ tables.sBoxes[2][(temp >>> 8) & 0xFF])
              + tables.sBoxes[3][temp & 0xFF];
      right = temp;
    }
    final int left_half = left ^ P_unit[16];
    final int right_half = right ^ P_unit[17];

    // The right half comes first, which undoes the swap of the last round.
    int[] halves = {right_half, left_half};

    // Each (char) cast keeps the low 16 bits, so the high piece is written before the low piece.
    message[0] = (char) (right_half >>> 16);
    message[1] = (char) right_half;
    message[2] = (char) (left_half >>> 16);
    message[3] = (char) left_half;

    reverse(P_unit); //Reverse it back

    return halves;

  }

  /**
   * Just a function to reverse an array in place
   *
   * @param tab array to reverse
   */

  private static void reverse(int[] tab) {
    // With an odd length the middle element stays where it is.
    for (int i = 0; i < tab.length / 2; i++) {
      int temp = tab[i];
      tab[i] = tab[tab.length - i - 1];
      tab[tab.length - i - 1] = temp;
    }
  }

}
