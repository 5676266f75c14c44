package com.lorrivel;

/**
 * Reorders the characters of a message by the bits of a key.
 */

public final class BitPermutation {


  /**
   * Moves the characters whose key bit is set to the first four places while
   * there is room there; the others fill the places from index 4 on.
   *
   * @param key bit mask selecting the characters for the first four places
   * @param message the characters to reorder
   * @return the reordered characters
   */

  public static char[] permute(long key, char[] message) {
    char[] result = new char[message.length];
    // front fills places 0..3 and back fills places from 4 on.
    int front=0,back=4;
    for (int i = 0; i < message.length; i++) {
      // && binds tighter than ||. Once the back is full, every remaining character goes to the
      // front. Messages shorter than 5 go to the front in order. For a long, >>> uses i mod 64, so
      // bits repeat past 64 characters.
      if (((key >>> i) & 1) == 1 && front < 4 || back >= result.length) {
        result[front] = message[i];
        front++;
      } else {
        result[back] = message[i];
        back++;
      }
    }
    return result;
  }

}
