/*
 * Checks that decodeAVCC reads the cropped display size and the frame rate from an avcC record
 * that starts at a given offset, for a progressive stream and an interlaced one, and that it
 * returns null for a record with no SPS.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import java.util.HexFormat;

import org.junit.Test;

public class H264UtilsTest {

	// libx264 High, 160x90 progressive 4:2:0 (coded 160x96, frame_crop_bottom_offset 3), 25 fps
	@Test
	public void testCroppingAndFrameRate() throws Exception {
		byte[] avcC = HexFormat.of().parseHex("ffff" + "0164000bffe100196764000bacd9428df93011000003000100000300320f14299601000668ebe3cb22c0fdf8f800");
		// The two 0xff bytes put in front of the record check that decoding starts at offset 2 and
		// ignores whatever comes before it.
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcC, 2);
		assertEquals(160, info.displayWidth);
		assertEquals(90, info.displayHeight);
		assertEquals(25.0, info.frameRate, 1e-9);
	}

	// libx264 High, 160x88 interlaced (frame_mbs_only_flag 0: 3 map units of 32 lines, crop unit 4), 25 fps
	@Test
	public void testInterlaced() throws Exception {
		byte[] avcC = HexFormat.of().parseHex("01640015ffe1001967640015acd9429bf7808800000300080000030190f8a14cb001000668fba3cb22c0fdf8f800");
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcC, 0);
		assertEquals(160, info.displayWidth);
		assertEquals(88, info.displayHeight);
		assertEquals(25.0, info.frameRate, 1e-9);
	}

	@Test
	public void testNoSps() throws Exception {
		// With no SPS in the record, the decoder is expected to return null rather than throw or
		// report dimensions.
		assertNull(H264Utils.decodeAVCC(HexFormat.of().parseHex("0164000bffe0"), 0));
	}

}
