/*
 * Ties one CcidCommander to a UsbChannel that the constructor opens, and exposes status queries
 * and disconnect over that channel. Both queries return 255 without sending anything when the
 * channel or commander is null.
 */
package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class CcidAdapter
{
	public CcidAdapter(UsbManager usbmanager, UsbDevice usbdevice, CcidCommander ccidcommander)
	{
		commander = ccidcommander;
		channel = new UsbChannel();
		channel.open(usbmanager, usbdevice);
	}

	/**
	 * Returns requestInfoUsb's code (0 ok, 1 transport failure, 2 device error) and puts the
	 * reply's status byte into result[0], widened to int with its sign.
	 */
	public int readStatus(int result[])
	{
		int i = 0;
		int j = 0;
		byte status[] = new byte[2];
		byte flags[] = new byte[2];
		if (channel == null || commander == null)
		{
			return 255;
		}
		i = commander.requestInfoUsb(channel, status, flags);
		j = status[0];
		j |= flags[1] >> 8;
		result[0] = j;
		return i;
	}

	public int queryStatus()
	{
		if (channel == null || commander == null)
		{
			return 255;
		}
		return commander.getStatusUsb(channel);
	}

	public void disconnect()
	{
		if (channel != null)
		{
			channel.close();
		}
	}

	private UsbChannel channel;
	private CcidCommander commander;
}
