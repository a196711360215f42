/*
 * Reads the frame rate and display size from the first sequence parameter set in an avcC record.
 * It walks the SPS fields in order with a BitReader and skips the ones it doesn't need, because
 * each field's position depends on everything before it. A frame rate is set only when VUI timing
 * info is present. The display size is the coded macroblock size minus the cropping.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;

public class H264Utils {

	// Decodes the first SPS of an AVCDecoderConfigurationRecord (ITU-T H.264 7.3.2.1.1)
	public static H264CodecConfigInfo decodeAVCC(byte[] avcC, int offset) throws Exception {
		// Byte 5 keeps the SPS count in its low 5 bits; a count of 0 returns null before any SPS
		// bytes are read.
		int numOfSps = avcC[offset + 5] & 0x1f;
		if (numOfSps == 0)
			return null;
		// The first SPS's 2-byte length is at bytes 6-7, and its NAL unit starts at byte 8. That
		// length includes the NAL header byte.
		int spsLength = BufferUtils.byteArrayToInt(avcC, offset + 6, 2);
		// skip the 1-byte NAL header
		BitReader br = new BitReader(avcC, offset + 9, spsLength - 1);

		int profileIdc = (int)br.readBits(8);
		br.skipBits(8); // constraint_set0..5 flags, reserved_zero_2bits
		br.skipBits(8); // level_idc
		br.readUE(); // seq_parameter_set_id
		int chromaFormatIdc = 1;
		boolean separateColourPlane = false;
		// Only these profiles carry chroma format, bit depths and scaling lists. For every other
		// profile, chromaFormatIdc stays at 1.
		if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
				|| profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138
				|| profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
			chromaFormatIdc = br.readUE();
			if (chromaFormatIdc == 3)
				separateColourPlane = br.readFlag();
			br.readUE(); // bit_depth_luma_minus8
			br.readUE(); // bit_depth_chroma_minus8
			br.readFlag(); // qpprime_y_zero_transform_bypass_flag
			if (br.readFlag()) { // seq_scaling_matrix_present_flag
				// There are 8 lists, or 12 when chroma_format_idc is 3. The first six lists have
				// 16 coefficients and the rest have 64.
				int lists = chromaFormatIdc != 3 ? 8 : 12;
				for (int i = 0; i < lists; i++) {
					if (br.readFlag())
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}
		br.readUE(); // log2_max_frame_num_minus4
		int picOrderCntType = br.readUE();
		// Type 2 has no fields here, so it falls through both branches.
		if (picOrderCntType == 0) {
			br.readUE(); // log2_max_pic_order_cnt_lsb_minus4
		} else if (picOrderCntType == 1) {
			br.readFlag(); // delta_pic_order_always_zero_flag
			br.readSE(); // offset_for_non_ref_pic
			br.readSE(); // offset_for_top_to_bottom_field
			int cycle = br.readUE();
			// cycle comes from the stream, and each pass reads one signed value.
			for (int i = 0; i < cycle; i++)
				br.readSE(); // offset_for_ref_frame
		}
		br.readUE(); // max_num_ref_frames
		br.readFlag(); // gaps_in_frame_num_value_allowed_flag
		int picWidthInMbsMinus1 = br.readUE();
		int picHeightInMapUnitsMinus1 = br.readUE();
		int frameMbsOnly = br.readBit();
		// frame_mbs_only 0 means the picture may be coded as fields, so an extra flag follows and
		// the height below doubles.
		if (frameMbsOnly == 0)
			br.readFlag(); // mb_adaptive_frame_field_flag
		br.readFlag(); // direct_8x8_inference_flag
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (br.readFlag()) { // frame_cropping_flag
			cropLeft = br.readUE();
			cropRight = br.readUE();
			cropTop = br.readUE();
			cropBottom = br.readUE();
		}

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		if (br.readFlag()) { // vui_parameters_present_flag
			if (br.readFlag()) { // aspect_ratio_info_present_flag
				if (br.readBits(8) == 255) // Extended_SAR
					br.skipBits(32); // sar_width, sar_height
			}
			if (br.readFlag()) // overscan_info_present_flag
				br.readFlag(); // overscan_appropriate_flag
			if (br.readFlag()) { // video_signal_type_present_flag
				br.skipBits(4); // video_format, video_full_range_flag
				if (br.readFlag()) // colour_description_present_flag
					br.skipBits(24); // colour_primaries, transfer_characteristics, matrix_coefficients
			}
			if (br.readFlag()) { // chroma_loc_info_present_flag
				br.readUE();
				br.readUE();
			}
			if (br.readFlag()) { // timing_info_present_flag
				long numUnitsInTick = br.readBits(32);
				long timeScale = br.readBits(32);
				// The timing counts field ticks, so the frame rate is half of timeScale /
				// numUnitsInTick: 60000 over 1001 gives 29.97. A zero tick count leaves the rate
				// at 0.
				if (numUnitsInTick > 0)
					info.frameRate = timeScale / (2.0 * numUnitsInTick);
			}
		}

		// With separate colour planes, ChromaArrayType is 0, so cropping uses a unit of 1 like
		// monochrome.
		int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
		int cropUnitX = 1;
		// The vertical crop unit doubles when frames may be coded as field pairs.
		int cropUnitY = 2 - frameMbsOnly;
		if (chromaArrayType == 1) {
			cropUnitX = 2;
			cropUnitY *= 2;
		} else if (chromaArrayType == 2) {
			cropUnitX = 2;
		}
		// Example: picWidthInMbsMinus1 119, picHeightInMapUnitsMinus1 67, 4:2:0 progressive,
		// cropBottom 4. Width is 120 * 16 = 1920 and height is 68 * 16 - 2 * 4 = 1080.
		info.displayWidth = (picWidthInMbsMinus1 + 1) * 16 - cropUnitX * (cropLeft + cropRight);
		info.displayHeight = (2 - frameMbsOnly) * (picHeightInMapUnitsMinus1 + 1) * 16 - cropUnitY * (cropTop + cropBottom);
		return info;
	}

	private static void skipScalingList(BitReader br, int size) {
		// Both start at 8, so the first coefficient always reads a delta.
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++) {
			// Once nextScale becomes 0, the remaining coefficients read no bits and repeat
			// lastScale. Adding 256 before % keeps the result in 0..255.
			if (nextScale != 0)
				nextScale = (lastScale + br.readSE() + 256) % 256;
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

}
