/*
 * Holds fixed UI metadata for the six separately controlled opening and evaluation steps. A static
 * initializer builds, per step code, a map with the panel key, the image control key, and icon
 * URLs for the has-data, no-data and selected states. It also holds the background URLs for
 * selected and unselected panels. Each entry comes from parallel arrays read at the same index as
 * the step code.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import java.util.HashMap;
import java.util.Map;

public class BidSubCenterJsUtil {
    public static final String PANELKEY = "panelkey";
    public static final String IMAGEKEY = "imagekey";
    public static final String DATAIMAGE = "dataimage";
    public static final String NODATAIMAEG = "nodataimage";
    public static final String CLICKDATAIMAEG = "clickdataimage";
    private static final String IMAGE_KB_Y_WXZ = "kbxz_40_40.png";
    private static final String IMAGE_PB_Y_WXZ = "pbxz_40_40.png";
    private static final String IMAGE_KB_W = "kbwxz.png";
    private static final String IMAGE_PB_W = "pbwxz_40_40.png";
    private static final String IMAGE_ZXPB_W = "zxpbwxz_40_40.png";
    private static final String IMAGE_KB_Y_XZ = "kb_40_40.png";
    private static final String IMAGE_PB_Y_XZ = "pb_40_40.png";
    private static final String IMAGE_ZXPB_Y_XZ = "zxpb_40_40.png";

    private static final String IMAGE_PATH = "/icons/pc/other/";
    private static final String JSKB_IMAGE_KEY = "jskb";
    private static final String SWKB_IMAGE_KEY = "swkb";
    private static final String JSPB_IMAGE_KEY = "jspb";
    private static final String SWPB_IMAGE_KEY = "swpb";
    private static final String JSZXPB_IMAGE_KEY = "jszxpb";
    private static final String SWZXPB_IMAGE_KEY = "swzxpb";
    private static final String IMAGE_ACTIVE_BGP = "white_bg.png";
    private static final String IMAGE_UNACTIVE_BGP = "blued_bg.png";
    /**
     * Background for the panel of the current operation. The next constant is the background for
     * every other permitted panel.
     */
    public static final String ACTIVEIMAEG_URL = IMAGE_PATH + IMAGE_ACTIVE_BGP;
    public static final String BILUIMAGE_URL = IMAGE_PATH + IMAGE_UNACTIVE_BGP;
    /**
     * The order of these codes sets the index into each parallel array below. A change in order or
     * length must be made in every array, or the panels get the wrong icons or the loop fails with
     * an index error.
     */
    public static final String[] SPEARATE_BUSINESS_STEP = new String[] {
            "11", "12", "13", "14", "13t", "14s"
    };

    /**
     * Filled once at class load. Callers of getAllMetaDataMap receive this same map instance.
     */
    public static final Map<String, Map<String, String>> SPEARATE_DATA_MAP = new HashMap<>();

    protected static final String[] SPEARATE_IMAGE_FLEX_KEYS = new String[] {
            "flex_bidopen_js", "flex_bidopen_sw", "flex_bidevaluation_js", "flex_bidevaluation_sw",
            "flex_onbidevaluation_tech", "flex_onbidevaluation_bus"
    };

    protected static final String[] SPEARATE_IMAGE_KEYS = new String[] {
            JSKB_IMAGE_KEY, SWKB_IMAGE_KEY, JSPB_IMAGE_KEY, SWPB_IMAGE_KEY, JSZXPB_IMAGE_KEY,SWZXPB_IMAGE_KEY
    };
    // 已有业务未选中
    protected static final String[] IMAGE_Y_WXZ_KEYS = new String[] {
            IMAGE_KB_Y_WXZ, IMAGE_KB_Y_WXZ, IMAGE_PB_Y_WXZ, IMAGE_PB_Y_WXZ, IMAGE_ZXPB_Y_XZ, IMAGE_ZXPB_Y_XZ
    };

    // 已有业务已选中
    protected static final String[] IMAGE_Y_XZ_KEYS = new String[] {
            IMAGE_KB_Y_XZ, IMAGE_KB_Y_XZ, IMAGE_PB_Y_XZ, IMAGE_PB_Y_XZ, IMAGE_ZXPB_Y_XZ, IMAGE_ZXPB_Y_XZ
    };
    // 无业务
    protected static final String[] IMAGE_W_KEYS = new String[] {
            IMAGE_KB_W, IMAGE_KB_W, IMAGE_PB_W, IMAGE_PB_W, IMAGE_ZXPB_W, IMAGE_ZXPB_W
    };

    static {
        // For i = 4, step "13t" gets panel "flex_onbidevaluation_tech", image key "jszxpb", and
        // icon paths under "/icons/pc/other/".
        for (int i = 0; i < BidSubCenterJsUtil.SPEARATE_BUSINESS_STEP.length; i++) {
            String s = BidSubCenterJsUtil.SPEARATE_BUSINESS_STEP[i];
            // Step codes are distinct, so each code gets a new map. putIfAbsent would keep the
            // first values if a code appeared twice.
            Map<String, String> subDataMap = SPEARATE_DATA_MAP.computeIfAbsent(s, key -> {
                return new HashMap<>(16);
            });
            subDataMap.putIfAbsent(PANELKEY, SPEARATE_IMAGE_FLEX_KEYS[i]);
            subDataMap.putIfAbsent(IMAGEKEY, SPEARATE_IMAGE_KEYS[i]);
            subDataMap.putIfAbsent(DATAIMAGE, IMAGE_PATH + IMAGE_Y_WXZ_KEYS[i]);
            subDataMap.putIfAbsent(NODATAIMAEG, IMAGE_PATH + IMAGE_W_KEYS[i]);
            subDataMap.putIfAbsent(CLICKDATAIMAEG, IMAGE_PATH + IMAGE_Y_XZ_KEYS[i]);
        }
    }

    /**
     * Returns null for a step code not listed in SPEARATE_BUSINESS_STEP.
     */
    public static Map<String, String> getMetaDataMap(String step){
        return SPEARATE_DATA_MAP.get(step);
    }


    public static Map<String, Map<String, String>> getAllMetaDataMap() {
        return SPEARATE_DATA_MAP;
    }
}
