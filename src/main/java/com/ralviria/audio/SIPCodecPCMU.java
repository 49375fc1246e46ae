/*
 * Encodes 16-bit PCM samples to 8-bit µ-law and back, one byte per sample, converting only as many
 * entries as the shorter array holds.
 */
package com.ralviria.audio;

/**
 * G.711 µ-law 编解码：16位PCM与8位µ-law互转
 */
public class SIPCodecPCMU {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * PCM编码为µ-law，按两数组中较短的长度
	 */
	public void pcmToCodec(short[] pcm, byte[] codec) {
		int n = Math.min(pcm.length, codec.length);
		for (int i = 0; i < n; i++) {
			codec[i] = linear2ulaw(pcm[i]);
		}
	}

	/**
	 * µ-law解码为PCM，按两数组中较短的长度
	 */
	public void codecToPcm(byte[] codec, short[] pcm) {
		int n = Math.min(pcm.length, codec.length);
		for (int i = 0; i < n; i++) {
			pcm[i] = ulaw2linear(codec[i]);
		}
	}

	private static byte linear2ulaw(int sample) {
		int sign = (sample >> 8) & 0x80;
		if (sign != 0) {
			sample = -sample;
		}
		if (sample > CLIP) {
			sample = CLIP;
		}
		sample += BIAS;
		int exponent = 7;
		// After clipping to 32635 and adding 0x84, the value fits in 15 bits, so the search from
		// bit 14 down finds the segment; e.g. 0 becomes 132, exponent 0 and mantissa 0, then
		// inverts to 0xFF.
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	private static short ulaw2linear(byte code) {
		int u = ~code & 0xFF;
		int exponent = (u >> 4) & 0x07;
		// Undoes the complement and rebuilds the value from its segment; e.g. 0xFF gives u 0 and
		// (0 + 132) - 132 = 0.
		int sample = ((((u & 0x0F) << 3) + BIAS) << exponent) - BIAS;
		return (short) ((u & 0x80) != 0 ? -sample : sample);
	}
}
