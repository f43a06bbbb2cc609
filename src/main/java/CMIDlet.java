/*
 * MIDlet entry point. The constructor builds the Game engine and a TrackPlayer thread and
 * publishes them through static fields. The lifecycle methods forward to these objects, and
 * destroyApp drops both references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
	public static CMIDlet midlet = null;
	public static Game engine = null;
	public static TrackPlayer playerThread = null;

	public CMIDlet()
	{
		midlet = this;

		engine = new Game();

		playerThread = new TrackPlayer(engine);
	}

	public final void startApp()
	{
		engine.showNotify();

		// startApp runs again when the MIDlet resumes from pauseApp; the thread is started once.
		if (!playerThread.isAlive())
		{
			playerThread.start();
		}
	}

	public final void pauseApp()
	{
		Game.suspendGame();
		// Setting frozen makes later requestReset calls ignore their argument.
		TrackPlayer.lock();
	}

	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();

		engine = null;

		playerThread = null;
	}


}
