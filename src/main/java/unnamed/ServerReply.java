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

	public String text = "";	// message text
	public String label = "";

	// all other fields are optional and will be
	// filled according to request tag

	public int gameId;
	public int version;
	public String token;
	public Vector items = null;
	public byte count;
	public String info = "";

	public byte code;
	public int value;
	public byte mode;
	public byte side;
	public byte flags;
	public int time;
	public byte result;
	public byte turn;
	public int score;
	public String playerName = "";
	public int moveCount;
	public byte level;
	public String description = "";
	public byte option;

	public MoveList position = new MoveList();

	public SavedGame move = null;

	public ServerReply(byte type)
	{
		this.type = type;
	}

	public void readFrom(InputStream in) throws IOException
	{
		DataInputStream stream = (DataInputStream)in;
		kind = stream.readByte();
		errorFlag = stream.readByte();

		if (errorFlag!=0)
		{
			errorMessage = stream.readUTF();
		}

		if ((type == 1) && (errorFlag == 0))
		{	// a player message
			switch(kind)
			{
				case 1:
					text = stream.readUTF();
					break;
				case 2:
					label = stream.readUTF();
					break;

				case 5:
					gameId = stream.readInt();
					version = stream.readInt();
					token = stream.readUTF();
					info = stream.readUTF();
					break;

				case 4:
					code = stream.readByte();
					info = stream.readUTF();
					break;

				case 3:
					text = stream.readUTF();
					break;

				case 9:
					count = stream.readByte();
					items = new Vector();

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
					value = stream.readInt();
					mode = stream.readByte();
					break;

				case 2:
					value = stream.readInt();
					side = stream.readByte();
					flags = stream.readByte();
					break;

				case 3:
					value = stream.readInt();
					break;
					
				case 7:
					value = stream.readInt();
					break;

				case 5:
					value = stream.readInt();
					time = stream.readInt();
					level = stream.readByte();
					playerName = stream.readUTF();
					moveCount = stream.readInt();
					turn = stream.readByte();
					score = stream.readInt();
					result = stream.readByte();
					description = stream.readUTF();
					break;
					
				case 4:
					value = stream.readInt();
					mode = stream.readByte();
					break;

				case 10:
					value = stream.readInt();
					mode = stream.readByte();
					break;
			}
		}

		if ((type == 3) && (errorFlag == 0)) {
			// an optional move precedes every move message
			if (stream.readBoolean()){
				move = new SavedGame();
				move.read(stream);
			}

			switch (kind)
			{
				case 2:
					option = stream.readByte();
					break;

				case 4:
					position.read(stream);
					option = stream.readByte();
					break;

				case 8:
					side = stream.readByte();
					version = stream.readInt();
					break;
			}
		}
	}
}
