package belnenex.remote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class H264ParserTest {
    private final StringBuilder bits = new StringBuilder();

    private void put(int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            bits.append((value >> i) & 1);
        }
    }

    private void ue(int value) {
        int code = value + 1;
        int length = 32 - Integer.numberOfLeadingZeros(code);
        put(0, length - 1);
        put(code, length);
    }

    // SPS cropping: 68 macroblock rows cropped to 1080 lines
    @Test
    public void parsesCroppedHighProfileSps() {
        put(100, 8); put(0, 8); put(40, 8); // profile_idc, constraint flags, level_idc
        ue(0); ue(1); ue(0); ue(0); put(0, 1); put(0, 1); // sps_id, chroma 4:2:0, bit depths, flags
        ue(0); ue(0); ue(0); // log2_max_frame_num, poc type 0, log2_max_poc_lsb
        ue(4); put(0, 1); ue(119); ue(67); // ref frames, gaps, 120 x 68 macroblocks
        put(1, 1); put(1, 1); put(1, 1); // frame_mbs_only, direct_8x8, cropping
        ue(0); ue(0); ue(0); ue(4); put(1, 1); // crop 8 rows at the bottom, VUI flag
        assertEquals("1920x1080", dimensions());
    }

    // a scaling list whose first delta (-8) selects the default matrix carries no more deltas
    @Test
    public void parsesSpsWhoseScalingListTakesTheDefaultMatrix() {
        put(100, 8); put(0, 8); put(40, 8); // profile_idc, constraint flags, level_idc
        ue(0); ue(1); ue(0); ue(0); put(0, 1); put(1, 1); // ..., scaling matrix present
        put(1, 1); ue(16); put(0, 7); // list 0: delta_scale -8; lists 1 to 7 absent
        ue(0); ue(0); ue(0); // log2_max_frame_num, poc type 0, log2_max_poc_lsb
        ue(4); put(0, 1); ue(79); ue(44); // ref frames, gaps, 80 x 45 macroblocks
        put(1, 1); put(1, 1); put(0, 1); put(0, 1); // frame_mbs_only, direct_8x8, no crop, no VUI
        assertEquals("1280x720", dimensions());
    }

    private String dimensions() {
        while (bits.length() % 8 != 0) {
            bits.append('0');
        }
        ByteArrayOutputStream sps = new ByteArrayOutputStream();
        sps.write(0); sps.write(0); sps.write(0); sps.write(1); sps.write(0x67);
        for (int i = 0; i < bits.length(); i += 8) {
            sps.write(Integer.parseInt(bits.substring(i, i + 8), 2));
        }
        int[] width = new int[1];
        int[] height = new int[1];
        H264Parser.parseSpsDimensions(sps.toByteArray(), width, height);
        return width[0] + "x" + height[0];
    }
}
