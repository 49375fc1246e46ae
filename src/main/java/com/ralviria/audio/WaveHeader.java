/*
 * Writes the 44-byte RIFF/WAVE header for numBytes bytes of sample data, with every multi-byte
 * field little-endian; the samples must follow it on the same stream.
 */
package com.ralviria.audio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * WAV文件头(RIFF/WAVE，44字节)：格式(1为PCM，7为µ-law)、声道数、采样率、采样位数及数据长度
 */
public class WaveHeader {
	private final short format;
	private final short numChannels;
	private final int sampleRate;
	private final short bitsPerSample;
	private final int numBytes;

	public WaveHeader(short format, short numChannels, int sampleRate, short bitsPerSample, int numBytes) {
		this.format = format;
		this.numChannels = numChannels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.numBytes = numBytes;
	}

	public void write(OutputStream out) throws IOException {
		// Bytes per frame; e.g. mono 16-bit gives 2 and a byte rate of 16000 at 8000 Hz, while
		// 8-bit µ-law gives 1 and 8000.
		int blockAlign = numChannels * bitsPerSample / 8;
		out.write(new byte[] { 'R', 'I', 'F', 'F' });
		// The RIFF size counts everything after this field: the 36 remaining header bytes plus the
		// data.
		writeInt(out, 36 + numBytes);
		out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
		writeInt(out, 16);
		writeShort(out, format);
		writeShort(out, numChannels);
		writeInt(out, sampleRate);
		writeInt(out, sampleRate * blockAlign);
		writeShort(out, blockAlign);
		writeShort(out, bitsPerSample);
		out.write(new byte[] { 'd', 'a', 't', 'a' });
		writeInt(out, numBytes);
	}

	private static void writeInt(OutputStream out, int v) throws IOException {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	private static void writeShort(OutputStream out, int v) throws IOException {
		out.write(v);
		out.write(v >> 8);
	}
}
