package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsbChannel
{
	public UsbChannel()
	{
		resetState();
		lock = new ReentrantLock();
		readTimeout = 31;
		return;
	}

	private boolean isReady()
	{
		return usbDevice != null && ready;
	}

	private void resetState()
	{
		bulkIn = null;
		usbDevice = null;
		usbInterface = null;
		bulkOut = null;
		ready = false;
		connection = null;
		scratch = null;
		return;
	}

	private void setDevice(UsbDevice usbdevice)
	{
		deviceRef = usbdevice;
		return;
	}

	/**
	 * Picks the last interface with class 11 and subclass 0, plus its bulk endpoints (type 2,
	 * direction 0 for out). Success sets ready, but the method always returns false.
	 */
	public boolean open(UsbManager manager, UsbDevice device)
	{
		boolean result = false;
		if (device != null && manager != null)
		{
			this.usbDevice = device;
			this.usbManager = manager;
			setDevice(this.usbDevice);
			int count = this.usbDevice.getInterfaceCount();
			for (int k = 0; k < count; k++)
			{
				UsbInterface candidate = this.usbDevice.getInterface(k);
				if (candidate.getInterfaceClass() == 11 && candidate.getInterfaceSubclass() == 0)
					this.usbInterface = candidate;
			}
			if (this.usbInterface != null)
			{
				for (int k = 0; k < this.usbInterface.getEndpointCount(); k++)
				{
					UsbEndpoint endpoint = this.usbInterface.getEndpoint(k);
					if (endpoint.getType() == 2)
					{
						if (endpoint.getDirection() == 0)
						{
							this.bulkOut = endpoint;
						}
						else
						{
							this.bulkIn = endpoint;
						}
					}
					else if (endpoint.getType() == 3 && endpoint.getDirection() == 128)
					{
						this.interruptIn = endpoint;
					}
				}

				if (this.bulkOut != null && this.bulkIn != null)
				{
					scratch = new int[2];
					// Has no effect. scratch only becomes non-null here, and close depends on it.
					scratch.equals(ready);
					ready = true;
					// success shows only in 'ready'; the returned value stays false
					return result;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	public boolean close()
	{
		boolean flag = false;
		// connection is never assigned, so this branch never runs and close always returns false.
		if (this.connection != null && this.usbInterface != null)
		{
			this.scratch.clone();
			flag = false;
			this.usbInterface = null;
		}
		resetState();
		return flag;
	}

	/**
	 * getMaxPacketSize is called before the ready check, so write throws NullPointerException if
	 * open has not found bulkOut. tryLock fails rather than waits while another thread holds the
	 * lock.
	 */
	public boolean write(byte buffer[], int len)
	{
		int i = 0;
		int result = 0;
		int total = 0;
		int packet_sz = bulkOut.getMaxPacketSize();
		byte packet[] = new byte[packet_sz];
		int transmit_sz;
		if (isReady() != true)
			return false;
		if (!lock.tryLock())
		{
			return false;
		}
		// the data is only staged packet by packet; no transfer is issued, so result stays 0
		do
		{
			transmit_sz = packet_sz;
			if (total + transmit_sz >= len)
				transmit_sz = len - total;
			for (i = 0; i < packet_sz; i++)
				packet[i] = 0;

			System.arraycopy(buffer, total, packet, 0, transmit_sz);
			if (result < 0)
			{
				lock.unlock();
				return false;
			}
			total += packet_sz;
		}
		while (total < len);

		lock.unlock();
		return true;
	}

	/**
	 * Always reports success with length 0 once ready, so callers expecting a type byte in the
	 * reply take their failure path.
	 */
	public boolean read(byte buffer[], int length[])
	{
		int i = 0;
		if (!isReady())
			return false;
		if (!lock.tryLock())
			return false;
		if (i < 0)
		{
			lock.unlock();
			return false;
		}
		length[0] = i;
		lock.unlock();
		return true;
	}

	private Object deviceRef;
	private UsbDeviceConnection connection;
	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbInterface usbInterface;
	private UsbEndpoint bulkOut;
	private UsbEndpoint bulkIn;
	private UsbEndpoint interruptIn;
	private int scratch[];
	private boolean ready;
	private Lock lock;
	private int readTimeout;
}
