/*
 * Builds and checks a two-byte trailer holding the sum of a packet's unsigned bytes.
 * appendChecksum returns a new array with the trailer added, and verifyChecksum recomputes the sum
 * over all but the last two bytes and compares it with them.
 */
package com.talnevex.android.hi.protocol;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Checksum {
  // Sum of all unsigned bytes, truncated to 16 bits, big-endian
  private static byte[] computeChecksum(byte[] pkt) {
    ByteBuffer bb = ByteBuffer.allocate(2);
    int checksum = 0;
    for(int i=0; i<pkt.length; i++) {
      // Masking with 0xFF reads each byte as 0 to 255, so byte 0xFF adds 255 rather than -1.
      checksum += pkt[i] & 0xFF;
    }
    // The cast keeps only the low 16 bits, written high byte first: a sum of 257 becomes {0x01,
    // 0x01}.
    bb.putShort((short)checksum);
    byte[] b = bb.array();
    return new byte[] { b[0], b[1] };
  }

  public static boolean verifyChecksum(byte[] pktWithChecksum) {
    // Arrays shorter than two bytes make copyOfRange throw.
    byte[] checksum = computeChecksum(Arrays.copyOfRange(pktWithChecksum, 0, pktWithChecksum.length-2));
    return checksum[0] == pktWithChecksum[pktWithChecksum.length - 2] && checksum[1] == pktWithChecksum[pktWithChecksum.length - 1];
  }

  public static byte[] appendChecksum(byte[] pkt) {
    byte[] checksum = computeChecksum(pkt);

    int newPktSize = pkt.length + 2;
    byte[] newPkt = new byte[newPktSize];
    for (int i=0; i<newPktSize; i++) {
      newPkt[i] = i < pkt.length ? pkt[i] : checksum[i - pkt.length];
    }
    return newPkt;
  }

}
