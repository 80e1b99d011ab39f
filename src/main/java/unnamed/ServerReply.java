/*
 * Decodes one server reply from a data stream into public fields that callers read afterwards. The
 * caller supplies the type byte, already read from the stream, and readFrom then reads the kind
 * byte, an error flag and, when the flag is nonzero, an error message. A payload is read only when
 * the flag is zero, and it is chosen by type and kind. Fields that a reply does not carry keep
 * their defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ServerReply {

	public byte type;	// message type
	public byte kind;	// subtype
	public byte errorFlag;
	public String errorMessage = "";

	public String playerId = "";
	public String playerName = "";

	// all other fields are optional and will be
	// filled according to request tag

	public int playerLevel;
	public int points;
	public String rank;
	public Vector items = null;
	public byte count;
	public String info = "";

	public byte code;
	public int gameId;
	public byte mode;
	public byte side;
	public byte flags;
	public int time;
	public byte gameType;
	public byte level;
	public int timeout;
	public String opponent = "";
	public int opponentRating;
	public byte firstMove;
	public String host = "";
	public byte option;

	public MoveList moves = new MoveList();

	public SavedGame message = null;

	public ServerReply(byte type)
	{
		this.type = type;
	}

	public void readFrom(InputStream in) throws IOException
	{
		// The stream must really be a DataInputStream, or this cast throws ClassCastException.
		DataInputStream stream = (DataInputStream)in;
		kind = stream.readByte();
		errorFlag = stream.readByte();

		if (errorFlag!=0)
		{
			errorMessage = stream.readUTF();
		}

		// Each case reads fields in exactly the order the server writes them, and reading one too
		// few or too many would misalign everything after it. A kind that is not listed reads
		// nothing more.
		if ((type == 1) && (errorFlag == 0))
		{	// a player message
			switch(kind)
			{
				case 1:
					playerId = stream.readUTF();
					break;
				case 2:
					playerName = stream.readUTF();
					break;

				case 5:
					playerLevel = stream.readInt();
					points = stream.readInt();
					rank = stream.readUTF();
					info = stream.readUTF();
					break;

				case 4:
					code = stream.readByte();
					info = stream.readUTF();
					break;

				case 3:
					playerId = stream.readUTF();
					break;

				case 9:
					count = stream.readByte();
					items = new Vector();

					// The list arrives as a count byte, then an int giving how many SavedGame
					// entries follow, each parsed by SavedGame.read.
					int size = stream.readInt();
					for(int i = 0; i < size; i++)
					{
						SavedGame saved = new SavedGame();
						saved.read(stream);
						items.addElement(saved);
					}

					break;
			}
		}

		if ((type == 2) && (errorFlag == 0))
		{
			// a game message
			switch(kind)
			{
				case 1:
					gameId = stream.readInt();
					mode = stream.readByte();
					break;

				case 2:
					gameId = stream.readInt();
					side = stream.readByte();
					flags = stream.readByte();
					break;

				case 3:
					gameId = stream.readInt();
					break;
					
				case 7:
					gameId = stream.readInt();
					break;

				case 5:
					gameId = stream.readInt();
					time = stream.readInt();
					firstMove = stream.readByte();
					opponent = stream.readUTF();
					opponentRating = stream.readInt();
					level = stream.readByte();
					timeout = stream.readInt();
					gameType = stream.readByte();
					host = stream.readUTF();
					break;
					
				case 4:
					gameId = stream.readInt();
					mode = stream.readByte();
					break;

				case 10:
					gameId = stream.readInt();
					mode = stream.readByte();
					break;
			}
		}

		if ((type == 3) && (errorFlag == 0)) {
			// an optional chat message precedes every move reply
			if (stream.readBoolean()){
				message = new SavedGame();
				message.read(stream);
			}

			switch (kind)
			{
				case 2:
					option = stream.readByte();
					break;

				case 4:
					// The move list is read first, then the option byte that follows it.
					moves.read(stream);
					option = stream.readByte();
					break;

				case 8:
					side = stream.readByte();
					points = stream.readInt();
					break;
			}
		}
	}
}
