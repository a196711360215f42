package com.lanteza.wms.media.h265;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

import org.junit.Test;

public class H265UtilsTest {

	// hvcC of x265, testsrc 160x90 @ 30 fps (coded 160x96), Main, level 30; SEI array dropped (numOfArrays 4 -> 3)
	private static final String X265_HVCC = "0101600000009000000000001ef000fcfdf8f800000f03"
			+ "a00001001840010c01ffff01600000030090000003000003001e959809"
			+ "a10001002a42010101600000030090000003000003001ea0142061f265959a4932bc05a020000003002000000303c1"
			+ "a2000100074401c172b46240";

	@Test
	public void decodesX265Record() throws Exception {
		// As in the H.264 test, two bytes precede the record; offset 2 and length rec.length - 2
		// bound it exactly.
		byte[] rec = HexFormat.of().parseHex("ffff" + X265_HVCC);
		H265CodecConfigInfo info = H265Utils.decodeHVCC(rec, 2, rec.length - 2);
		assertEquals(160, info.getDisplayWidth());
		assertEquals(90, info.getDisplayHeight());
		assertEquals(30.0, info.getFrameRate(), 1e-9);
		assertEquals(1, info.getProfile());
		assertEquals(30, info.getLevel());
	}

	@Test
	public void decodesInterPredictedShortTermRefPicSets() throws Exception {
		// Separate colour planes make the crop unit 1: 352 - 0 - 4 = 348 and 288 - 0 - 3 = 285.
		Bits w = start(0).ue(0).ue(3).u(1, 1).ue(352).ue(288).u(1, 1).ue(0).ue(4).ue(0).ue(3); // 4:4:4 planes, 348x285
		w.ue(0).ue(0).ue(4).u(1, 1).ue(4).ue(2).ue(0).ue(0).ue(3).ue(0).ue(3).ue(1).ue(1).u(0b0010, 4); // ..., sao only
		w.ue(7).ue(2).ue(2).ue(1).u(1, 1).ue(0).u(0, 1).ue(0).u(1, 1).ue(1).u(0, 1); // set 0: -2 -3 | 1 3
		// sets 1..6 predict from the previous one; a wrong count or order of any set shifts the flags read by the next
		interRps(w, -3, "01 1 01 01 1"); // -2 -3 -5 -6 (dPoc 0 dropped)
		interRps(w, 4, "01 01 1 00 00"); // -1 | 1 2
		interRps(w, 2, "01 01 01 01"); // | 1 2 3 4
		interRps(w, -3, "1 01 00 01 00"); // -1 -2 | 1
		interRps(w, 2, "00 01 01 1"); // | 2 3
		interRps(w, -1, "1 1 1"); // -1 | 1 2
		w.u(0b011, 3); // no long-term refs, temporal mvp, strong intra smoothing
		// VUI present with its eight leading presence flags all 0, so timing comes next.
		H265CodecConfigInfo info = decode(vuiTiming(w.u(1, 1).u(0, 8), 1001, 60000));
		assertEquals(348, info.getDisplayWidth());
		assertEquals(285, info.getDisplayHeight());
		// 60000 / 1001 is about 59.94, so the rate must be kept as that quotient, not rounded to
		// 60.
		assertEquals(60000 / 1001.0, info.getFrameRate(), 1e-9);
	}

	@Test
	public void decodesSubLayersScalingListsPcmAndLongTermRefs() throws Exception {
		// With two sub-layers, six unused slots of 2 reserved bits make the 12 zeros. Sub-layer 0
		// has profile 1 and level 90, which must not replace the general profile 2 and level 93
		// asserted below.
		Bits w = start(2).u(0b1101, 4).u(0, 12).u(1, 8).u(0x60000000L, 32).u(9, 4).u(0, 44).u(90, 8).u(93, 8); // sub-layer 0: profile, level; 1: level
		// 4:2:2 crops width in units of 2 and height in units of 1: 200 - 2 * (1 + 2) = 194 and
		// 120 - (3 + 4) = 113.
		w.ue(0).ue(2).ue(200).ue(120).u(1, 1).ue(1).ue(2).ue(3).ue(4); // 4:2:2, 194x113
		w.ue(2).ue(2).ue(3).u(0, 1).ue(4).ue(2).ue(0).ue(0).ue(3).ue(0).ue(3).ue(1).ue(1).u(0b11, 2); // ..., scaling list data
		for (int sizeId = 0; sizeId < 4; sizeId++) {
			// The 32x32 size has only matrices 0 and 3.
			for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3) ? 3 : 1) {
				// Below 32x32, every matrix after the first is predicted by a delta, so no
				// coefficients follow.
				if (matrixId > 0 && sizeId < 3) {
					w.u(0, 1).ue(1); // pred_matrix_id_delta
					continue;
				}
				w.u(1, 1);
				// Only the 16x16 and 32x32 lists carry a DC coefficient.
				if (sizeId > 1)
					w.se(8);
				// 4x4 lists hold 16 coefficients and the rest 64; each delta is -1, 0 or 1.
				for (int i = 0; i < (sizeId == 0 ? 16 : 64); i++)
					w.se(i % 3 - 1);
			}
		}
		w.u(0b11, 2).u(1, 1).u(0x98, 8).ue(1).ue(0).u(1, 1).ue(0); // amp, sao, pcm, no short-term sets
		// Each long-term lsb takes log2_max_pic_order_cnt_lsb bits: its minus4 value was coded as
		// 3, so 7.
		w.u(1, 1).ue(2).u(0x55, 7).u(1, 1).u(0x2a, 7).u(0, 1).u(0b11, 2); // long-term refs, 7-bit lsb
		// Aspect ratio idc 255 means an explicit 16-bit width and height follow.
		w.u(1, 1).u(1, 1).u(255, 8).u(4, 16).u(3, 16).u(0b11, 2).u(1, 1).u(5, 3).u(0, 1).u(1, 1).u(0x010101, 24); // VUI: sar, overscan, colour
		// The display window of 2 on each side is not taken off: the asserted size stays 194x113.
		w.u(1, 1).ue(1).ue(1).u(0, 3).u(1, 1).ue(2).ue(2).ue(2).ue(2); // chroma loc, display window
		H265CodecConfigInfo info = decode(vuiTiming(w, 1, 25));
		assertEquals(194, info.getDisplayWidth());
		assertEquals(113, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 1e-9);
		assertEquals(2, info.getProfile());
		assertEquals(93, info.getLevel());
	}

	// inter-predicted st_ref_pic_set: flag, sign, abs_delta_rps_minus1, per j "1" used / "01" use_delta / "00"
	private static void interRps(Bits w, int deltaRps, String flags) {
		// The flags must number one more than the pictures in the set predicted from: set 0 has 4,
		// so five entries follow.
		w.u(1, 1).u(deltaRps < 0 ? 1 : 0, 1).ue(Math.abs(deltaRps) - 1);
		for (char c : flags.replace(" ", "").toCharArray())
			w.u(c - '0', 1);
	}

	// SPS start: vps id, max_sub_layers_minus1, nesting flag, general profile_tier_level (high tier, Main 10, level 93)
	private static Bits start(int maxSubLayersMinus1) {
		return new Bits().u(0, 4).u(maxSubLayersMinus1, 3).u(1, 1).u(0x22, 8).u(0x20000000L, 32).u(9, 4).u(0, 44).u(93, 8);
	}

	private static Bits vuiTiming(Bits w, long numUnitsInTick, long timeScale) {
		return w.u(1, 1).u(numUnitsInTick, 32).u(timeScale, 32).u(0, 4); // then no poc/hrd/restriction/extension
	}

	// wraps the SPS in an hvcC with one SPS array
	private static H265CodecConfigInfo decode(Bits sps) throws Exception {
		byte[] nal = sps.nal();
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		rec.writeBytes(HexFormat.of().parseHex("0122200000009000000000005df000fcfdf8f800000f01a10001"));
		// 16-bit big-endian NAL length; write keeps only the low byte of each int.
		rec.write(nal.length >> 8);
		rec.write(nal.length);
		rec.writeBytes(nal);
		return H265Utils.decodeHVCC(rec.toByteArray(), 0, rec.size());
	}

	private static class Bits {
		private final StringBuilder bits = new StringBuilder();

		Bits u(long v, int n) {
			for (int i = n - 1; i >= 0; i--)
				bits.append((v >> i) & 1);
			return this;
		}

		Bits ue(int v) {
			// n is the bit length of v + 1: v = 3 gives 100, written as 00100.
			int n = 32 - Integer.numberOfLeadingZeros(v + 1);
			return u(0, n - 1).u(v + 1, n);
		}

		Bits se(int v) {
			// Positive v maps to odd codes and the rest to even: 8 gives 15, -1 gives 2, 0 gives
			// 0.
			return ue(v > 0 ? 2 * v - 1 : -2 * v);
		}

		// NAL header, the bits, rbsp trailing bits, emulation prevention bytes
		byte[] nal() {
			// rbsp_stop_one_bit, then zeros up to the byte boundary.
			u(1, 1);
			while (bits.length() % 8 != 0)
				bits.append('0');
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0x42);
			out.write(0x01);
			// The two header bytes are not scanned, so the zero run starts at 0 with the payload.
			for (int i = 0, zeros = 0; i < bits.length(); i += 8) {
				int b = Integer.parseInt(bits.substring(i, i + 8), 2);
				// A byte of 0 to 3 after two zero bytes gets a 3 before it. The run restarts
				// because 3 is not zero, and the decoder has to strip these bytes before reading
				// bits.
				if (zeros >= 2 && b <= 3) {
					out.write(3);
					zeros = 0;
				}
				out.write(b);
				zeros = (b == 0) ? zeros + 1 : 0;
			}
			return out.toByteArray();
		}
	}

}
