/*
 * Builds 10-byte command headers, sends them with optional data through a HardwareInterface or a
 * UsbChannel, and parses each reply by its type byte, status byte 7, error byte 8 and payload from
 * byte 10. Public methods choose the command byte and header parameters; private helpers do the
 * framing and reply checks. Every exchange returns 0 on success, 1 on transport failure, wrong
 * reply type or exception, and 2 when the device reports an error, which also sets errorCode. The
 * HardwareInterface paths number messages with a static counter shared by all instances, while the
 * UsbChannel paths use this object's own altSequence.
 */
package brisato.ccid;

import android.util.Log;

import brisato.hw.HardwareInterface;

public class CcidCommander
{
	/**
	 * sequence is static, so setting it to 0 here restarts numbering for every existing instance
	 * as well.
	 */
	public CcidCommander()
	{
		sequence = 0;
		statusByte = 0;
		buffer = new byte[2];
		flagByte = 0;
		logger = new Debug();
		logger.setLevel(Log.DEBUG);
		altSequence = 0;
	}

	/**
	 * Returns 0 once a reply has byte 0 equal to 128 and byte 7 not 128. Returns 1 when Rx fails
	 * or throws, when more than 271 bytes arrive, or when byte 0 is anything else. A reply whose
	 * byte 7 is 128 causes an 80 ms wait and another read, so this loops for as long as the device
	 * keeps sending such replies.
	 */
	private int receiveResponse(HardwareInterface hardware, byte[] buffer, int[] length)
	{
		boolean status = false;
		int i = 0;
		while (true)
		{
			try
			{
				status = hardware.Rx(buffer, length);
				if (!status)
				{
					i = 1;
					break;
				}
			}
			catch (Exception e)
			{
				logger.logError(" Exception : " + e.getMessage());
				i = 1;
				break;
			}
			if (length[0] > 271)
			{
				i = 1;
				logger.logDebug("Dbg-D-1;");
				break;
			}
			if ((buffer[0] & 0xff) == 128)
			{
				if ((buffer[7] & 0xff) == 128)
				{
					logger.logDebug("Dbg-D-2;");
					try
					{
						Thread.sleep(80);
					}
					catch (InterruptedException ie)
					{
						logger.logError("Dbg-D-3; Exception : " + ie.getMessage());
					}
					// Rx replaced length[0] with the byte count, so it is reset to the full buffer
					// size before the next read.
					length[0] = 271;
				}
				else
				{
					i = 0;
					break;
				}
			}
			else
			{
				i = 1;
				logger.logError("Dbg-D-4;");
				break;
			}
		}

		return i;
	}

	/**
	 * Frames length data bytes behind the header and reads the reply through receiveResponse, so
	 * its retry rule applies. On success, the payload after byte 10 is copied into response. A
	 * reply with either of the top two bits of byte 7 set returns 2.
	 */
	private int transmitCommand(HardwareInterface hardware, byte command, byte[] params, byte[] data, int length, byte[] response, int[] responseLength)
	{
		boolean ok = false;
		int status = 0;
		byte txBuffer[] = new byte[length + 10];
		byte rxBuffer[] = new byte[271];
		int rxLength[] = new int[1];
		logger.logDebug("Dbg-D-5:" + Integer.toHexString(command));
		errorCode = 0;
		int i = 0;
		try
		{
			txBuffer[0] = command;
			// The length is sent low byte first: 300 gives byte 1 = 44 and byte 2 = 1.
			txBuffer[1] = (byte)(length % 256);
			txBuffer[2] = (byte)(length / 256);
			txBuffer[3] = 0;
			txBuffer[4] = 0;
			txBuffer[5] = 0;
			// sequence is a byte, so it wraps from 127 to -128.
			txBuffer[6] = sequence++;
			txBuffer[7] = params[0];
			txBuffer[8] = params[1];
			txBuffer[9] = params[2];
			// With length 0 this loop does not run, which is why sendControl can pass null data.
			for (i = 0; i < length; i++)
				txBuffer[10 + i] = data[i];

			rxLength[0] = 271;
			ok = hardware.Tx(txBuffer, length + 10);
			if (!ok)
			{
				status = 1;
			}
			else
			{
				status = receiveResponse(hardware, rxBuffer, rxLength);
				if (status == 0)
				{
					i = rxBuffer[7] & 0xff;
					if ((i & 0xc0) != 0)
					{
						status = 2;
						// errorCode packs byte 7 above byte 8: 0x40 and 0xFE give 0x40FE.
						errorCode = i << 8;
						errorCode += rxBuffer[8] & 0xff;
					}
					else
					{
						// response must hold rxLength[0] - 10 bytes, which is up to 261 for a
						// 271-byte reply.
						responseLength[0] = rxLength[0] - 10;
						for (i = 0; i < rxLength[0] - 10; i++)
							response[i] = rxBuffer[10 + i];

						status = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.logError("Dbg-D-6;" + Integer.toHexString(command) + " Exception : " + e.getMessage());
			status = 1;
		}
		return status;
	}

	/**
	 * Sends a header-only message and reads a single reply of at most 10 bytes, with no retry. The
	 * reply must start with 129. Byte 7 goes to status[0] even on error, but byte 9 goes to
	 * flags[0] only on success. The error test here masks byte 7 with 0xf0 rather than
	 * transmitCommand's 0xc0.
	 */
	private int transmitAndReceive(HardwareInterface hardware, byte command, byte[] params, byte[] status, byte[] flags)
	{
		boolean ok = false;
		int j = 0;
		int k = 1;
		byte msg_tx[] = new byte[10];
		byte msg_rx[] = new byte[10];
		int msg_rx_length[] = new int[1];
		logger.logDebug("Dbg-D-5:" + Integer.toHexString(command));
		errorCode = 0;
		try
		{
			msg_tx[0] = command;
			msg_tx[1] = 0;
			msg_tx[2] = 0;
			msg_tx[3] = 0;
			msg_tx[4] = 0;
			msg_tx[5] = 0;
			msg_tx[6] = sequence++;
			msg_tx[7] = params[0];
			msg_tx[8] = params[1];
			msg_tx[9] = params[2];
			msg_rx_length[0] = 10;
			ok = hardware.Tx(msg_tx, 10);
			if (!ok)
			{
				k = 1;
			}
			else
			{
				ok = hardware.Rx(msg_rx, msg_rx_length);
				if (!ok)
				{
					k = 1;
				}
				else if ((msg_rx[0] & 0xff) == 129)
				{
					j = msg_rx[7] & 0xff;
					status[0] = msg_rx[7];
					if ((j & 0xf0) != 0)
					{
						k = 2;
						errorCode = j << 8;
						errorCode += msg_rx[8] & 0xff;
					}
					else
					{
						flags[0] = msg_rx[9];
						k = 0;
					}
				}
				else
				{
					k = 1;
				}
			}
		}
		catch (Exception e)
		{
			logger.logError("Dbg-D-6;" + Integer.toHexString(command) + " Exception : " + e.getMessage());
			k = 1;
		}
		return k;
	}

	/**
	 * Works like transmitCommand, except that the data length is written to byte 1 only and
	 * blockParam[0] goes out in byte 7. The reply must start with 130 and is read once, with no
	 * retry. blockParam is both input and output: on success it takes the reply's byte 9.
	 */
	private int transmitWithData(HardwareInterface hardware, byte command, byte data[], int i, byte response[], int responseLength[], byte blockParam[])
	{
		int j = 0;
		boolean ok = false;
		byte txBuffer[] = new byte[i + 10];
		byte rxBuffer[] = new byte[271];
		int rxLength[] = new int[1];
		int k = 0;
		int l = 1;
		logger.logDebug("Dbg-D-5:" + Integer.toHexString(command));
		errorCode = 0;
		try
		{
			txBuffer[0] = command;
			txBuffer[1] = (byte)i;
			txBuffer[2] = 0;
			txBuffer[3] = 0;
			txBuffer[4] = 0;
			txBuffer[5] = 0;
			txBuffer[6] = sequence++;
			txBuffer[7] = blockParam[0];
			txBuffer[8] = 0;
			txBuffer[9] = 0;
			rxLength[0] = 271;
			for (j = 0; j < i; j++)
				txBuffer[10 + j] = data[j];

			ok = hardware.Tx(txBuffer, i + 10);
			if (!ok)
			{
				l = 1;
			}
			else
			{
				ok = hardware.Rx(rxBuffer, rxLength);
				if (!ok)
				{
					l = 1;
				}
				else if ((rxBuffer[0] & 0xff) == 130)
				{
					k = rxBuffer[7] & 0xff;
					if ((k & 0xf0) != 0)
					{
						l = 2;
						errorCode = k << 8;
						errorCode += rxBuffer[8] & 0xff;
					}
					else
					{
						responseLength[0] = rxLength[0] - 10;
						blockParam[0] = rxBuffer[9];
						for (k = 0; k < rxLength[0] - 10; k++)
							response[k] = rxBuffer[10 + k];

						l = 0;
					}
				}
				else
				{
					l = 1;
				}
			}
		}
		catch (Exception exception)
		{
			logger.logError("Dbg-D-6;" + Integer.toHexString(command) + " Exception : " + exception.getMessage());
			l = 1;
		}
		return l;
	}

	/**
	 * Sends command 98 with param in header byte 7 and no data; the reply's payload lands in
	 * response.
	 */
	public int sendControl(HardwareInterface hardware, byte param, byte response[], int responseLength[])
	{
		logger.logDebug("Dbg-D-7;");
		byte params[] = new byte[3];
		params[0] = param;
		return transmitCommand(hardware, (byte)98, params, null, 0, response, responseLength);
	}

	/**
	 * Sends command 99 and reports only the return code, because the status and flag bytes go to
	 * local arrays that are discarded.
	 */
	public int getStatus(HardwareInterface hardware)
	{
		logger.logDebug("Dbg-D-8:");
		byte status[] = new byte[1];
		byte flags[] = new byte[2];
		byte params[] = new byte[3];
		return transmitAndReceive(hardware, (byte)99, params, status, flags);
	}

	/**
	 * Sends command 101; the reply's byte 7 goes to status[0], and on success byte 9 goes to
	 * flags[0].
	 */
	public int requestInfo(HardwareInterface hardware, byte status[], byte flags[])
	{
		logger.logDebug("Dbg-D-9;");
		byte params[] = new byte[3];
		return transmitAndReceive(hardware, (byte)101, params, status, flags);
	}

	/**
	 * Sends command 111 with param, extra[0] and extra[1] in header bytes 7 to 9, so extra needs
	 * at least two elements.
	 */
	public int sendCommand(HardwareInterface hardware, byte param, byte extra[], byte data[], int i, byte response[],
						   int responseLength[])
	{
		byte params[] = new byte[3];
		params[0] = param;
		params[1] = extra[0];
		params[2] = extra[1];
		logger.logDebug("Dbg-D-10:");
		return transmitCommand(hardware, (byte)111, params, data, i, response, responseLength);
	}

	/**
	 * Zeroing blockParam[0] first makes header byte 7 go out as 0; on success it holds the reply's
	 * byte 9.
	 */
	public int requestParams(HardwareInterface hardware, byte response[], int responseLength[], byte blockParam[])
	{
		logger.logDebug("Dbg-D-11;");
		blockParam[0] = 0;
		return transmitWithData(hardware, (byte)108, null, 0, response, responseLength, blockParam);
	}

	/**
	 * Sends command 97 with i data bytes and the caller's blockParam[0], which the reply
	 * overwrites on success.
	 */
	public int transferBlock(HardwareInterface hardware, byte data[], int i, byte response[], int responseLength[], byte blockParam[])
	{
		logger.logDebug("Dbg-D-13:");
		return transmitWithData(hardware, (byte)97, data, i, response, responseLength, blockParam);
	}

	/**
	 * Frames command 107 inline with a two-byte length and zero parameters, and reads one reply
	 * that must start with 131. Return codes and errorCode follow the same pattern as the private
	 * helpers.
	 */
	public int sendDataCommand(HardwareInterface hardware, byte data[], int i, byte response[], int responseLength[])
	{
		int j = 0;
		int k = 0;
		int l = 1;
		boolean ok = false;
		byte txBuffer[] = new byte[i + 10];
		byte rxBuffer[] = new byte[271];
		int rxLength[] = new int[1];
		logger.logDebug("Dbg-D-14:");
		errorCode = 0;
		try
		{
			txBuffer[0] = 107;
			txBuffer[1] = (byte)(i % 256);
			txBuffer[2] = (byte)(i / 256);
			txBuffer[3] = 0;
			txBuffer[4] = 0;
			txBuffer[5] = 0;
			txBuffer[6] = sequence++;
			txBuffer[7] = 0;
			txBuffer[8] = 0;
			txBuffer[9] = 0;
			for (k = 0; k < i; k++)
				txBuffer[10 + k] = data[k];

			rxLength[0] = 271;
			ok = hardware.Tx(txBuffer, i + 10);
			if (!ok)
			{
				l = 1;
			}
			else
			{
				ok = hardware.Rx(rxBuffer, rxLength);
				if (!ok)
				{
					l = 1;
				}
				else if ((rxBuffer[0] & 0xff) == 131)
				{
					j = rxBuffer[7] & 0xff;
					if ((j & 0xf0) != 0)
					{
						l = 2;
						errorCode = j << 8;
						errorCode += rxBuffer[8] & 0xff;
					}
					else
					{
						for (k = 0; k < rxLength[0] - 10; k++)
							response[k] = rxBuffer[10 + k];

						responseLength[0] = rxLength[0] - 10;
						l = 0;
					}
				}
				else
				{
					l = 1;
				}
			}
		}
		catch (Exception exception)
		{
			logger.logError("Dbg-D-24:: " + exception.getMessage());
			l = 1;
		}
		return l;
	}

	/**
	 * Performs the same exchange as transmitAndReceive, but through UsbChannel's write and read.
	 * It is numbered by altSequence instead of the shared static counter and logs nothing on
	 * exception.
	 */
	private int transmitAndReceiveUsb(UsbChannel channel, byte command, byte params[], byte status[], byte flags[])
	{
		boolean ok = false;
		int j = 0;
		int k = 1;
		byte txBuffer[] = new byte[10];
		byte rxBuffer[] = new byte[10];
		int rxLength[] = new int[1];
		errorCode = 0;
		try
		{
			txBuffer[0] = command;
			txBuffer[1] = 0;
			txBuffer[2] = 0;
			txBuffer[3] = 0;
			txBuffer[4] = 0;
			txBuffer[5] = 0;
			txBuffer[6] = altSequence++;
			txBuffer[7] = params[0];
			txBuffer[8] = params[1];
			txBuffer[9] = params[2];
			rxLength[0] = 10;
			ok = channel.write(txBuffer, 10);
			if (!ok)
			{
				k = 1;
			}
			else
			{
				ok = channel.read(rxBuffer, rxLength);
				if (!ok)
				{
					k = 1;
				}
				else if ((rxBuffer[0] & 0xff) == 129)
				{
					j = rxBuffer[7] & 0xff;
					status[0] = rxBuffer[7];
					if ((j & 0xf0) != 0)
					{
						k = 2;
						errorCode = j << 8;
						errorCode += rxBuffer[8] & 0xff;
					}
					else
					{
						flags[0] = rxBuffer[9];
						k = 0;
					}
				}
				else
				{
					k = 1;
				}
			}
		}
		catch (Exception exception)
		{
			k = 1;
		}
		return k;
	}

	public int getStatusUsb(UsbChannel channel)
	{
		logger.logDebug("Dbg-D-22:");
		byte status[] = new byte[1];
		byte flags[] = new byte[2];
		byte params[] = new byte[3];
		return transmitAndReceiveUsb(channel, (byte)99, params, status, flags);
	}

	public int requestInfoUsb(UsbChannel channel, byte status[], byte flags[])
	{
		logger.logDebug("Dbg-D-23:");
		byte params[] = new byte[3];
		return transmitAndReceiveUsb(channel, (byte)101, params, status, flags);
	}

	/**
	 * Holds bytes 7 and 8 of the last reply that returned 2. Every exchange resets it to 0 first,
	 * so it reflects only the most recent call.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	private static byte sequence = 0;
	public byte statusByte;
	public byte buffer[];
	public byte flagByte;
	private Debug logger;
	private int errorCode;
	private byte altSequence;
}
