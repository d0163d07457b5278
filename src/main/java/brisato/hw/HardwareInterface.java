package brisato.hw;

/**
 * The transport that CcidCommander sends its CCID messages over and reads the replies from.
 */
public interface HardwareInterface
{
	/**
	 * Sends the first length bytes of buffer; returns whether that worked.
	 */
	boolean Tx(byte buffer[], int length);

	/**
	 * Reads a reply of at most length[0] bytes into buffer and puts the count read into
	 * length[0]; returns whether that worked.
	 */
	boolean Rx(byte buffer[], int length[]);
}
