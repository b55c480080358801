/*
 * Returns a new array of len bytes. Only the mask's low eight bits matter after the byte cast, and
 * decoding the result again with the same mask gives back the input.
 */
package unnamed;

/** Undoes the Packing-Mask transform of application/binary bodies: each byte XOR the mask. */
public final class PackedDataDecoder {

    public static byte[] decode(int mask, byte[] b, int off, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (b[off + i] ^ mask);
        }
        return out;
    }
}
