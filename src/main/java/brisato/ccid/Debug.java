package brisato.ccid;

import android.util.Log;

/**
 * Writes to android.util.Log. The level is a Log priority: messages below it are left out.
 */
public class Debug
{
	public void setLevel(int priority)
	{
		level = priority;
	}

	public void logDebug(String message)
	{
		log(Log.DEBUG, message);
	}

	public void logError(String message)
	{
		log(Log.ERROR, message);
	}

	private void log(int priority, String message)
	{
		if (priority >= level)
		{
			Log.println(priority, TAG, message);
		}
	}

	private static final String TAG = "brisato.ccid";
	/**
	 * Starts at 0, below every Log priority, so all messages are written until setLevel is called.
	 */
	private int level;
}
