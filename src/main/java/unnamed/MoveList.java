/*
 * Ordered history of moves, each a four-byte array {uf, uc, df, dc}, which write and read encode
 * as a count byte followed by four bytes per move.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *	Used for storing moves history per game
 */
public class MoveList {

    private Vector moves;

    public MoveList() {
        moves = new Vector();
    }

    // byte[] as {uf, uc, df, dc}
    public void addMove(byte uf, byte uc, byte df, byte dc) {
        byte[] a = {uf, uc, df, dc};
        moves.addElement(a);
    }

    public void clearMoves() {
        moves.removeAllElements();
    }

    /**
     * Returns the live Vector, so changes a caller makes alter this list.
     */
    public Vector getMoveList() {
        return this.moves;
    }

    public void write(DataOutputStream dos) throws IOException {
        // Only the low eight bits of the size are written, so at most 255 moves round-trip; read
        // takes the count as unsigned, 0 to 255.
        dos.writeByte(moves.size());

        if (moves.size() > 0) {
            Enumeration en = moves.elements();
            while (en.hasMoreElements()) {
                byte[] b = (byte[]) en.nextElement();

                dos.writeByte(b[0]);
                dos.writeByte(b[1]);
                dos.writeByte(b[2]);
                dos.writeByte(b[3]);
            }
        }
    }

    public void read(DataInputStream dis) throws IOException {
        int size = dis.readUnsignedByte();

        for (int i = 0; i < size; i++) {
            byte[] info = new byte[4];
            info[0] = dis.readByte();
            info[1] = dis.readByte();
            info[2] = dis.readByte();
            info[3] = dis.readByte();

            // Appends to any moves already held; nothing is cleared first.
            moves.addElement(info);
        }
    }

}
