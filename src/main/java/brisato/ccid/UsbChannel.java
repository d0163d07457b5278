/*
 * Claims a USB device's smart-card class interface and moves raw bytes over its bulk endpoints,
 * acting as the HardwareInterface that CcidCommander talks through. open must succeed before write
 * or read do anything. Until then, and after close, both return false because isReady fails. Reads
 * and writes share one lock taken with tryLock, so transfers on one channel never overlap and a
 * contended call fails at once.
 */
package brisato.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import brisato.hw.HardwareInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsbChannel implements HardwareInterface
{
	public UsbChannel()
	{
		resetState();
		lock = new ReentrantLock();
		// Timeout in milliseconds passed to every bulkTransfer call.
		timeout = 31;
	}

	/**
	 * True only between a successful interface claim in open and the next resetState.
	 */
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
	}

	private void setDevice(UsbDevice usbdevice)
	{
		deviceRef = usbdevice;
	}

	/**
	 * Picks the last interface with class 11 and subclass 0, plus its bulk endpoints (type 2,
	 * direction 0 for out), then opens the device and claims that interface. Success sets ready and
	 * returns true.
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
				if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && candidate.getInterfaceSubclass() == 0)
					this.usbInterface = candidate;
			}
			if (this.usbInterface != null)
			{
				for (int k = 0; k < this.usbInterface.getEndpointCount(); k++)
				{
					UsbEndpoint endpoint = this.usbInterface.getEndpoint(k);
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
					{
						if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
						{
							this.bulkOut = endpoint;
						}
						else
						{
							this.bulkIn = endpoint;
						}
					}
					else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					{
						this.interruptIn = endpoint;
					}
				}

				if (this.bulkOut != null && this.bulkIn != null)
				{
					connection = this.usbManager.openDevice(this.usbDevice);
					// Passing true lets Android detach a kernel driver that holds the interface.
					result = connection != null && connection.claimInterface(this.usbInterface, true);
					ready = result;
					return result;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Releases the interface and closes the connection only when both exist. Returns
	 * releaseInterface's result, or false when nothing was open. resetState then clears every
	 * handle, so open must run again before further transfers.
	 */
	public boolean close()
	{
		boolean flag = false;
		if (this.connection != null && this.usbInterface != null)
		{
			flag = this.connection.releaseInterface(this.usbInterface);
			this.connection.close();
			this.usbInterface = null;
		}
		resetState();
		return flag;
	}

	/**
	 * Sends buffer in packets of bulkOut's size; returns false if open has not found the
	 * endpoints. tryLock fails rather than waits while another thread holds the lock.
	 */
	public boolean write(byte buffer[], int len)
	{
		int i = 0;
		int result = 0;
		int total = 0;
		int transmit_sz;
		if (!isReady())
			return false;
		int packet_sz = bulkOut.getMaxPacketSize();
		byte packet[] = new byte[packet_sz];
		if (!lock.tryLock())
		{
			return false;
		}
		do
		{
			transmit_sz = packet_sz;
			// The last packet is trimmed to the remainder: len 138 with 64-byte packets sends 64,
			// 64, then 10. With len 0, one zero-length transfer is still made.
			if (total + transmit_sz >= len)
				transmit_sz = len - total;
			for (i = 0; i < packet_sz; i++)
				packet[i] = 0;

			System.arraycopy(buffer, total, packet, 0, transmit_sz);
			result = connection.bulkTransfer(bulkOut, packet, transmit_sz, timeout);
			if (result < 0)
			{
				lock.unlock();
				return false;
			}
			// total advances by a full packet even after a short last one; the loop only needs
			// total to reach len.
			total += packet_sz;
		}
		while (total < len);

		lock.unlock();
		return true;
	}

	/**
	 * Reads one bulk-in transfer of at most length[0] bytes into buffer and puts the count read
	 * into length[0].
	 */
	public boolean read(byte buffer[], int length[])
	{
		int i = 0;
		if (!isReady())
			return false;
		if (!lock.tryLock())
			return false;
		// Makes one bulk transfer per call; callers that need another reply read again, as
		// receiveResponse does.
		i = connection.bulkTransfer(bulkIn, buffer, length[0], timeout);
		if (i < 0)
		{
			lock.unlock();
			return false;
		}
		length[0] = i;
		lock.unlock();
		return true;
	}

	/**
	 * Tx and Rx satisfy HardwareInterface by delegating, so CcidCommander's generic paths can
	 * drive this channel too.
	 */
	public boolean Tx(byte buffer[], int length)
	{
		return write(buffer, length);
	}

	public boolean Rx(byte buffer[], int length[])
	{
		return read(buffer, length);
	}

	private Object deviceRef;
	private UsbDeviceConnection connection;
	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbInterface usbInterface;
	private UsbEndpoint bulkOut;
	private UsbEndpoint bulkIn;
	private UsbEndpoint interruptIn;
	private boolean ready;
	private Lock lock;
	private int timeout;
}
