/*
 * Maps bid-center operation codes to a permission item code and a localized no-permission tip, to
 * the flex panel a process operation opens, and to the form id of the bill it loads. The three
 * maps are filled once in the static block when the class loads. getFormIdByOPKey builds the form
 * id through FormTypeConstants, so the app prefix comes from the caller's package.
 */
package kd.scm.bid.common.constant.entity.bidcenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 招标中心常量：操作码对应的权限项、无权限提示和流程面板
 */
public class BidCenterConstant {

    /** 操作码 - 权限项编码 */
    public static final Map<String, Object> OPKEY_PERMISIONCODE_MAP = new HashMap<>();

    /** 操作码 - 无权限提示 */
    public static final Map<String, Object> OPKEY_PERMISIONTIP_MAP = new HashMap<>();

    /** 打开招标中心单据的流程操作码 - 流程面板 */
    public static final Map<String, String> OPKEY_FLEX_MAP = new HashMap<>();

    /**
     * Resolved once when the class is initialized, so the text stays as first loaded.
     */
    public static final String ADD_ANSWER_TIP = ResManager.loadKDString("当前用户没有新增答疑修改记录的权限。",
            "BidCenterConstant_0", "scm-bid-formplugin");

    static {
        // Only bidproject and bidnew have permission entries; looking up any other code in these
        // maps gives null.
        OPKEY_PERMISIONCODE_MAP.put("bidproject", "QXX0001");
        OPKEY_PERMISIONCODE_MAP.put("bidnew", "QXX0002");
        OPKEY_PERMISIONTIP_MAP.put("bidproject",
                ResManager.loadKDString("当前用户没有招标立项的查看权限。", "BidCenterConstant_1", "scm-bid-formplugin"));
        OPKEY_PERMISIONTIP_MAP.put("bidnew",
                ResManager.loadKDString("当前用户没有招标立项的新增权限。", "BidCenterConstant_2", "scm-bid-formplugin"));
        OPKEY_FLEX_MAP.put("bidproject", "flex_bidproject");
        OPKEY_FLEX_MAP.put("supplierinvitation", "flex_supplierinvitation");
        OPKEY_FLEX_MAP.put("biddocument", "flex_biddocument");
        OPKEY_FLEX_MAP.put("bidpublish", "flex_bidpublish");
        // The key bidanswerquestion maps to flex_answerquestion, so a panel name cannot be built
        // by prefixing the code.
        OPKEY_FLEX_MAP.put("bidanswerquestion", "flex_answerquestion");
        OPKEY_FLEX_MAP.put("bidbottommake", "flex_bidbottommake");
        OPKEY_FLEX_MAP.put("bidclarificaiton", "flex_bidclarificaiton");
        OPKEY_FLEX_MAP.put("bidopen", "flex_bidopen");
        OPKEY_FLEX_MAP.put("bidevaluation", "flex_bidevaluation");
        OPKEY_FLEX_MAP.put("bidbustalk", "flex_bidbustalk");
        OPKEY_FLEX_MAP.put("biddecision", "flex_biddecision");
    }

    /** 流程操作码（含分开开评标的操作码）对应的单据 */
    public static String getFormIdByOPKey(String opKey, Class<?> caller) {
        // Switching on a null opKey throws NullPointerException, and an unmatched code returns
        // null. Example: for a caller in kd.scm.bid.*, "techbidopen" yields "bid_bidopen".
        switch (opKey) {
            case "bidopen":
            case "techbidopen":
            case "busibidopen":
                return FormTypeConstants.getFormConstant("bidopen", caller);
            case "bidevaluation":
            case "techbidevaluation":
            case "busibidevaluation":
                return FormTypeConstants.getFormConstant("bidevaluation", caller);
            // Both online-evaluation codes share the onlinebideval form, and neither has an entry
            // in OPKEY_FLEX_MAP.
            case "techonlineevaluation":
            case "busonlineevaluation":
                return FormTypeConstants.getFormConstant("onlinebideval", caller);
            case "bidproject":
                return FormTypeConstants.getFormConstant("project", caller);
            case "supplierinvitation":
                return FormTypeConstants.getFormConstant("supplierinvitation", caller);
            case "biddocument":
                // Here and below, some form keys differ from their codes: biddocument_edit,
                // answerquestion_reco and bottom_make.
                return FormTypeConstants.getFormConstant("biddocument_edit", caller);
            case "bidpublish":
                return FormTypeConstants.getFormConstant("bidpublish", caller);
            case "bidanswerquestion":
                return FormTypeConstants.getFormConstant("answerquestion_reco", caller);
            case "bidbottommake":
                return FormTypeConstants.getFormConstant("bottom_make", caller);
            case "bidclarificaiton":
                return FormTypeConstants.getFormConstant("clarificaiton", caller);
            case "bidbustalk":
                return FormTypeConstants.getFormConstant("bustalk", caller);
            case "biddecision":
                return FormTypeConstants.getFormConstant("decision", caller);
            default:
                return null;
        }
    }
}
