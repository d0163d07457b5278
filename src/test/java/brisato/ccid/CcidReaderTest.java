/*
 * Tests CcidCommander, UsbChannel and CcidSession against CcidReaderShadow, which replaces
 * UsbDeviceConnection under Robolectric. The shadow collects each whole CCID message sent on the
 * bulk-out endpoint and queues its reply for the next bulk-in read. setUp resets the shadow's
 * static switches, opens a channel and makes a fresh commander, so each test starts with a card
 * inserted, no reader error and no time extensions. Because the shadow's card echoes each APDU
 * followed by 90 00, expected replies are built from the request.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import brisato.stubs.CcidReaderShadow;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CcidReaderShadow.class)
public class CcidReaderTest
{
	private UsbManager manager;
	private UsbChannel channel;
	private CcidCommander commander;
	/**
	 * One reply buffer is shared by all calls in a test; the count of bytes actually written lands
	 * in responseLength[0].
	 */
	private byte response[] = new byte[261];
	private int responseLength[] = new int[1];

	@Before
	public void setUp()
	{
		// These fields are static on the shadow, so a value set by one test would carry into the
		// next without this reset.
		CcidReaderShadow.cardInserted = true;
		CcidReaderShadow.readerError = 0;
		CcidReaderShadow.timeExtensions = 0;
		manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		channel = new UsbChannel();
		// Interface class 11 is the USB smart-card class; device(3) in a later test is what open
		// rejects.
		assertTrue(channel.open(manager, device(11)));
		commander = new CcidCommander();
	}

	/** A USB device with one interface of the given class and bulk endpoints of 64 bytes. */
	private static UsbDevice device(int interfaceClass)
	{
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", interfaceClass, 0, 0);
		// The shadow picks reads by endpoint direction, and 0x81 has the IN bit set, so reads from
		// it take the queued reply.
		usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, null, "reader", "1.0",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub()
				{
					public String getSerial(String packageName)
					{
						return "1";
					}
				});
	}

	private byte[] response()
	{
		// Trimming to responseLength[0] keeps stale bytes from an earlier, longer reply out of
		// comparisons.
		return Arrays.copyOf(response, responseLength[0]);
	}

	@Test
	public void sessionReadsSlotPowersOffAndDisconnects()
	{
		CcidSession session = new CcidSession(manager, device(11), (byte)3);
		assertEquals(1, session.getLength(null, 0));
		assertEquals(0, session.getResult(null, 0, 0));
		assertEquals(0, session.transfer(0, null, 0));
		session.disconnect();
		assertEquals(1, session.getResult(null, 0, 0));
		assertEquals(1, session.transfer(0, null, 0));
	}

	@Test
	public void powerOnGivesAtrAndSlotStatusFollowsPower()
	{
		byte status[] = new byte[1];
		byte flags[] = new byte[2];
		// Only the shadow's 0x62 branch returns these ATR bytes, and it also sets powered.
		assertEquals(0, commander.sendControl(channel, (byte)0, response, responseLength));
		assertArrayEquals(new byte[] {0x3B, 0x02, 0x14, 0x50}, response());
		assertEquals(0, commander.requestInfo(channel, status, flags));
		assertEquals(0, status[0]);
		assertEquals(0, flags[0]);
		assertEquals(0, commander.getStatus(channel));
		// Only the shadow's 0x63 branch clears powered, so after getStatus the slot reads 1
		// (present, inactive) and the clock byte reads 1 (stopped).
		assertEquals(0, commander.requestInfo(channel, status, flags));
		assertEquals(1, status[0]);
		assertEquals(1, flags[0]);
	}

	@Test
	public void apduGetsCardAnswerAlsoLongAndAfterTimeExtensions()
	{
		byte extra[] = new byte[2];
		assertEquals(0, commander.sendControl(channel, (byte)0, response, responseLength));
		byte apdu[] = {0x00, (byte)0xA4, 0x04, 0x00};
		assertEquals(0, commander.sendCommand(channel, (byte)0, extra, apdu, apdu.length, response, responseLength));
		assertArrayEquals(new byte[] {0x00, (byte)0xA4, 0x04, 0x00, (byte)0x90, 0x00}, response());

		byte longApdu[] = new byte[150];
		for (int i = 0; i < longApdu.length; i++)
			longApdu[i] = (byte)i;
		// Two replies with status 0x80 and error byte 1 are queued ahead of the answer; 150 echoed
		// bytes plus 90 00 give 152.
		CcidReaderShadow.timeExtensions = 2;
		assertEquals(0, commander.sendCommand(channel, (byte)0, extra, longApdu, longApdu.length, response, responseLength));
		assertEquals(152, responseLength[0]);
		assertArrayEquals(longApdu, Arrays.copyOf(response, 150));
		assertEquals((byte)0x90, response[150]);
	}

	@Test
	public void parametersAreReadAndSet()
	{
		byte blockParam[] = new byte[1];
		// The shadow starts with protocol 0 and five parameter bytes, hence blockParam 0 and
		// length 5.
		assertEquals(0, commander.requestParams(channel, response, responseLength, blockParam));
		assertEquals(0, blockParam[0]);
		assertEquals(5, responseLength[0]);

		byte t1[] = {0x11, 0x10, 0x00, 0x45, 0x00, (byte)0xFE, 0x00};
		blockParam[0] = 1;
		// The shadow stores message[7] as the protocol and the data as parameters, then replies
		// with them, so the later requestParams returns t1 too.
		assertEquals(0, commander.transferBlock(channel, t1, t1.length, response, responseLength, blockParam));
		assertEquals(1, blockParam[0]);
		assertArrayEquals(t1, response());
		assertEquals(0, commander.requestParams(channel, response, responseLength, blockParam));
		assertEquals(1, blockParam[0]);
		assertArrayEquals(t1, response());
	}

	@Test
	public void escapeGivesReplyData()
	{
		byte data[] = {0x01, 0x02, 0x03};
		assertEquals(0, commander.sendDataCommand(channel, data, data.length, response, responseLength));
		assertArrayEquals(data, response());
	}

	@Test
	public void commandWithoutCardFailsWithStatusAndError()
	{
		CcidReaderShadow.cardInserted = false;
		assertEquals(2, commander.sendControl(channel, (byte)0, response, responseLength));
		// A command needing a card fails with error 0xFE and status 0x40|2 = 0x42, which gives
		// 0x42FE here.
		assertEquals(0x42 << 8 | 0xFE, commander.getErrorCode());
		byte status[] = new byte[1];
		assertEquals(0, commander.requestInfo(channel, status, new byte[2]));
		assertEquals(2, status[0]);
	}

	@Test
	public void deviceWithoutSmartCardInterfaceFailsWithoutThrowing()
	{
		UsbChannel other = new UsbChannel();
		// Later calls on this unopened channel and session return 1 instead of throwing.
		assertFalse(other.open(manager, device(3)));
		assertFalse(other.write(new byte[10], 10));
		assertEquals(1, commander.sendControl(other, (byte)0, response, responseLength));
		assertEquals(1, commander.getStatus(other));
		CcidSession session = new CcidSession(manager, device(3), (byte)5);
		assertEquals(1, session.getResult(null, 0, 0));
		assertEquals(1, session.transfer(0, null, 0));
	}

	@Test
	public void getLengthReturnsFailedStatusOnReaderFault()
	{
		// With readerError set, no command reaches the branch that sets powered, so the
		// card-present slot reports 0x40|1 = 0x41.
		CcidReaderShadow.readerError = (byte)0xFB;
		CcidSession session = new CcidSession(manager, device(11), (byte)3);
		assertEquals(0x41, session.getLength(null, 0));
	}
}
