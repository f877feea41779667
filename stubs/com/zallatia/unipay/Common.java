// Stand-in for com.zallatia.unipay.Common, a helper of the UniPay reader SDK engine that the
// project lacks: command framing, hex strings and the timing of the last command.
package com.zallatia.unipay;

public class Common {

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;

	/** When the last command was sent (ms, from getCurrentTime). */
	public static long beginTimeEachCmd;

	/** How long (s) the last command may take. */
	public static double commandTime;

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Frames a command given in hex: STX, the command length (low byte first), the command bytes,
	 * the XOR of the command bytes, ETX. The power-up time only shapes the audio, which the
	 * stand-in does not make.
	 */
	public static byte[] makeCommand(String command, int powerupLastBeforeCMD) {
		byte[] cmd = getBytesFromHexString(command);
		byte[] frame = new byte[cmd.length + 5];
		frame[0] = STX;
		frame[1] = (byte) (cmd.length & 0xFF);
		frame[2] = (byte) ((cmd.length >> 8) & 0xFF);
		byte lrc = 0;
		for (int i = 0; i < cmd.length; i++) {
			frame[3 + i] = cmd[i];
			lrc ^= cmd[i];
		}
		frame[cmd.length + 3] = lrc;
		frame[cmd.length + 4] = ETX;
		return frame;
	}

	/**
	 * Upper-case hex, two digits a byte: {0x41, 0x0F} gives "410F".
	 */
	public static String getHexStringFromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		}
		return sb.toString();
	}

	static byte[] getBytesFromHexString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}
}
