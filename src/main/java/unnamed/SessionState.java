/*
 * Holds the state of one game session as public fields that other classes read and write directly;
 * numeric fields start at zero and the color and rating fields start at 666.
 */
package unnamed;

public class SessionState
{
	public int gameId;
	public int seekMode;
	public byte level;
	public int score;
	public TurnThread channel;
	public byte gameType;
	public int timeout;
	public byte phase;
	public byte mode;

	public String title;
	public String opponent;
	public int playerColor;
	public int opponentColor;
	public int opponentRating;

	public GameListener game;
	public Object payload;

	public SessionState()
	{
		gameId = 0;
		seekMode = 0x00;
		level = 0x00;
		score = 0;
		gameType = 0x00;
		timeout = 0;
		phase = 0x00;
		mode = 0x00;
		playerColor = 666;
		opponentColor = 666;
		opponentRating = 666;
	}

	public void releaseChannel()
	{
		// Clearing channel after finish(false) makes a second call do nothing.
		if (channel != null)
		{
			channel.finish(false);
			channel = null;
			System.gc();
		}
	}
}
