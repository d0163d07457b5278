/*
 * Stand-in for a USB CCID smart-card reader with one slot, for the tests: a Robolectric shadow of
 * UsbDeviceConnection. It gathers what is sent on the bulk-out endpoint until one whole CCID
 * message is in, computes the reader's reply to it, and hands that reply to the next bulk-in read.
 * Its card answers each APDU with the APDU's own bytes followed by 90 00.
 */
package brisato.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class CcidReaderShadow extends ShadowUsbDeviceConnection
{
	/** Whether a card is in the slot. */
	public static boolean cardInserted = true;
	/** When not 0, every command fails with this error byte, as on a reader fault. */
	public static byte readerError = 0;
	/** How many time-extension replies come before an XfrBlock's answer. */
	public static int timeExtensions = 0;

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte buffer[], int length, int timeout)
	{
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
		{
			byte reply[] = replies.poll();
			// With nothing queued this fails at once with -1, ignoring timeout, where
			// UsbDeviceConnection waits up to timeout milliseconds for data.
			if (reply == null)
			{
				return -1;
			}
			int count = Math.min(length, reply.length);
			System.arraycopy(reply, 0, buffer, 0, count);
			return count;
		}
		received.write(buffer, 0, length);
		byte message[] = received.toByteArray();
		if (message.length >= 10 && message.length >= 10 + dataLength(message))
		{
			received.reset();
			answer(message);
		}
		return length;
	}

	private static int dataLength(byte message[])
	{
		return (message[1] & 0xff) | (message[2] & 0xff) << 8 | (message[3] & 0xff) << 16 | (message[4] & 0xff) << 24;
	}

	private void answer(byte message[])
	{
		int type = message[0] & 0xff;
		powered &= cardInserted;
		byte data[] = Arrays.copyOfRange(message, 10, 10 + dataLength(message));
		int replyType = type == 0x62 || type == 0x6F ? 0x80 : type == 0x6C || type == 0x61 ? 0x82 : type == 0x6B ? 0x83 : 0x81;
		boolean needsCard = type == 0x62 || type == 0x6F || type == 0x6C || type == 0x61;
		byte error = readerError;
		if (error == 0 && (needsCard && !cardInserted || type == 0x6F && !powered))
		{
			error = (byte)0xFE;
		}
		if (error != 0)
		{
			replies.add(reply(replyType, message, 0x40 | slotStatus(), error, 0, new byte[0]));
			return;
		}
		int last = 0;
		switch (type)
		{
			case 0x62:
				powered = true;
				data = ATR;
				break;
			case 0x63:
				powered = false;
				break;
			case 0x6F:
				for (int k = 0; k < timeExtensions; k++)
				{
					replies.add(reply(replyType, message, 0x80 | slotStatus(), (byte)1, 0, new byte[0]));
				}
				data = Arrays.copyOf(data, data.length + 2);
				data[data.length - 2] = (byte)0x90;
				break;
			case 0x61:
				protocol = message[7];
				protocolData = data;
				// fall through: the reply carries the parameters now in force
			case 0x6C:
				last = protocol;
				data = protocolData;
				break;
		}
		if (replyType == 0x81)
		{
			// bClockStatus: running while the card is powered, else stopped in state L
			last = powered ? 0 : 1;
		}
		replies.add(reply(replyType, message, slotStatus(), (byte)0, last, data));
	}

	/** bmICCStatus: 0 present and active, 1 present and inactive, 2 no card. */
	private int slotStatus()
	{
		return !cardInserted ? 2 : powered ? 0 : 1;
	}

	private static byte[] reply(int type, byte message[], int status, byte error, int last, byte data[])
	{
		byte reply[] = new byte[10 + data.length];
		reply[0] = (byte)type;
		reply[1] = (byte)data.length;
		reply[2] = (byte)(data.length >> 8);
		reply[5] = message[5];
		reply[6] = message[6];
		reply[7] = (byte)status;
		reply[8] = error;
		reply[9] = (byte)last;
		System.arraycopy(data, 0, reply, 10, data.length);
		return reply;
	}

	private static final byte ATR[] = {0x3B, 0x02, 0x14, 0x50};
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
	private boolean powered;
	private byte protocol = 0;
	private byte protocolData[] = {0x11, 0x00, 0x00, 0x0A, 0x00};
}
