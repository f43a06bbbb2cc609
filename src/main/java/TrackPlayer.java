/*
 * Background music thread that busy-polls static flags set by requestTrack and requestReset, and
 * plays MIDI Players that createPlayers builds from Game.musicStreams. run loops until
 * Game.quitting is set, and handles a pending reset before any requested track. All state is
 * shared through static fields with the game side. players must be filled before a request reaches
 * playTrack, which indexes it directly.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Polls the static request flags until Game.quitting is set.
 */
public final class TrackPlayer extends Thread
{
	public static volatile boolean requested = false;
	public static volatile boolean pendingReset = false;

	public static int trackIndex = 0;
	public static int currentTrack = -1;

	public static boolean loop;
	public static boolean frozen = false;

	public static String errorLog = "";

	public static Player currentPlayer = null;
	public static Player[] players;
	public static int[] volumes;

	static
	{
		// One VolumeControl level per track index, read as volumes[i] by createPlayers.
		volumes = new int[] { 60, 60, 60, 60, 80, 80 };
	}

	public TrackPlayer(Game g)
	{
	}

	public static void lock()
	{
		frozen = true;
	}

	public final void destroy()
	{
	}

	public final void run()
	{
		while( !Game.quitting )
		{
			if(pendingReset)
			{
				reloadPlayer();
				// Clearing requested here also drops any track request made before the reset
				// finished.
				pendingReset = false;
				requested = false;
			}

			if(Game.soundOn)
			{
				if(requested)
				{
					playTrack();
					requested = false;
				}
			}
		}

		Thread.yield();
	}

	private final static String getMimeType()
	{
		return "audio/midi";
	}

	public static synchronized void createPlayers()
	{
		int i = 0;

		players = new Player[Game.trackCount];

		try
		{
		for(; i < Game.trackCount; ++i)
			{
			// Each stream is closed once its player is realized. Any exception ends the loop
			// early.
			players[i] = Manager.createPlayer(Game.musicStreams[i], getMimeType());

			players[i].realize();

			((VolumeControl)players[i].getControl("VolumeControl")).setLevel(volumes[i]);

			Game.musicStreams[i].close();

			System.gc();
			}

		}

		catch(Exception e){}
	}

	private final static void reloadPlayer()
	{
			if(currentPlayer != null)
			{
			try
				{
				deallocatePlayer();
				}

			catch(Exception e)
			{
				errorLog += "1";

				createPlayers();
			}
			}
	}

	private final static void deallocatePlayer()
	{
		if(currentPlayer != null)
		{
			try
			{
				currentPlayer.deallocate();
			}

			catch(Exception e){}
		}
	}

	private final static boolean prefetchPlayer()
	{
		if(currentPlayer != null)
		{
			try
			{
				currentPlayer.prefetch();

				return true;
			}

			catch(Exception e){}
		}

		return false;
	}

	private static boolean playTrack()
	{
		if( !Game.soundOn || !Game.musicLoaded
		|| ( trackIndex >= Game.trackCount || trackIndex < 0 ) )
		{
			return true;
		}

		if(currentPlayer != null)
		{
			if( currentPlayer.getState() == Player.STARTED )
			{
				if(trackIndex == currentTrack)
				{
					return true;
				}

				// A playing track is replaced only when the new request loops. For example, if
				// track 2 is playing and a non-looping request for track 4 arrives, playTrack
				// returns false and run still clears the request.
				if(!loop)
				{
					return false;
				}

				reloadPlayer();
			}

			if(currentPlayer.getState() == Player.PREFETCHED)
			{
				// Deallocating a prefetched player of another track releases its resources before
				// switching.
				if(trackIndex != currentTrack)
				{
					deallocatePlayer();
				}
			}
		}

		currentPlayer = players[trackIndex];

		try
		{
			if(currentPlayer.getState() == Player.REALIZED)
				{
				if(!prefetchPlayer())
					{
					return false;
					}
				}

			currentPlayer.setMediaTime(0L);
			currentPlayer.start();
		}

		catch(Exception e)
		{
			errorLog += "0";

			return false;
		}

		currentTrack = trackIndex;

		return true;
	}

	public synchronized static void requestTrack(boolean request, int track, boolean looping)
	{
		// While a request is pending, new ones are ignored until run clears requested.
		if(!requested)
		{
			requested = request;
			trackIndex = track;
			loop = looping;
		}
	}

	public synchronized static void requestReset(boolean reset)
	{
		// Once lock has set frozen, nothing here clears it, so resets stay blocked.
		if(!frozen)
		{
			pendingReset = reset;
		}
	}
}
