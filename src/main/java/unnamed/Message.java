package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Outgoing message; the fields written depend on type and subtype.
 */
public class Message {

    public byte type;
    public String name;
    public byte subtype;

    public String player1;
    public String player2;
    public String gameId;
    public String details;
    public String extra;
    public String reason;
    public byte choice;
    public SavedGame gameMessage;
    public byte code;
    public String text;
    public int score;
    public byte level;
    public int time;
    public int count;
    public MoveList moves;

    public Message(byte type, String name, byte subtype) {
        this.player1 = "";
        this.player2 = "";
        this.gameId = "";
        this.details = "";
        this.extra = "";
        this.reason = "";
        this.gameMessage = null;
        this.text = "";
        this.moves = new MoveList();

        this.type = type;
        this.name = name;
        this.subtype = subtype;
    }

    /**
     * Everything is first built in a byte array and then written to os in one call, so an
     * IOException while encoding writes nothing to os.
     */
    public void write(OutputStream os) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        out.writeByte(type);
        out.writeUTF(name);
        out.writeByte(subtype);

        // Type 1 subtypes each write their own fields; subtypes not listed write only the header.
        if (type == 1) {
            switch (subtype) {
            case 1:
            case 3:
                out.writeUTF(this.player1);
                out.writeUTF(this.player2);
                out.writeByte((byte)0);  // status
                break;
            case 2:
                out.writeUTF(this.gameId);
                out.writeByte((byte)0);  // status
                break;
            case 4:
                out.writeByte((byte)0);  // status
                out.writeUTF(this.name);
                break;
            case 5:
                out.writeUTF(this.gameId);
                out.writeByte(this.choice);
                break;
            case 6:
                out.writeUTF(this.gameId);
                out.writeUTF(this.details);
                out.writeUTF(this.extra);
                out.writeUTF(this.reason);
                break;
            case 8:
                out.writeUTF(gameId);
                // Subtype 8 needs gameMessage set; it is written without a null check.
                gameMessage.write(out);
                out.writeByte(this.code);
                break;
            case 9:
                out.writeUTF(gameId);
                out.writeByte(this.code);
                break;
            }
        }

        // Type 2 always writes gameId before the subtype fields.
        if (type == 2) {
            out.writeUTF(this.gameId);
            switch (subtype) {
            case 1:
                out.writeUTF(this.text);
                out.writeByte(this.choice);
                out.writeByte(this.level);
                out.writeInt(this.time);
                break;
            case 2:
            case 7:
                out.writeInt(this.score);
                out.writeInt(this.count);
                break;
            case 3:
            case 4:
            case 5:
            case 10:
                out.writeInt(this.score);
                break;
            }
        }

        if (type == 3) {
            out.writeUTF(this.gameId);

            // A boolean flag comes before the optional game message so the reader knows whether it
            // follows.
            if(this.gameMessage != null) {
                out.writeBoolean(true);
                this.gameMessage.write(out);
            } else {
                out.writeBoolean(false);
            }
            
            switch (subtype) {
                case 2:
                    out.writeInt(this.score);
                    out.writeInt(this.count);
                    this.moves.write(out);  // applied moves
                break;
                case 4:
                case 8:
                    out.writeInt(this.score);
                    out.writeInt(this.count);
                break;
            }
        }

        byte[] o = baos.toByteArray();

        // closing
        out.close();

        os.write(o);
    }
}
