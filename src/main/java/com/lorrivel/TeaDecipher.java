package com.lorrivel;

/**
 *  This class is dealing with a TEA-style (tiny encryption algorithm) decipher
 *  working on 16-bit words.
 */

public final class TeaDecipher {

  /**
   * The main function used in the decipher algorithm
   *
   * @param message has to be length of 2 (two 16-bit halves of the block), deciphered in place
   * @param p first key part
   * @param q second key part
   * @param r third key part
   * @param s fourth key part
   */

  public static void decryptBlock(char[] message, char p, char q, char r, char s) {

    // The starting sum is 16 * delta cut to 16 bits: 16 * 40503 = 648048, and 648048 - 9 * 65536 =
    // 58224. It counts down by delta each round.
    char delta = (char) 0x9E37; //DEC value : 40503
    char sum = (char) (16 * delta); //DEC value : 58224 (wraps around 16 bits)

    // 16 rounds, the sum is decreased by delta after each round.
    for (int i = 0; i < 16; i++) {
      int number = sum;
      // The second half is undone first, using the first half. Since + binds tighter than ^, the
      // last term is ((message[0] >>> 5) + s). The -= narrows the result back to char, so only the
      // low 16 bits are kept.
      message[1] -= (message[0]+ (number)) ^ (     (message[0] << 4) +  r  )
              ^ (message[0] >>> 5)  +  s;

      message[0] -= (message[1] + (number)) ^ ( (message[1] << 4) + p )
              ^ (message[1]>>>5)  +  q;

      sum -= delta;
    }

  }


}
