package unnamed;

import java.util.TimerTask;

/** CountdownTask class responsible for displaying count down time
  * on game screen */
public class CountdownTask extends TimerTask {

	/**
	 * Shared by every task instance; showBar gets 10 down to 0, then the next tick resets the
	 * count and gives up.
	 */
	private static byte countdown = 10;
	private GameScreen listener;

	public CountdownTask(GameScreen listener) {
		this.listener = listener;
	}

	public static void resetCountdown(){
		countdown = 10;
	}

	public void run() {
		if (countdown>=0){
			listener.showBar(countdown--);
		}
		else{
			resetCountdown();
			listener.giveUp();
		}
	}
}
