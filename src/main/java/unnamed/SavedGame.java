package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * SavedGame
 *  <I>This class represents a message between players, in the inbox, on a board or in a game.</I><BR /><BR />
 *
 */
public class SavedGame
{
   /** Name of the player who wrote the message */
   public String sender = "";

   /** Name of the player the message is for */
   public String recipient = "";

   /** Text of the message */
   public String text = "";

   /** Date at which the message was written */
   public Date savedAt = new Date();

   public int recordId;

   public boolean seen;

   /** Creates a new SavedGame without a sender, recipient, text, and a default date of now */
   public SavedGame()
   {
   }

   /** Creates a new SavedGame with given parameters*/
   public SavedGame(String sender, String recipient, String text, Date savedAt)
   {
      this.sender = sender;
      this.recipient = recipient;
      this.text = text;
      this.savedAt = savedAt;
   }

   /** Writes sender, recipient, text and date */
   public void write(DataOutputStream out) throws IOException
   {
      // Field order must match read(). writeUTF throws on null strings and on text longer than
      // 65535 encoded bytes.
      out.writeUTF(sender);
      out.writeUTF(recipient);
      out.writeUTF(text);
      // The date is stored as milliseconds since the epoch. recordId and seen are not written.
      out.writeLong(savedAt.getTime());
   }

   /** Reads sender, recipient, text and date */
   public void read(DataInputStream in) throws IOException
   {
      // Reads back in write order. A short or truncated stream throws EOFException and leaves the
      // fields already read updated.
      sender = in.readUTF();
      recipient = in.readUTF();
      text = in.readUTF();
      savedAt = new Date(in.readLong());
   }
}
