/*
 * Checks the package's audio helpers against fixed values: the µ-law codec over every 16-bit
 * sample, little-endian byte and short conversion, and the bytes that WaveHeader writes.
 */
package com.ralviria.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The voice talk's audio path: PCM bytes to samples, µ-law and back, and the WAV header. */
public class VoiceCodecTest {

	@Test
	public void ulawRoundTripStaysWithinItsQuantisation() {
		// Covers every short from -32768 to 32767, so index 32768 holds sample 0 and index 65535
		// holds 32767.
		short[] pcm = new short[65536];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) (i - 32768);
		byte[] ulaw = new byte[pcm.length];
		short[] back = new short[pcm.length];
		SIPCodecPCMU codec = new SIPCodecPCMU();
		codec.pcmToCodec(pcm, ulaw);
		codec.codecToPcm(ulaw, back);
		for (int i = 0; i < pcm.length; i++) {
			// The expected value is the sample clamped to ±32635. The allowed error grows with
			// size, as µ-law steps do: 132/32+1 = 5 at zero, and 32767/32+1 = 1024 at the clamp.
			int x = Math.max(-32635, Math.min(32635, pcm[i]));
			assertTrue(pcm[i] + " -> " + back[i], Math.abs(back[i] - x) <= (Math.abs(x) + 132) / 32 + 1);
			// A decoded sample may round to zero but must never flip sign.
			assertEquals(pcm[i] + " keeps its sign", Integer.signum(x) * Integer.signum(back[i]) >= 0, true);
		}
		assertEquals((byte) 0xFF, ulaw[32768]); // silence
		assertEquals(0, back[32768]);
		assertEquals((byte) 0x80, ulaw[65535]); // loudest positive
		assertEquals((byte) 0x00, ulaw[0]); // loudest negative
	}

	@Test
	public void samplesAreLittleEndianBothWays() {
		byte[] bytes = { 0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0x80 };
		// Low byte first: 0x34,0x12 gives 0x1234, 0xFE,0xFF gives -2 and 0x00,0x80 gives
		// Short.MIN_VALUE.
		short[] shorts = BufferUtils.byteToShortArray(bytes, 0, bytes.length, true);
		assertArrayEquals(new short[] { 0x1234, -2, Short.MIN_VALUE }, shorts);
		assertArrayEquals(bytes, BufferUtils.shortsToBytes(shorts));
		// Offset 2 and length 2 decode only the middle pair, giving -2.
		assertArrayEquals(new short[] { -2 }, BufferUtils.byteToShortArray(bytes, 2, 2, true));
	}

	@Test
	public void waveHeaderBytes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new WaveHeader((short) 7, (short) 1, 8000, (short) 8, 1000).write(out);
		byte[] expected = { 'R', 'I', 'F', 'F', 0x0C, 0x04, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 7, 0,
				1, 0, 0x40, 0x1F, 0, 0, 0x40, 0x1F, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a', (byte) 0xE8, 0x03, 0, 0 };
		assertArrayEquals(expected, out.toByteArray());
		out.reset();
		// Two channels of 16 bits at 44100 Hz give a byte rate of 44100 × 2 × 2 = 176400 and a
		// block align of 4.
		new WaveHeader((short) 1, (short) 2, 44100, (short) 16, 0).write(out);
		byte[] h = out.toByteArray();
		// A zero data length still produces the full 44-byte header.
		assertEquals(44, h.length);
		assertArrayEquals(new byte[] { 0x10, (byte) 0xB1, 0x02, 0, 4, 0 }, java.util.Arrays.copyOfRange(h, 28, 34)); // byte rate, block align
	}
}
