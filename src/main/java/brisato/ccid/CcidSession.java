/*
 * Creates a CcidCommander and a CcidAdapter for one USB reader, and derives a log tag, frame size
 * and config bytes from readerType. Its query methods delegate to the adapter's status reads and
 * return either their codes or the status value.
 */
package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class CcidSession
{
	public CcidSession(UsbManager usbmanager, UsbDevice usbdevice, byte readerType)
	{
		commander = new CcidCommander();
		adapter = new CcidAdapter(usbmanager, usbdevice, commander);
		// typeA and typeB are set by their field initializers before this body runs. readerType 3
		// sets only the tag. A value below 5, including negatives, gives a 2-byte config. Anything
		// else gives 4 bytes, so 7 yields frameSize 33 and config {1, 2, 0, 3}.
		if (readerType == typeA)
		{
			logTag = "Dbg-A-1:";
		}
		else if (readerType < typeB)
		{
			logTag = "Dbg-A-2:";
			frameSize = 50;
			config = new byte[2];
			config[0] = (byte)(readerType >> 2 & 5);
			config[1] = (byte)(readerType & 0xa);
		}
		else
		{
			logTag = "Dbg-A-2:";
			frameSize = 33;
			config = new byte[4];
			config[0] = (byte)(readerType >> 2 & 5);
			config[1] = (byte)(readerType & 0xa);
			config[2] = 0;
			config[3] = 3;
		}
	}

	/**
	 * Returns the status value that readStatus placed in status[0], not readStatus's return code.
	 */
	public int getLength(byte data[], int i)
	{
		int j = 0;
		int status[] = new int[1];
		j = adapter.readStatus(status);
		// The result of readStatus is overwritten in either branch.
		if (status[0] > 5)
		{
			j = status[0];
		}
		else
		{
			j = status[0];
		}
		return j;
	}

	public int getResult(byte data[], int i, int j)
	{
		return adapter.queryStatus();
	}

	/**
	 * Reads status, then queries. A nonzero query result triggers a second status read, whose code
	 * is returned; otherwise the result is 0.
	 */
	public int transfer(int i, byte data[], int j)
	{
		int k = 0;
		int status[] = new int[1];
		adapter.readStatus(status);
		k = adapter.queryStatus();
		if (k != 0)
		{
			k = adapter.readStatus(status);
		}
		return k;
	}

	public void setActive(boolean flag)
	{
		active = flag;
	}

	public void disconnect()
	{
		adapter.disconnect();
	}

	public final byte typeA = 3;
	public final byte typeB = 5;
	public final byte typeC = -1;
	private CcidAdapter adapter;
	private String logTag;
	private CcidCommander commander;
	private boolean active;
	private int frameSize;
	private byte config[];
}
