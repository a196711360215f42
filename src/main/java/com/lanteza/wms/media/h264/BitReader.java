/*
 * Copies a byte range with emulation-prevention bytes removed, then reads bits, flags, fixed-width
 * fields and exp-Golomb codes from a position that only moves forward.
 */
package com.lanteza.wms.media.h264;

// Reads the bits of one NAL unit (big-endian, MSB first), without its emulation-prevention bytes
public class BitReader {
	private byte[] data = null;
	private int length = 0;
	private int bitPos = 0;

	public BitReader(byte[] buf, int offset, int len) {
		data = new byte[len];
		int zeros = 0;
		for (int i = offset; i < offset + len; i++) {
			int b = buf[i] & 0xff;
			// A 3 that follows two or more zeros is dropped and resets the count: 00 00 03 01
			// keeps 00 00 01.
			if (zeros >= 2 && b == 3) {
				zeros = 0;
				continue;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			// length counts only the kept bytes, so data may have unused room at its end.
			data[length++] = (byte)b;
		}
	}

	public int readBit() {
		// Bit 0 is the top bit of byte 0.
		int bit = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
		bitPos++;
		return bit;
	}

	public boolean readFlag() {
		return readBit() == 1;
	}

	public long readBits(int count) {
		long value = 0;
		for (int i = 0; i < count; i++)
			value = (value << 1) | readBit();
		return value;
	}

	public void skipBits(int count) {
		bitPos += count;
	}

	// unsigned exp-Golomb
	public int readUE() {
		int leadingZeros = 0;
		while (readBit() == 0)
			leadingZeros++;
		// The loop also consumes the terminating 1. For the bits 00111 it counts 2 zeros, then
		// reads 11 = 3, giving (1 << 2) - 1 + 3 = 6.
		return (int)((1L << leadingZeros) - 1 + readBits(leadingZeros));
	}

	// signed exp-Golomb
	public int readSE() {
		int codeNum = readUE();
		// Odd codes map to positive values and even codes to negative ones: 1→1, 2→-1, 3→2, 4→-2.
		return (codeNum & 1) == 1 ? (codeNum + 1) / 2 : -(codeNum / 2);
	}

}
