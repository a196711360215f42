/*
 * Decodes the bodies of esds and dOps atoms field by field from the reader's current position.
 * Each value goes through readFully, so any short read ends the decode with an EOFException naming
 * the file.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.DOPSData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

import java.io.EOFException;
import java.io.IOException;

public class MP4Utils {
	// the esds body from the reader's position: ES_Descriptor, DecoderConfigDescriptor, DecoderSpecificInfo
	public static ESDSData decodeESDS(IRandomAccessReader rf) throws Exception {
		ESDSData esds = new ESDSData();
		readValue(rf, 4); // version & flags
		int tag = (int)readValue(rf, 1);
		int size = readDescriptorSize(rf);
		// Tag 3 is the ES_Descriptor. If the first tag is something else, decoding goes straight
		// to the tag 4 check, and a result with neither keeps its defaults.
		if (tag == 3) {
			esds.esId = (int)readValue(rf, 2);
			int flags = (int)readValue(rf, 1);
			// Flag bits 0x80, 0x40 and 0x20 announce optional fields that are read and dropped;
			// the URL is a length byte followed by that many bytes.
			if ((flags & 0x80) != 0)
				readValue(rf, 2); // depends on ES id
			if ((flags & 0x40) != 0)
				QTUtils.skipBytesLong(rf, readValue(rf, 1)); // URL
			if ((flags & 0x20) != 0)
				readValue(rf, 2); // OCR ES id
			tag = (int)readValue(rf, 1);
			size = readDescriptorSize(rf);
		}
		if (tag == 4) {
			esds.objectType = (int)readValue(rf, 1);
			// The top six bits are the stream type; shifting by 2 drops the upstream flag and the
			// reserved bit.
			esds.streamType = (int)readValue(rf, 1) >> 2;
			esds.bufferSize = (int)readValue(rf, 3);
			esds.maxBitrate = readValue(rf, 4);
			esds.avgBitrate = readValue(rf, 4);
			tag = (int)readValue(rf, 1);
			size = readDescriptorSize(rf);
			if (tag == 5) {
				// Only this descriptor's size is used; the sizes of tags 3 and 4 are read but not
				// used to skip.
				esds.decoderSpecificInfo = new byte[size];
				readFully(rf, esds.decoderSpecificInfo);
			}
		}
		return esds;
	}

	// the dOps body from the reader's position
	public static DOPSData decodeDOPS(IRandomAccessReader rf) throws Exception {
		DOPSData dops = new DOPSData();
		dops.version = (int)readValue(rf, 1);
		dops.outputChannelCount = (int)readValue(rf, 1);
		dops.preSkip = (int)readValue(rf, 2);
		dops.inputSampleRate = readValue(rf, 4);
		// The cast keeps the gain signed: 0xFFFF gives -1.
		dops.outputGain = (short)readValue(rf, 2);
		dops.channelMappingFamily = (int)readValue(rf, 1);
		// Only a non-zero mapping family carries stream counts and one mapping byte per output
		// channel.
		if (dops.channelMappingFamily != 0) {
			dops.streamCount = (int)readValue(rf, 1);
			dops.coupledCount = (int)readValue(rf, 1);
			dops.channelMapping = new byte[dops.outputChannelCount];
			readFully(rf, dops.channelMapping);
		}
		return dops;
	}

	private static long readValue(IRandomAccessReader rf, int len) throws IOException {
		byte[] bytes = new byte[len];
		readFully(rf, bytes);
		return BufferUtils.byteArrayToLong(bytes, 0, len);
	}

	// a short read is the end of the file, not zeros
	private static void readFully(IRandomAccessReader rf, byte[] bytes) throws IOException {
		if (rf.read(bytes, 0, bytes.length) < bytes.length)
			throw new EOFException("MP4Utils: end of file in " + rf.getPath());
	}

	// an expandable size: 7 bits a byte while the top bit is set
	private static int readDescriptorSize(IRandomAccessReader rf) throws IOException {
		int size = 0;
		int b = 0;
		do {
			b = (int)readValue(rf, 1);
			// Bytes 0x81 0x10 give (1 << 7) | 0x10 = 144; a single 0x05 gives 5.
			size = (size << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return size;
	}
}
