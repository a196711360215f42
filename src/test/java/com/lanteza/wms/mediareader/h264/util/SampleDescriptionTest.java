/*
 * Checks what sample description parsing stores in each track's stbl. For avc1 and hvcC video it
 * checks size, frame rate, profile and level. For AAC it checks sample rate, channels and esds
 * fields, both in MP4 and in a version 2 MOV sound entry; it also checks Opus, AC-3, E-AC-3 and
 * timed text data. Two tests instead pass hand-built esds and dOps bodies straight to the MP4Utils
 * decoders through a reader over a temp file.
 */
package com.lanteza.wms.mediareader.h264.util;

import static com.lanteza.wms.mediareader.h264.util.TestFiles.*;
import static org.junit.Assert.*;

import com.lanteza.wms.mediareader.h264.atom.DOPSData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.example.MediaInfo;

import org.junit.Test;

// Sample descriptions of files made with ffmpeg (values as ffprobe reports them), and the esds / dOps rules
public class SampleDescriptionTest {
	private static QTAtomstbl stbl(QTAtommoov moov, int trackId) {
		return moov.getTrackById(trackId).getMdiaAtom().getMinfAtom().getStblAtom();
	}

	@Test
	public void testH264AndAac() throws Exception {
		QTAtommoov moov = parse("h264_aac.mp4").getMoovAtom();
		QTAtomstbl video = stbl(moov, 1);
		assertEquals("avc1", video.getDataTypes().get(0));
		assertEquals(160, video.getDisplayWidth());
		assertEquals(90, video.getDisplayHeight());
		// A tolerance of 0 means the frame rate must come out exactly 25.
		assertEquals(25.0, video.getFrameRate(), 0);
		assertEquals(100, video.getAVCCData().get(0).getProfile());
		assertEquals(11, video.getAVCCData().get(0).getLevel());

		QTAtomstbl audio = stbl(moov, 2);
		assertEquals(44100, audio.getSampleRate());
		ESDSData esds = audio.getESDSData().get(0);
		// Object type 0x40 and stream type 5 come from the decoder config descriptor; the decoder
		// specific info is compared byte for byte.
		assertEquals(0x40, esds.objectType);
		assertEquals(5, esds.streamType);
		assertArrayEquals(new byte[]{0x12, 0x08, 0x56, (byte)0xe5, 0x00}, esds.decoderSpecificInfo);
	}

	@Test
	public void testH265() throws Exception {
		QTAtomstbl video = stbl(parse("hevc.mp4").getMoovAtom(), 1);
		assertEquals(160, video.getDisplayWidth());
		assertEquals(90, video.getDisplayHeight());
		assertEquals(30.0, video.getFrameRate(), 0);
		HVCCData hvcc = video.getHVCCData().get(0);
		assertEquals(1, hvcc.getProfile());
		assertEquals(30, hvcc.getLevel());
	}

	// a version 2 sound description with its esds in a wave box
	@Test
	public void testMovVersion2Sound() throws Exception {
		QTAtomstbl audio = stbl(parse("h264_aac96k.mov").getMoovAtom(), 2);
		assertEquals(96000, audio.getSampleRate());
		assertEquals(1, audio.getAudioChannels());
		assertArrayEquals(new byte[]{0x10, 0x08, 0x56, (byte)0xe5, 0x00}, audio.getESDSData().get(0).decoderSpecificInfo);
	}

	@Test
	public void testOpusAc3Eac3AndTimedText() throws Exception {
		QTAtommoov moov = parse("audio_text.mp4").getMoovAtom();
		DOPSData dops = stbl(moov, 1).getDOPSData().get(0);
		assertEquals(1, dops.outputChannelCount);
		assertEquals(312, dops.preSkip);
		assertEquals(48000, dops.inputSampleRate);
		// Only the lengths of the raw dac3 and dec3 payloads are checked.
		assertEquals(3, stbl(moov, 2).getDAC3Data().length);
		assertEquals(5, stbl(moov, 3).getDEC3Data().length);
		QTAtomstbl text = stbl(moov, 4);
		assertEquals("tx3g", text.getDataTypes().get(0));
		assertEquals("Arial", text.getTX3GData().fonts.get(1).fontName);
	}

	// an ES_Descriptor with a dependency, a URL and an OCR stream before its DecoderConfigDescriptor
	@Test
	public void testEsdsOptionalFields() throws Exception {
		// Tag 3 has its length written as 0x80 0x80 30 with continuation bits, which means 30. ES
		// id 7 comes next, and flags 0xe0 set the dependency, URL and OCR bits, so dependency id
		// 1, a 3-byte URL and OCR id 2 follow. Tag 4 with length 17 then holds 0x40, then 0x15
		// whose top six bits give stream type 5, then 1536, 128000, 96000, and finally tag 5 with
		// 2 bytes.
		byte[] body = cat(ints(4, 0), ints(1, 3, 0x80, 0x80, 30), ints(2, 7), ints(1, 0xe0), ints(2, 1), ints(1, 3), str("abc"), ints(2, 2),
				ints(1, 4, 17, 0x40, 0x15), ints(3, 1536), ints(4, 128000, 96000), ints(1, 5, 2, 0x11, 0x90));
		ESDSData esds = MP4Utils.decodeESDS(new MediaInfo.FileReader(write(body)));
		assertEquals(7, esds.esId);
		assertEquals(0x40, esds.objectType);
		assertEquals(5, esds.streamType);
		assertEquals(1536, esds.bufferSize);
		assertEquals(128000, esds.maxBitrate);
		assertEquals(96000, esds.avgBitrate);
		assertArrayEquals(new byte[]{0x11, (byte)0x90}, esds.decoderSpecificInfo);
	}

	// channel mapping family 1: stream count, coupled count and a mapping for each output channel
	@Test
	public void testDopsMappingTable() throws Exception {
		// Version 0, 3 output channels, pre-skip 312, input rate 48000, and gain 0xfffe, which
		// reads as -2 in signed 16 bits. Then mapping family 1, 2 streams, 1 coupled stream, and
		// one mapping byte for each of the 3 output channels.
		byte[] body = cat(ints(1, 0, 3), ints(2, 312), ints(4, 48000), ints(2, 0xfffe), ints(1, 1, 2, 1, 0, 2, 1));
		DOPSData dops = MP4Utils.decodeDOPS(new MediaInfo.FileReader(write(body)));
		assertEquals(-2, dops.outputGain);
		assertEquals(2, dops.streamCount);
		assertEquals(1, dops.coupledCount);
		assertArrayEquals(new byte[]{0, 2, 1}, dops.channelMapping);
	}
}
