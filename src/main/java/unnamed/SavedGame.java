package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * SavedGame
 *  <I>This class represents a saved chess game.</I><BR /><BR />
 *
 */
public class SavedGame
{
   /** Title of the saved game */
   public String title = "";

   /** Notes on the saved game */
   public String notes = "";

   /** Name of the player playing the saved game */
   public String playerName = "";

   /** Date at which the game was saved */
   public Date savedAt = new Date();

   public int version;

   public boolean locked;

   /** Creates a new SavedGame without a title, notes, playerName, and a default date of now */
   public SavedGame()
   {
   }

   /** Creates a new SavedGame with given parameters*/
   public SavedGame(String title, String notes, String playerName, Date savedAt)
   {
      this.title = title;
      this.notes = notes;
      this.playerName = playerName;
      this.savedAt = savedAt;
   }

   /** Writes title, notes, player name and save time */
   public void write(DataOutputStream out) throws IOException
   {
      // Field order must match read(). writeUTF throws on null strings and on text longer than
      // 65535 encoded bytes.
      out.writeUTF(title);
      out.writeUTF(notes);
      out.writeUTF(playerName);
      // The date is stored as milliseconds since the epoch. version and locked are not written.
      out.writeLong(savedAt.getTime());
   }

   /** Reads title, notes, player name and save time */
   public void read(DataInputStream in) throws IOException
   {
      // Reads back in write order. A short or truncated stream throws EOFException and leaves the
      // fields already read updated.
      title = in.readUTF();
      notes = in.readUTF();
      playerName = in.readUTF();
      savedAt = new Date(in.readLong());
   }
}
