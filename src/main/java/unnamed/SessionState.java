package unnamed;

public class SessionState
{
	public int ply;
	public int cursor;
	public byte selected;
	public int score;
	public TurnThread channel;
	public byte flags;
	public int timeout;
	public byte phase;
	public byte mode;

	public String title;
	public String opponent;
	public int noValue;
	public int noIndex;
	public int noMove;

	public GameListener game;
	public Object payload;

	public SessionState()
	{
		ply = 0;
		cursor = 0x00;
		selected = 0x00;
		score = 0;
		flags = 0x00;
		timeout = 0;
		phase = 0x00;
		mode = 0x00;
		noValue = 666;
		noIndex = 666;
		noMove = 666;
	}

	public String toString()
	{
		return super.toString();
	}
	
	public void releaseChannel()
	{
		if (channel != null)
		{
			channel.finish(false);
			channel = null;
			System.gc();
		}
	}
}
