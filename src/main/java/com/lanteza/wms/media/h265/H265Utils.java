/*
 * Finds the first SPS NAL unit in an hvcC record and reads its frame rate and conformance-window
 * size, taking the profile and level from the record header. parseSps walks the SPS bit by bit
 * with a BitReader, reading or skipping every field before the VUI in order, because each position
 * depends on the fields before it. Short-term reference picture sets have to be decoded in full,
 * since a predicted set's length depends on the set before it. Their delta POCs are therefore kept
 * in two arrays that parseStRefPicSet fills one index at a time.
 */
package com.lanteza.wms.media.h265;

import java.util.Arrays;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.h264.BitReader;

public class H265Utils {

	// Parses an HEVCDecoderConfigurationRecord (ISO/IEC 14496-15) and the first SPS in it; null if there is no SPS
	public static H265CodecConfigInfo decodeHVCC(byte[] hvcC, int offset, int len) throws Exception {
		int end = offset + len;
		// The record's fixed header is 22 bytes, and byte 22 is the array count. Each array is a
		// byte holding the NAL type in its low 6 bits, a 2-byte NAL count, then NAL units that
		// each carry a 2-byte length.
		int pos = offset + 22;
		int numOfArrays = hvcC[pos++] & 0xff;
		for (int a = 0; a < numOfArrays; a++) {
			int nalUnitType = hvcC[pos] & 0x3f;
			int numNalus = BufferUtils.byteArrayToInt(hvcC, pos + 1, 2);
			pos += 3;
			for (int n = 0; n < numNalus; n++) {
				int nalLen = BufferUtils.byteArrayToInt(hvcC, pos, 2);
				pos += 2;
				// A NAL length that would run past offset + len throws instead of reading beyond
				// the record.
				if (pos + nalLen > end)
					throw new Exception("H265Utils.decodeHVCC: NAL unit past the end of hvcC");
				// Type 33 is an SPS. The first one found ends the search, and NAL units of other
				// types are stepped over by their lengths.
				if (nalUnitType == 33) {
					H265CodecConfigInfo info = parseSps(new BitReader(hvcC, pos, nalLen));
					// The profile and level come from the record header, because parseSps skips
					// the SPS's own profile_tier_level.
					info.setProfile(hvcC[offset + 1] & 0x1f);
					info.setLevel(hvcC[offset + 12] & 0xff);
					return info;
				}
				pos += nalLen;
			}
		}
		// If no array holds an SPS, the result is null.
		return null;
	}

	// seq_parameter_set_rbsp() (ITU-T H.265 7.3.2.2) up to the VUI timing info
	private static H265CodecConfigInfo parseSps(BitReader br) throws Exception {
		// The BitReader starts at the 2-byte NAL header, so that header is skipped first.
		br.skipBits(16 + 4); // NAL unit header, sps_video_parameter_set_id
		// The sub-layer count sets how many bits profile_tier_level and the ordering loop below
		// take.
		int maxSubLayersMinus1 = (int)br.readBits(3);
		br.skipBits(1); // sps_temporal_id_nesting_flag
		skipProfileTierLevel(br, maxSubLayersMinus1);
		br.readUE(); // sps_seq_parameter_set_id
		int chromaFormatIdc = br.readUE();
		if (chromaFormatIdc == 3)
			br.skipBits(1); // separate_colour_plane_flag
		int width = br.readUE();
		int height = br.readUE();
		if (br.readFlag()) { // conformance_window_flag
			// Offsets are counted in chroma samples. With 4:2:0, one unit crops 2 luma samples in
			// each direction; with 4:2:2 it does so only horizontally; otherwise it crops 1.
			// Example: 1088 coded rows with a bottom offset of 4 in 4:2:0 give 1080.
			int subWidthC = (chromaFormatIdc == 1 || chromaFormatIdc == 2) ? 2 : 1;
			int subHeightC = (chromaFormatIdc == 1) ? 2 : 1;
			width -= subWidthC * (br.readUE() + br.readUE()); // conf_win_left_offset, conf_win_right_offset
			height -= subHeightC * (br.readUE() + br.readUE()); // conf_win_top_offset, conf_win_bottom_offset
		}
		br.readUE(); // bit_depth_luma_minus8
		br.readUE(); // bit_depth_chroma_minus8
		// Kept because the long-term POC LSB fields below are this many bits wide.
		int log2MaxPocLsb = br.readUE() + 4;
		boolean subLayerOrderingInfoPresent = br.readFlag();
		// Without ordering info, only the highest sub-layer's three values are coded.
		for (int i = subLayerOrderingInfoPresent ? 0 : maxSubLayersMinus1; i <= maxSubLayersMinus1; i++) {
			br.readUE(); // sps_max_dec_pic_buffering_minus1
			br.readUE(); // sps_max_num_reorder_pics
			br.readUE(); // sps_max_latency_increase_plus1
		}
		// These six fields are all unsigned exp-Golomb codes with no conditions, so they are read
		// as a run.
		for (int i = 0; i < 6; i++)
			br.readUE(); // log2 coding / transform block sizes, max_transform_hierarchy_depth_inter / _intra
		// && makes the second flag a read only when scaling lists are enabled, as the syntax
		// requires.
		if (br.readFlag() && br.readFlag()) // scaling_list_enabled_flag, then sps_scaling_list_data_present_flag
			skipScalingListData(br);
		br.skipBits(2); // amp_enabled_flag, sample_adaptive_offset_enabled_flag
		if (br.readFlag()) { // pcm_enabled_flag
			// The two PCM bit depths are 4 bits each.
			br.skipBits(8); // pcm_sample_bit_depth_luma_minus1, pcm_sample_bit_depth_chroma_minus1
			br.readUE(); // log2_min_pcm_luma_coding_block_size_minus3
			br.readUE(); // log2_diff_max_min_pcm_luma_coding_block_size
			br.skipBits(1); // pcm_loop_filter_disabled_flag
		}
		// numShortTermRefPicSets comes from the stream and sizes both arrays.
		int numShortTermRefPicSets = br.readUE();
		int[][] deltaPocS0 = new int[numShortTermRefPicSets][];
		int[][] deltaPocS1 = new int[numShortTermRefPicSets][];
		// Sets must be parsed in index order, because a predicted set reads the entries of the set
		// before it.
		for (int i = 0; i < numShortTermRefPicSets; i++)
			parseStRefPicSet(br, i, deltaPocS0, deltaPocS1);
		if (br.readFlag()) { // long_term_ref_pics_present_flag
			int numLongTermRefPicsSps = br.readUE();
			for (int i = 0; i < numLongTermRefPicsSps; i++) {
				// Each LSB field is log2MaxPocLsb bits wide, so a wrong value there would shift
				// every later field.
				br.readBits(log2MaxPocLsb); // lt_ref_pic_poc_lsb_sps
				br.readFlag(); // used_by_curr_pic_lt_sps_flag
			}
		}
		br.skipBits(2); // sps_temporal_mvp_enabled_flag, strong_intra_smoothing_enabled_flag
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		// Without VUI, the frame rate stays 0.
		if (br.readFlag()) // vui_parameters_present_flag
			info.setFrameRate(readVuiFrameRate(br));
		info.setDisplayWidth(width);
		info.setDisplayHeight(height);
		return info;
	}

	// profile_tier_level(1, maxSubLayersMinus1)
	private static void skipProfileTierLevel(BitReader br, int maxSubLayersMinus1) {
		// The general part is 96 bits: 8 bits of profile space, tier and profile_idc, 32
		// compatibility flags, 48 constraint and reserved bits, and 8 bits of general_level_idc.
		br.skipBits(96); // general profile, tier, flags and general_level_idc
		boolean[] profilePresent = new boolean[maxSubLayersMinus1];
		boolean[] levelPresent = new boolean[maxSubLayersMinus1];
		for (int i = 0; i < maxSubLayersMinus1; i++) {
			profilePresent[i] = br.readFlag();
			levelPresent[i] = br.readFlag();
		}
		// When sub-layers exist, the flag pairs are padded out to eight pairs: maxSubLayersMinus1
		// = 2 adds 2 * 6 = 12 reserved bits. With none, nothing is added.
		if (maxSubLayersMinus1 > 0)
			br.skipBits(2 * (8 - maxSubLayersMinus1)); // reserved_zero_2bits
		for (int i = 0; i < maxSubLayersMinus1; i++) {
			// A present sub-layer profile takes 88 bits, the general layout without the level
			// byte.
			if (profilePresent[i])
				br.skipBits(88); // sub-layer profile space, tier, profile_idc and flags
			if (levelPresent[i])
				br.skipBits(8); // sub_layer_level_idc
		}
	}

	// scaling_list_data() (7.3.4)
	private static void skipScalingListData(BitReader br) {
		for (int sizeId = 0; sizeId < 4; sizeId++) {
			// For sizeId 3, matrixId steps by 3, so only matrices 0 and 3 are coded.
			for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3) ? 3 : 1) {
				// When the prediction flag is 0, the list is copied from another one and costs
				// only the delta.
				if (!br.readFlag()) { // scaling_list_pred_mode_flag
					br.readUE(); // scaling_list_pred_matrix_id_delta
					continue;
				}
				if (sizeId > 1)
					br.readSE(); // scaling_list_dc_coef_minus8
				// 1 << (4 + 2 * sizeId) is 16, 64, 256 and 1024, capped at 64, so 4x4 lists have
				// 16 coefficients and larger lists have 64.
				int coefNum = Math.min(64, 1 << (4 + (sizeId << 1)));
				for (int i = 0; i < coefNum; i++)
					br.readSE(); // scaling_list_delta_coef
			}
		}
	}

	// st_ref_pic_set(idx) of the SPS (7.3.7); keeps DeltaPocS0 / DeltaPocS1 of each set as derived in 7.4.8
	private static void parseStRefPicSet(BitReader br, int idx, int[][] deltaPocS0, int[][] deltaPocS1) throws Exception {
		// Set 0 can't be predicted, so && skips reading the flag for it.
		if (idx > 0 && br.readFlag()) { // inter_ref_pic_set_prediction_flag
			int[] ref0 = deltaPocS0[idx - 1]; // RefRpsIdx = idx - 1: delta_idx_minus1 is not present in the SPS
			int[] ref1 = deltaPocS1[idx - 1];
			// A sign of 1 makes deltaRps negative: sign 1 with abs_delta_rps_minus1 0 gives -1.
			int deltaRps = (br.readFlag() ? -1 : 1) * (br.readUE() + 1); // delta_rps_sign, abs_delta_rps_minus1
			int numDeltaPocs = ref0.length + ref1.length;
			// There is one flag per delta in the reference set, plus one at index numDeltaPocs for
			// the reference picture itself.
			boolean[] useDelta = new boolean[numDeltaPocs + 1];
			// An entry whose flag is false is left out of the new set. Only the deltas are kept,
			// not whether each one is used by the current picture.
			for (int j = 0; j <= numDeltaPocs; j++)
				useDelta[j] = br.readFlag() || br.readFlag(); // used_by_curr_pic_flag, else use_delta_flag (inferred 1)
			int[] s0 = new int[numDeltaPocs + 1];
			int[] s1 = new int[numDeltaPocs + 1];
			int i = 0;
			// S0 collects the sums below 0: first from the reference S1 in reverse, then deltaRps,
			// then from the reference S0. Example: reference S0 {-1, -3}, S1 {2}, deltaRps -2, all
			// flags set. S1 gives 0, which is dropped, so S0 becomes {-2, -3, -5}, and no sum is
			// above 0, so S1 is empty.
			for (int j = ref1.length - 1; j >= 0; j--)
				if (ref1[j] + deltaRps < 0 && useDelta[ref0.length + j])
					s0[i++] = ref1[j] + deltaRps;
			if (deltaRps < 0 && useDelta[numDeltaPocs])
				s0[i++] = deltaRps;
			for (int j = 0; j < ref0.length; j++)
				if (ref0[j] + deltaRps < 0 && useDelta[j])
					s0[i++] = ref0[j] + deltaRps;
			// copyOf trims the array to the count kept, so the next prediction sees only real
			// entries.
			deltaPocS0[idx] = Arrays.copyOf(s0, i);
			i = 0;
			for (int j = ref0.length - 1; j >= 0; j--)
				if (ref0[j] + deltaRps > 0 && useDelta[j])
					s1[i++] = ref0[j] + deltaRps;
			if (deltaRps > 0 && useDelta[numDeltaPocs])
				s1[i++] = deltaRps;
			for (int j = 0; j < ref1.length; j++)
				if (ref1[j] + deltaRps > 0 && useDelta[ref0.length + j])
					s1[i++] = ref1[j] + deltaRps;
			deltaPocS1[idx] = Arrays.copyOf(s1, i);
			return;
		}
		// In an explicit set the deltas accumulate, S0 downward from 0 and S1 upward: minus1
		// values 0 and 1 give S0 {-1, -3}.
		int numNegativePics = br.readUE();
		int numPositivePics = br.readUE();
		deltaPocS0[idx] = new int[numNegativePics];
		deltaPocS1[idx] = new int[numPositivePics];
		int poc = 0;
		for (int i = 0; i < numNegativePics; i++) {
			poc -= br.readUE() + 1; // delta_poc_s0_minus1
			// Only the delta is kept, so the used flag is skipped.
			br.skipBits(1); // used_by_curr_pic_s0_flag
			deltaPocS0[idx][i] = poc;
		}
		poc = 0;
		for (int i = 0; i < numPositivePics; i++) {
			poc += br.readUE() + 1; // delta_poc_s1_minus1
			br.skipBits(1); // used_by_curr_pic_s1_flag
			deltaPocS1[idx][i] = poc;
		}
	}

	// vui_parameters() (E.2.1) up to the timing info; returns the frame rate or 0
	private static double readVuiFrameRate(BitReader br) {
		// && reads aspect_ratio_idc only when its present flag is set.
		if (br.readFlag() && br.readBits(8) == 255) // aspect_ratio_info_present_flag, aspect_ratio_idc == EXTENDED_SAR
			br.skipBits(32); // sar_width, sar_height
		if (br.readFlag()) // overscan_info_present_flag
			br.skipBits(1); // overscan_appropriate_flag
		if (br.readFlag()) { // video_signal_type_present_flag
			br.skipBits(4); // video_format, video_full_range_flag
			if (br.readFlag()) // colour_description_present_flag
				br.skipBits(24); // colour_primaries, transfer_characteristics, matrix_coeffs
		}
		if (br.readFlag()) { // chroma_loc_info_present_flag
			br.readUE(); // chroma_sample_loc_type_top_field
			br.readUE(); // chroma_sample_loc_type_bottom_field
		}
		// These three flags have no conditional fields, so they are skipped together.
		br.skipBits(3); // neutral_chroma_indication_flag, field_seq_flag, frame_field_info_present_flag
		if (br.readFlag()) { // default_display_window_flag
			for (int i = 0; i < 4; i++)
				br.readUE(); // def_disp_win_left / right / top / bottom_offset
		}
		if (!br.readFlag()) // vui_timing_info_present_flag
			return 0;
		long numUnitsInTick = br.readBits(32);
		long timeScale = br.readBits(32);
		// Here one tick is one frame, with no halving as in H264Utils: 30000 over 1001 gives
		// 29.97. A zero tick count gives 0.
		return numUnitsInTick > 0 ? timeScale / (double)numUnitsInTick : 0;
	}

}
