/*
 * Walks an H.264 Annex B byte stream: it finds 00 00 00 01 start codes, reads NAL unit types, and
 * reads fixed-width and Exp-Golomb fields through BitReader. parseSpsDimensions is the main path.
 * It seeks the first start code, checks that the NAL type is 7 (SPS), and reads the SPS fields in
 * bitstream order. It keeps only the fields needed for width and height and writes the result into
 * element 0 of the caller's arrays.
 */
package belnenex.remote;

import java.nio.ByteBuffer;

public class H264Parser {
	/**
	 * Returns the index of the first four-byte start code at or after start, or -1. A code is
	 * reported only when at least one byte follows it; for {0,0,0,1,0x67} and start 0 the result
	 * is 0.
	 */
	public static int findStartCode(byte[] data, int start) {
		int end = data.length;
		start += 4;
		if (start >= end)
			return -1;
		do {
			if (data[start - 4] == 0 && data[start - 3] == 0 && data[start - 2] == 0 && data[start - 1] == 1) {
				return start - 4;
			}
		} while (++start < end);
		return -1;
	}

	public static int readNalType(ByteBuffer buf) {
		int nal = buf.get();
		// Masking the low five bits also removes the sign extension from get(); a header byte of
		// 0x67 gives type 7.
		return nal & 0x1f;
	}

	public static boolean seekStartCode(ByteBuffer buf) {
		// Starting from all ones means fewer than four bytes read can never equal 1. x becomes 1
		// only when the last four bytes were 00 00 00 01, which leaves the buffer just past the
		// code.
		int x = -1;
		while (buf.hasRemaining()) {
			x <<= 8;
			x |= buf.get() & 0xff;
			if (x == 1)
				return true;
		}
		return false;
	}

	// Maps an unsigned Exp-Golomb code to its signed value (1, -1, 2, -2, ...).
	public static int decodeSignedGolomb(int code) {
		// Code 3 gives (1 + 1) * 1 = 2, code 4 gives (2 + 0) * -1 = -2, and code 0 gives 0.
		return ((code >> 1) + (code & 1)) * (2 * (code & 1) - 1);
	}

	// Reads the picture width and height from an SPS NAL unit; leaves the arrays untouched otherwise.
	public static void parseSpsDimensions(byte[] byteData, int[] width, int[] height) {
		ByteBuffer buf = ByteBuffer.wrap(byteData);
		// Only the NAL after the first start code is checked; if it is not an SPS, width and
		// height are left as they were.
		if (seekStartCode(buf) && 7 == readNalType(buf)) {
			// readNalType has already taken the header byte, so bit reading begins at profile_idc.
			BitReader br = new BitReader(buf);
			int sps_id = 0;

			int profile_id = readBitsField(br, 8, "SPS: profile_idc");
			boolean constraint_set0_flag = readFlag(br, "SPS: constraint_set_0_flag");
			boolean constraint_set1_flag = readFlag(br, "SPS: constraint_set_1_flag");
			boolean constraint_set2_flag = readFlag(br, "SPS: constraint_set_2_flag");
			boolean constraint_set3_flag = readFlag(br, "SPS: constraint_set_3_flag");
			int reserved_zero_4bits = readBitsField(br, 4, "SPS: reserved_zero_4bits");
			int level_idc = readBitsField(br, 8, "SPS: level_idc");
			sps_id = readUnsignedGolomb(br, "SPS: seq_parameter_set_id");

			// These high profiles carry chroma format, bit depth and scaling matrix fields before
			// log2_max_frame_num_minus4; all other profiles go straight there.
			if (profile_id == 100 || profile_id == 110 || profile_id == 122 || profile_id == 144) {
				int chroma_format_id = readUnsignedGolomb(br, "SPS: chroma_format_idc");
				if (chroma_format_id == 3) {
					boolean residual_color_transform_flag = readFlag(br, "SPS: residual_color_transform_flag");
				}
				int bit_depth_luma_minus8 = readUnsignedGolomb(br, "SPS: bit_depth_luma_minus8");
				int bit_depth_chroma_minus8 = readUnsignedGolomb(br, "SPS: bit_depth_chroma_minus8");
				boolean qpprime_y_zero_transform_bypass_flag = readFlag(br, "SPS: qpprime_y_zero_transform_bypass_flag");

				boolean seq_scaling_matrix_present_lag = readFlag(br, "SPS: seq_scaling_matrix_present_lag");
				if (seq_scaling_matrix_present_lag) {
					// Eight scaling lists: the first six have 16 coefficients and the last two
					// have 64.
					for (int i = 0; i < 8; i++) {
						boolean seq_scaling_list_present_flag = readFlag(br, "SPS: seqScalingListPresentFlag");
						if (seq_scaling_list_present_flag) {
							if (i < 6) {
								skipScalingList(br, 16);
							} else {
								skipScalingList(br, 64);
							}
						}
					}
				}
			}
			int log2_max_frame_num_minus4 = readUnsignedGolomb(br, "SPS: log2_max_frame_num_minus4");
			int pic_order_cnt_type = readUnsignedGolomb(br, "SPS: pic_order_cnt_type");
			// Only types 0 and 1 carry extra fields here; any other type reads nothing more.
			if (pic_order_cnt_type == 0) {
				int log2_max_pic_order_cnt_lsb_minus4 = readUnsignedGolomb(br, "SPS: log2_max_pic_order_cnt_lsb_minus4");
			} else if (pic_order_cnt_type == 1) {
				boolean delta_pic_order_always_zero_flag = readFlag(br, "SPS: delta_pic_order_always_zero_flag");
				int offset_for_non_ref_pic = readSignedGolomb(br, "SPS: offset_for_non_ref_pic");
				int offset_for_top_to_bottom_field = readSignedGolomb(br, "SPS: offset_for_top_to_bottom_field");
				int num_ref_frames_in_pic_order_cnt_cycle = readUnsignedGolomb(br, "SPS: num_ref_frames_in_pic_order_cnt_cycle");
				// readExpGolomb can wrap to a negative int for very long codes, so both bounds are
				// checked before allocating; returning here leaves the output arrays untouched.
				if (num_ref_frames_in_pic_order_cnt_cycle < 0 || num_ref_frames_in_pic_order_cnt_cycle > 255) {
					return;
				}
				int[] offsetForRefFrame = new int[num_ref_frames_in_pic_order_cnt_cycle];
				for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
					offsetForRefFrame[i] = readSignedGolomb(br, "SPS: offsetForRefFrame [" + i + "]");
				}
			}
			int num_ref_frames = readUnsignedGolomb(br, "SPS: num_ref_frames");
			boolean gaps_in_frame_num_value_allowed_flag = readFlag(br, "SPS: gaps_in_frame_num_value_allowed_flag");
			int pic_width_in_mbs_minus1 = readUnsignedGolomb(br, "SPS: pic_width_in_mbs_minus1");
			int pic_height_in_map_units_minus1 = readUnsignedGolomb(br, "SPS: pic_height_in_map_units_minus1");
			boolean frame_mbs_only_flag = readFlag(br, "SPS: frame_mbs_only_flag");
			if (!frame_mbs_only_flag) {
				boolean mb_adaptive_frame_field_flag = readFlag(br, "SPS: mb_adaptive_frame_field_flag");
			}
			boolean direct_8x8_inference_flag = readFlag(br, "SPS: direct_8x8_inference_flag");
			boolean frame_cropping_flag = readFlag(br, "SPS: frame_cropping_flag");
			int frame_crop_left_offset = 0, frame_crop_right_offset = 0, frame_crop_top_offset = 0, frame_crop_bottom_offset = 0;
			if (frame_cropping_flag) {
				frame_crop_left_offset = readUnsignedGolomb(br, "SPS: frame_crop_left_offset");
				frame_crop_right_offset = readUnsignedGolomb(br, "SPS: frame_crop_right_offset");
				frame_crop_top_offset = readUnsignedGolomb(br, "SPS: frame_crop_top_offset");
				frame_crop_bottom_offset = readUnsignedGolomb(br, "SPS: frame_crop_bottom_offset");
			}
			// Macroblocks are 16 pixels wide and each crop unit is 2 pixels. For example, 119
			// gives 120 * 16 = 1920 with no cropping.
			width[0] = (pic_width_in_mbs_minus1 + 1) * 16 - frame_crop_left_offset * 2 - frame_crop_right_offset * 2;
			int f = (frame_mbs_only_flag ? 1 : 2);
			// Without frame_mbs_only_flag, map units are field pairs, so both the height and the
			// vertical crop unit (f) double. For example, 67 with frame_mbs_only_flag set gives 68
			// * 16 = 1088, and a bottom crop of 4 takes it to 1080.
			height[0] = (2 - (frame_mbs_only_flag ? 1 : 0)) * 16 * (pic_height_in_map_units_minus1 + 1) - frame_crop_top_offset
					* 2 * f - frame_crop_bottom_offset * 2 * f;
		}
	}
	// A list stops carrying deltas once the next scale reaches 0 (0 at the start selects the default matrix).
	public static void skipScalingList(BitReader br, int n) {
		int lastScale = 8, nextScale = 8;
		for (int i = 0; i < n; i++) {
			if (nextScale != 0) {
				// Adding 256 keeps the sum non-negative before %, since Java's % keeps the sign.
				// From lastScale 8, a delta of -8 gives 0, and after that no more deltas are read.
				nextScale = (lastScale + readSignedGolomb(br, "deltaScale") + 256) % 256;
			}
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	public static boolean readFlag(BitReader br, String label) {
		return br.readBit() != 0;
	}

	public static int readBitsField(BitReader br, int n, String label) {
		return br.readBits(n);
	}

	public static int readSignedGolomb(BitReader br, String label) {
		return decodeSignedGolomb(readExpGolomb(br));
	}

	/**
	 * Counts leading zero bits (counting stops at 31), consuming the terminating 1, then reads as
	 * many info bits; the value is 2^zeros - 1 + info. Bits 00111 give zeros 2 and info 3, so 6; a
	 * lone 1 gives 0.
	 */
	public static int readExpGolomb(BitReader br) {
		int zeros;
		for (zeros = 0; br.readBit() == 0 && zeros < 31; zeros++)
			;

		return zeros > 0 ? (int) (((1 << zeros) - 1) + (long) br.readBits(zeros)) : 0;
	}

	public static int readUnsignedGolomb(BitReader br, String label) {
		return readExpGolomb(br);
	}

	
}
