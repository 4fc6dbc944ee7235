/*
 * Reads an H.264 sequence parameter set whose buffer begins with a 4-byte start code and works out
 * the coded picture width and height. parse resets the bit cursor, removes the start code and then
 * reads the fields in stream order through readBits, readUe and readSe, which all advance the
 * shared bitPos inside data. Most fields are only consumed to keep the cursor aligned. Call parse
 * first, then getWidth and getHeight. Any exception inside parse is caught and printed, and the
 * previous width and height are kept.
 */
package com.selretec.tv;

class SpsParser{
    private static String TAG = "SPSParser";

    int width;
    int height;
    /**
     * Absolute bit index into data: the byte is bitPos >> 3 and the bit inside it counts from the
     * most significant end. parse sets it back to 0 on every call.
     */
    int bitPos=0;
    byte[] data;
    /**
     * Holds the length of the array passed to parse, with the 4 start-code bytes included, so it
     * is 4 more than data.length.
     */
    int length;

    /**
     * Shifts each bit in at the low end, most significant first: reading 1, 0, 1 gives
     * ((0*2+1)*2+0)*2+1 = 5.
     */
    private int readBits(int bits) {
        int val = 0;
        for (int i = 0; i < bits; i++) {
            val = val * 2 + readBit();
        }
        log(TAG, "getU(" + bits + ") = " + val);

        return val;
    }

    /**
     * Exp-Golomb decoding: count N zero bits, let the loop consume the terminating 1, read N more
     * bits behind an implicit leading 1, then subtract 1. For the bits 0 0 1 1 0, N is 2, codeNum
     * goes 1, 3, 6, and the result is 5. If no 1 bit arrives before the end of data, readBit
     * indexes past the array, and the exception ends parse through its catch.
     */
    private int readExpGolomb(boolean isSignedValue) {
        StringBuilder log = new StringBuilder();
        int leadingZeroBits = 0;
        while (readBit() == 0) {
            log.append('0');
            leadingZeroBits++;
        }
        log.append("/1");
        int codeNum = 1;
        for (int i = 0; i < leadingZeroBits; i++) {
            codeNum = codeNum * 2 + readBit();
            log.append(codeNum & 1);
        }
        codeNum--;
        if (isSignedValue) {
            // Signed mapping of the unsigned code: odd k gives +(k+1)/2 and even k gives -(k/2).
            // So k=5 gives 3, k=4 gives -2 and k=0 gives 0.
            codeNum = ((codeNum + 1) / 2)
                    * ((codeNum % 2 != 0) ? 1 : -1);
            log(TAG, "getSe(v) = " + codeNum + " " + log);
        } else {
            log(TAG, "getUe(v) = " + codeNum + " " + log);
        }
        return codeNum;
    }

    /**
     * The body is empty, so none of the trace calls in this class output anything, although their
     * message strings are still built.
     */
    private void log(String tag, String str) {

    }

    /*
     * buffer : with 00 00 00 01 NAL header
     */
    private byte[] stripHeader(byte[] in) {
        // Always drops the first four bytes without checking them. An input shorter than 4 bytes
        // produces a negative array size, and the resulting exception is caught in parse.
        byte[] out = new byte[in.length - 4];

        System.arraycopy(in, 4, out, 0, in.length - 4);

        return out;
    }

    private int readUe() {
        return readExpGolomb(false);
    }

    private int readSe() {
        return readExpGolomb(true);
    }

    private int readBit() {
        // Picks bit 7-(bitPos&7) of byte bitPos>>3. For example bitPos 10 reads byte 1 with mask
        // 0x20. The masked value is then reduced to 0 or 1.
        int retValue = (1 << (7 - (bitPos & 7))) & data[(bitPos >> 3)];
        bitPos++;
        return (retValue == 0) ? 0 : 1;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }


    void parse(byte[] b) {
        try {
            // The cursor is reset here so the same instance can parse another buffer.
            bitPos = 0;

            length = b.length;
            data = stripHeader(b);

            // The first byte after the start code is the NAL header: 1 + 2 + 5 bits.
            int forbiddenZeroBit = readBits(1);
            log(TAG, "forbidden_zero_bit " + forbiddenZeroBit);

            readBits(2); // nal_ref_idc

            int nalUnitType = readBits(5); // nal_unit_type
            log(TAG, "nal_unit_type (should be 7 for SPS) " + nalUnitType);

            int profileIdc = readBits(8);
            log(TAG, "profile_idc  = " + profileIdc);

            readBits(1); // constraint flag set 0
            readBits(1); // constraint flag set 1
            readBits(1); // constraint flag set 2
            readBits(1); // constraint flag set 3
            readBits(1); // constraint flag set 4
            readBits(1); // constraint flag set 5

            int reservedZero2Bits = readBits(2);
            log(TAG, "reserved_zero_2bits" + reservedZero2Bits); // reserved_zero_2bits

            readBits(8); // level_idc

            int seqParameterSetId = readUe(); // seq_parameter_set_id

            // Only for these profile_idc values does the stream carry chroma format, bit depth and
            // scaling-list fields. For any other profile the parser goes straight to
            // log2_max_frame_num.
            if ((profileIdc == 100) || (profileIdc == 110) || (profileIdc == 122) || (profileIdc == 244)
                    || (profileIdc == 44) || (profileIdc == 83) || (profileIdc == 86) || (profileIdc == 118)
                    || (profileIdc == 128) || (profileIdc == 138) || (profileIdc == 144)) {
                log(TAG, "profile_idc found = " + profileIdc);

                int chromaFormatIdc = readUe();
                log(TAG, "crome_format = " + chromaFormatIdc);
                if (chromaFormatIdc == 3) {
                    log(TAG, "crome_format =3 ");

                    readBits(1); // separate_colour_plane_flag
                }
                int bitDepthLumaMinus8 = readUe(); // bit_depth_luma_minus8
                int bitDepthChromaMinus8 = readUe(); // bit_depth_chroma_minus8
                readBits(1); // qpprime_y_zero_transform_bypass_flag
                int seqScalingMatrixPresentFlag = readBits(1); // seq_scaling_matrix_present_flag u(1)
                log(TAG, "==== seg_scaling = " + seqScalingMatrixPresentFlag);
                if (seqScalingMatrixPresentFlag != 0) {
                    int array_size;
                    // There are 12 scaling-list flags when chroma_format_idc is 3 and 8 otherwise.
                    array_size = (chromaFormatIdc != 3) ? 8 : 12;

                    for (int i = 0; i < array_size; i++) {
                        int value = readBits(1); // seq_scaling_list_present_flag[ i ] u(1)
                        log(TAG, "seg_scaling " + i + " crome_format = " + chromaFormatIdc + " i = " + i + " value =" + value);

                        if (value == 1) {
                            // The first six lists have 16 coefficients and the rest have 64.
                            int sizeOfScalingList = i < 6 ? 16 : 64;
                            int lastScale = 8;
                            int nextScale = 8;

                            for (int j = 0; j < sizeOfScalingList; j++) {
                                // After nextScale reaches 0, no further delta_scale is read for
                                // this list. The +256 and %256 keep the value in 0..255: lastScale
                                // 8 with ds -10 gives 254.
                                if (nextScale != 0) {
                                    int ds = readSe(); // delta_scale se(v)
                                    nextScale = (lastScale + ds + 256) % 256;

                                }
                                lastScale = nextScale == 0 ? lastScale : nextScale;
                            }
                        }
                    }
                }
            }

            int log2MaxFrameNumMinus4 = readUe(); // log2_max_frame_num_minus4
            int picOrderCntType = readUe(); // pic_order_cnt_type
            log(TAG, "==== pict_order_cnt_type = " + picOrderCntType);
            // Type 0 reads one ue, and type 1 reads a flag, two se values and one se per reference
            // frame in the cycle. Any other type reads nothing more here.
            if (picOrderCntType == 0) {
                // log2_max_pic_order_cnt_lsb_minus4
                int log2MaxPicOrderCntLsbMinus4 = readUe();
            } else if (picOrderCntType == 1) {
                int deltaPicOrderAlwaysZeroFlag = readBits(1); // delta_pic_order_always_zero_flag u(1)
                int offestForNonRefPic = readSe(); // offset_for_non_ref_pic se(v)
                int offestForTopToBotomField = readSe(); // offset_for_top_to_bottom_field se(v)
                int numRefFramesInPicOrderCntCycle = readUe(); // num_ref_frames_in_pic_order_cnt_cycle
                log(TAG, "n*sev, n=" + numRefFramesInPicOrderCntCycle);
                for (int n = 0; n < numRefFramesInPicOrderCntCycle; n++)
                    readSe();
            }

            int numRefFrames = readUe(); // num_ref_frames
            log(TAG, "num_ref_frames = " + numRefFrames);
            int gapsInFrameNumValueAllowedFlag = readBits(1);
            int picWidthInMbunitysMinus1 = readUe(); // pic_width_in_mbs_minus1
            int picHeightInMapUnitsMinus1 = readUe(); // pic_height_in_map_units_minus1
            log(TAG, "pic_width_in_mbs_minus1= " + picWidthInMbunitysMinus1 + " pic_height_in_map_units_minus1 = " + picHeightInMapUnitsMinus1);
            int frameMbrsOnlyFlag = readBits(1); // frame_mbs_only_flag u(1)
            if (frameMbrsOnlyFlag == 0)
                readBits(1); // mb_adaptive_frame_field_flag u(1)
            readBits(1); // direct_8x8_inference_flag u(1)

            int frameCroppingFlag = readBits(1); // frame_cropping_flag u(1)
            int frameCropLeftOffset = 0;
            int frameCropRightOffset = 0;
            int frameCropTopOffset = 0;
            int frameCropBottomOffset = 0;
            if (frameCroppingFlag != 0) {
                frameCropLeftOffset = readUe(); // frame_crop_left_offset ue(v)
                frameCropRightOffset = readUe(); // frame_crop_right_offset ue(v)
                frameCropTopOffset = readUe(); // frame_crop_top_offset ue(v)
                frameCropBottomOffset = readUe(); // frame_crop_bottom_offset ue(v)
            }

            int PicWidthInMbs = picWidthInMbunitysMinus1 + 1;
            int PicHeightInMapUnits = picHeightInMapUnitsMinus1 + 1;
            // When frame_mbs_only_flag is 0, the map units are doubled, (2-0)*H, to count both
            // fields of a frame.
            int FrameHeightInMbs = (2 - frameMbrsOnlyFlag) * PicHeightInMapUnits;

            // Crop offsets are multiplied by 2 and the result is only logged. For a 1920x1080
            // stream, width-in-mbs-minus1 119 gives 1920, height-minus1 67 gives 1088, and a
            // bottom crop of 4 gives 1080. The fields below keep 1920x1088.
            int croppedWidth = (PicWidthInMbs * 16) - frameCropLeftOffset * 2 - frameCropRightOffset * 2;
            int croppedHeight = 16 * FrameHeightInMbs - frameCropTopOffset * 2 - frameCropBottomOffset * 2;

            width = PicWidthInMbs * 16;
            height = 16 * FrameHeightInMbs;

            log(TAG, " ========" + croppedWidth + " x " + croppedHeight + "===== ");
            log(TAG, " ========" + width + " x " + height + "===== ");

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    int getLength() {
        return length;
    }
}
