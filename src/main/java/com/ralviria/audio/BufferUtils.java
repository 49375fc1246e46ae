/*
 * Converts between raw PCM bytes and 16-bit samples: byteToShortArray reads byte pairs from an
 * offset in either order, while shortsToBytes always writes the low byte first.
 */
package com.ralviria.audio;

/**
 * 音频缓冲区的字节与16位采样互转
 */
public class BufferUtils {

	/**
	 * 字节转16位采样，littleEndian为true时低字节在前(AudioRecord的PCM)
	 */
	public static short[] byteToShortArray(byte[] data, int offset, int length, boolean littleEndian) {
		short[] shorts = new short[length / 2];
		for (int i = 0; i < shorts.length; i++) {
			// The low byte is masked so its sign bits cannot spill into the high byte; length / 2
			// drops an odd trailing byte.
			int lo = data[offset + 2 * i + (littleEndian ? 0 : 1)] & 0xFF;
			int hi = data[offset + 2 * i + (littleEndian ? 1 : 0)];
			shorts[i] = (short) ((hi << 8) | lo);
		}
		return shorts;
	}

	/**
	 * 16位采样转字节，低字节在前(AudioTrack的PCM)
	 */
	public static byte[] shortsToBytes(short[] data) {
		byte[] bytes = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			bytes[2 * i] = (byte) data[i];
			bytes[2 * i + 1] = (byte) (data[i] >> 8);
		}
		return bytes;
	}
}
