/*
 * Decides whether the current user may view or edit bidding data by combining platform
 * permission-item checks with bid-center membership lookups. checkProjectPermission runs its gates
 * in order: the project exists, bid-center permission on the project's org, admin status, business
 * membership, then the bidproject operation permission. It returns either the string true or a
 * localized refusal message. checkPermission resolves a permission item by number and asks the
 * permission service about one org; for the rebm app it first maps bid_ page keys through
 * replaceBeforeTip. stepTipInfo and stepName turn a page key into its localized refusal text and
 * display name.
 */
package kd.scm.bid.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

/**
 * 判断当前用户是否能有权限查看或编辑业务数据
 *
 */
public class BidCenterCommonUtil {

    /**
     * Each instance creates its own service, used to look up the user's business membership on a
     * record.
     */
    private IBidCenterService bidCenterService = new BidCenterServiceImpl();

    /**
     * 判断招标立项是否可以编辑或查看
     */
    public String checkProjectPermission(Object pkId, String appId, Long currentUserId) {
        // The project form id is the app id plus _project, so appId rebm loads from rebm_project.
        String openFormId = appId + "_project";
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(pkId, openFormId);
        // A missing record stops here with the deleted-data message, before any permission check
        // runs.
        if (bidProject == null) {
            return ResManager.loadKDString("该数据在已被删除，请联系管理员查看数据。", "BidCenterCommonUtil_13", "scm-bid-formplugin", new Object[0]);
        }
        DynamicObject orgData = bidProject.getDynamicObject("org");
        // Bid-center access is checked against the project's own org, with page key bid_bidcenter.
        long org = (Long) orgData.getPkValue();
        boolean hasBidCenterPermission = checkPermission("QXX0001", org, appId,
                "bid_bidcenter");
        // 判断当前用户有无招标中心权限
        if (!hasBidCenterPermission) {
            // The refusal names the bid center through stepName.
            String tip = stepTipInfo("bid_bidcenter");
            return tip;
        }
        // 判断当前用户是否招标管理员
        boolean isAdmin = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            // 判断是否有招标立项业务相关经办权限
            DynamicObject permissionMember = bidCenterService.getPermissionMember(currentUserId, pkId, "01");
            if (permissionMember == null) {
                return ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。", "BidCenterCommonUtil_1", "scm-bid-formplugin", new Object[0]);
            }
            // 判断当前用户是否有招标立项的查看权限
            String permisionCode = (String) BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get("bidproject");
            boolean hasPermission = checkOpPermission(permisionCode, bidProject, openFormId, appId);
            if (!hasPermission) {
                String tip = (String) BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get("bidproject");
                return tip;
            }
        }
        // All gates passed; callers compare the result against the literal string true, and any
        // other value is a message to show.
        return "true";
    }

    /**
     * 功能点的操作权限校验通用方法
     */
    public boolean checkOpPermission(String permisionCode, DynamicObject entity, String formId, String appId) {
        // Permission is granted if either the ordering org or, when present, the entrusted org
        // holds it. The org field must be set, since its primary key is read directly.
        long orgId = (Long) entity.getDynamicObject("org").getPkValue();
        // 取下单组织
        boolean orgHasPermission = PermissionHepler.checkPermission(permisionCode, orgId, appId, formId);
        // 取委托组织
        DynamicObject entrustmentorgunit = entity.getDynamicObject("entrustmentorgunit");
        // With no entrusted org, the result rests on the ordering org alone.
        if (entrustmentorgunit == null) {
            return orgHasPermission;
        }
        Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
        boolean entrustmentorgHasPermission = PermissionHepler.checkPermission(permisionCode, entrustmentorgunitId, appId,
                formId);
        return (orgHasPermission || entrustmentorgHasPermission) ? true : false;
    }

    /**
     * 按照传入的功能码验证当前用户在指定组织下的当前单据是否具有该功能码权限
     */
    public boolean checkPermission(String number, Long orgId, String appId,String entityNum){
        // The permission item is looked up by its number on every call.
        QFilter[]filter =new QFilter[]{new QFilter("number","=",number)};
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem","id,number",filter);
        int hasPermission=0;
        // If no item matches, hasPermission stays 0 and the method returns false.
        if (permissionObj!=null){
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
			// For the rebm app, the bid_ page key is swapped for its rebm_ counterpart, so
			// bid_bidcenter becomes rebm_bidcenter. appId must be non-null here.
			if (appId.equals("rebm")) {
				entityNum = replaceBeforeTip(entityNum);
			}
            hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNum, permItemId);
        }
        // The service reports 1 for granted; any other result counts as denied.
        boolean flag =  hasPermission==1?true:false;
        return flag;
    }

    /**
     * 将bid_xxx页面模型替换为对应的rebm_xxx页面模型。
     */
	public String replaceBeforeTip(String step) {
		// Covers ten bid_ keys; any other input, including a key that already starts with rebm_,
		// returns null.
		String name = null;
		if ("bid_project".equals(step)) {
			name = "rebm_project";
		} else if ("bid_supplierinvitation".equals(step)) {
			name = "rebm_supplierinvitation";
		} else if ("bid_biddocument_edit".equals(step)) {
			name = "rebm_biddocument_edit";
		} else if ("bid_bidpublish".equals(step)) {
			name = "rebm_bidpublish";
		} else if ("bid_answerquestion_reco".equals(step)) {
			name = "rebm_answerquestion_reco";
		} else if ("bid_bidopen".equals(step)) {
			name = "rebm_bidopen";
		} else if ("bid_bidevaluation".equals(step)) {
			name = "rebm_bidevaluation";
		} else if ("bid_bustalk".equals(step)) {
			name = "rebm_bustalk";
		} else if ("bid_decision".equals(step)) {
			name = "rebm_decision";
		} else if ("bid_bidcenter".equals(step)) {
			name = "rebm_bidcenter";
		}
		return name;
	}

    public String stepTipInfo(String step) {
        String tip = null;
        // Each known step gets the same localized message with its step name inserted; unknown
        // steps return null.
        if ("bid_project".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_supplierinvitation".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_biddocument_edit".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_bidpublish".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_answerquestion_reco".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_bidopen".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_bidevaluation".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_bustalk".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_decision".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        } else if ("bid_bidcenter".equals(step)) {
            tip = String.format(ResManager.loadKDString("当前用户没有%s的查看权限，不允许查看。", "BidCenterCommonUtil_2", "scm-bid-formplugin", new Object[0]), stepName(step));
        }
        return tip;
    }

    public String stepName(String step) {
        String name = null;
        // Gives display names for the same ten page keys as replaceBeforeTip; unknown keys return
        // null.
        if ("bid_project".equals(step)) {
            name = ResManager.loadKDString("招标立项", "BidCenterCommonUtil_3", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_supplierinvitation".equals(step)) {
            name = ResManager.loadKDString("供方入围", "BidCenterCommonUtil_4", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_biddocument_edit".equals(step)) {
            name = ResManager.loadKDString("标书编制", "BidCenterCommonUtil_5", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bidpublish".equals(step)) {
            name = ResManager.loadKDString("发标", "BidCenterCommonUtil_6", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_answerquestion_reco".equals(step)) {
            name = ResManager.loadKDString("答疑", "BidCenterCommonUtil_7", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bidopen".equals(step)) {
            name = ResManager.loadKDString("开标", "BidCenterCommonUtil_8", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bidevaluation".equals(step)) {
            name = ResManager.loadKDString("评标", "BidCenterCommonUtil_9", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bustalk".equals(step)) {
            name = ResManager.loadKDString("商务谈判", "BidCenterCommonUtil_10", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_decision".equals(step)) {
            name = ResManager.loadKDString("定标", "BidCenterCommonUtil_11", "scm-bid-formplugin", new Object[0]);
        } else if ("bid_bidcenter".equals(step)) {
            name = ResManager.loadKDString("招标中心", "BidCenterCommonUtil_12", "scm-bid-formplugin", new Object[0]);
        }
        return name;
    }
}
