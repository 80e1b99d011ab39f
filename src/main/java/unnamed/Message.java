/*
 * Outgoing protocol message. write serialises type, version and subtype, then the fields selected
 * by the type and subtype, into an in-memory buffer. Only then does it copy those bytes to the
 * given stream in one write, so a failure while serialising leaves the stream untouched. Fields
 * that a type and subtype pair does not use are never written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Message {

    public byte type;
    public String version;
    public byte subtype;

    public String playerName;
    public String password;
    public String playerId;
    public String email;
    public String phone;
    public String greeting;
    public byte gameType;
    public SavedGame gameMessage;
    public byte code;
    public String opponent;
    public int gameId;
    public byte level;
    public int time;
    public int count;
    public MoveList moves;

    public Message(byte type, String version, byte subtype) {
        // The string fields start empty because DataOutputStream.writeUTF throws
        // NullPointerException on null.
        this.playerName = "";
        this.password = "";
        this.playerId = "";
        this.email = "";
        this.phone = "";
        this.greeting = "";
        this.gameMessage = null;
        this.opponent = "";
        this.moves = new MoveList();

        this.type = type;
        this.version = version;
        this.subtype = subtype;
    }

    public void write(OutputStream os) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        out.writeByte(type);
        // writeUTF prefixes two length bytes and fails with UTFDataFormatException above 65535
        // encoded bytes.
        out.writeUTF(version);
        out.writeByte(subtype);

        // For type 1, each subtype writes its own fields, and an unlisted subtype writes only the
        // header.
        if (type == 1) {
            switch (subtype) {
            case 1:
            case 3:
                out.writeUTF(this.playerName);
                out.writeUTF(this.password);
                out.writeByte((byte)0);  // status
                break;
            case 2:
                out.writeUTF(this.playerId);
                out.writeByte((byte)0);  // status
                break;
            case 4:
                out.writeByte((byte)0);  // status
                // The version goes out a second time here, after the status byte.
                out.writeUTF(this.version);
                break;
            case 5:
                out.writeUTF(this.playerId);
                out.writeByte(this.gameType);
                break;
            case 6:
                out.writeUTF(this.playerId);
                out.writeUTF(this.email);
                out.writeUTF(this.phone);
                out.writeUTF(this.greeting);
                break;
            case 8:
                out.writeUTF(playerId);
                // Written without a presence flag, so subtype 8 needs gameMessage set before
                // write.
                gameMessage.write(out);
                out.writeByte(this.code);
                break;
            case 9:
                out.writeUTF(playerId);
                out.writeByte(this.code);
                break;
            }
        }

        // Type 2 always writes playerId before the subtype fields.
        if (type == 2) {
            out.writeUTF(this.playerId);
            switch (subtype) {
            case 1:
                out.writeUTF(this.opponent);
                out.writeByte(this.gameType);
                out.writeByte(this.level);
                out.writeInt(this.time);
                break;
            case 2:
            case 7:
                out.writeInt(this.gameId);
                out.writeInt(this.count);
                break;
            case 3:
            case 4:
            case 5:
            case 10:
                out.writeInt(this.gameId);
                break;
            }
        }

        // A boolean flag comes before the optional message so a reader knows whether a SavedGame
        // follows.
        if (type == 3) {
            out.writeUTF(this.playerId);

            if(this.gameMessage != null) {
                out.writeBoolean(true);
                this.gameMessage.write(out);
            } else {
                out.writeBoolean(false);
            }
            
            switch (subtype) {
                case 2:
                    out.writeInt(this.gameId);
                    out.writeInt(this.count);
                    // Adds a count byte plus four bytes per move, laid out as MoveList.write
                    // writes them.
                    this.moves.write(out);  // applied moves
                break;
                case 4:
                case 8:
                    out.writeInt(this.gameId);
                    out.writeInt(this.count);
                break;
            }
        }

        // Example: type 2, subtype 3 yields one byte, the UTF version, one byte, the UTF playerId
        // and a four-byte gameId.
        byte[] o = baos.toByteArray();

        // closing
        out.close();

        os.write(o);
    }
}
