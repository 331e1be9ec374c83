/*
 * Reads a bid project record and derives two things from it: whether its sections open separately,
 * and which business flags its members carry. getBidProjectData loads the fields the other methods
 * read, including doctype, bidopentype, the leader and member entries and entitytypeid, so project
 * objects passed to them need those fields. Both permission methods collect flags from the leader
 * and member entries through getRespBusinessValue, keep only values in businessFlagList, and add
 * 13t and 14s when an online-evaluation bid-open record exists.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidProjectProcessUtil {

    public static boolean isSeparateOpen(DynamicObject bidProjectData) {
        // 1.判断是否非空
        if (bidProjectData == null) {
            return false;
        }
        // 2.判断是否是分标
        String docType = bidProjectData.getString("doctype");
        // Any doc type other than MULTI, null included, means not separate.
        if (!"MULTI".equals(docType)) {
            return false;
        }
        // 3.判断是否是合并开标
        String openType = bidProjectData.getString("bidopentype");
        // Any open type other than UNIONOPEN, null included, counts as separate. For example MULTI
        // with a null open type returns true.
        if ("UNIONOPEN".equals(openType)) {
            return false;
        }

        return true;
    }

    /**
     * 获取招标项目单据数据对象
     */
    public static DynamicObject getBidProjectData(Object bidProjectId, String entityId) {
        // The id is parsed from its string form, so both a Long and a numeric String work, while a
        // non-numeric value throws NumberFormatException. entityId lets the caller choose which
        // project entity to load.
        DynamicObject result = BusinessDataServiceHelper.loadSingle(entityId, String.join(",", "isonlineeval", "doctype", "bidopentype", "bidopen", "bidevaluation", "memberleaderentity",
                        "respbusinessleader", "userleader", "memberentity", "user", "respbusiness", "currentstep", "techopenbidtime",
                        "busopenbidtime", "bidevaluationdate", "org", "entrustmentorgunit", "entitytypeid"),
                new QFilter[] {new QFilter("id", "=", Long.parseLong(bidProjectId.toString()))});
        return result;
    }

    /**
     * Unions the flags from every leader and member entry, whoever the current user is. The app
     * prefix is the part of entitytypeid before the first underscore, so "abc_x" queries
     * "abc_bidopen". That query needs a bid-open row for this project with status OPEN or INVALID
     * and isonlineeval true.
     */
    public static Set<String> allHasPermissionEntityBill(final DynamicObject bidProjectData) {
        // 返回结果
        Set<String> hasPermEntityBillSet = new HashSet<>(6);
        // 获取应用Id
        String appId = bidProjectData.getString("entitytypeid").split("_")[0];
        // 获取开标单据单据状态过滤条件
        QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()).or(new QFilter("billstatus", "=", BillStatusEnum.INVALID.getVal()));
        // 获取是否是在线评标
        Boolean onlineEvalFlag = QueryServiceHelper.exists(appId + "_bidopen",
                new QFilter[] {new QFilter("bidproject", "=", bidProjectData.getPkValue()),billStatusFilter, new QFilter("isonlineeval", "=", true)});
        // 获取负责人
        DynamicObjectCollection memberLeaderEntry = bidProjectData.getDynamicObjectCollection("memberleaderentity");
        // Leader rows without a user are skipped; leaders contribute their respbusinessleader
        // field and members their respbusiness field.
        memberLeaderEntry.stream().filter(entry -> entry.getDynamicObject("userleader") != null).forEach(entry -> getRespBusinessValue(entry,hasPermEntityBillSet, "respbusinessleader"));
        // 获取成员
        DynamicObjectCollection memberEntityEntry = bidProjectData.getDynamicObjectCollection("memberentity");
        memberEntityEntry.stream().filter(entry -> entry.getDynamicObject("user") != null).forEach(entry -> getRespBusinessValue(entry,hasPermEntityBillSet, "respbusiness"));
        // 将在线评标的技术单据和商务单据添加进去
        if (onlineEvalFlag) { // 在线评标
            // The set removes duplicates, and these two flags are added even when no entry lists
            // them.
            hasPermEntityBillSet.add("13t");
            hasPermEntityBillSet.add("14s");
        }
        return hasPermEntityBillSet;
    }

    /**
     * Same as the all-members variant, except that only entries whose user id equals the current
     * request user count. One user can gain flags from both a leader row and a member row.
     */
    public static Set<String> hasPermissionEntityBill(final DynamicObject bidProjectData) {
        // 当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        // 返回结果
        Set<String> hasPermEntityBillSet = new HashSet<>(6);
        // 获取应用Id
        String appId = bidProjectData.getString("entitytypeid").split("_")[0];
        // 获取开标单据单据状态过滤条件
        QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()).or(new QFilter("billstatus", "=", BillStatusEnum.INVALID.getVal()));
        // 获取是否是在线评标
        Boolean onlineEvalFlag = QueryServiceHelper.exists(appId + "_bidopen",
                new QFilter[] {new QFilter("bidproject", "=", bidProjectData.getPkValue()), billStatusFilter,new QFilter("isonlineeval", "=", true)});
        // 获取负责人
        DynamicObjectCollection memberLeaderEntry = bidProjectData.getDynamicObjectCollection("memberleaderentity");
        memberLeaderEntry.stream().filter(entry -> entry.getDynamicObject("userleader") != null)
                .filter(entry -> entry.getDynamicObject("userleader").getLong("id") == currUserId)
                .forEach(entry -> getRespBusinessValue(entry, hasPermEntityBillSet, "respbusinessleader"));
        // 获取成员
        DynamicObjectCollection memberEntityEntry = bidProjectData.getDynamicObjectCollection("memberentity");
        memberEntityEntry.stream().filter(entry -> entry.getDynamicObject("user") != null)
                .filter(entry -> entry.getDynamicObject("user").getLong("id") == currUserId)
                .forEach(entry -> getRespBusinessValue(entry, hasPermEntityBillSet, "respbusiness"));
        // 将在线评标的技术单据和商务单据添加进去
        if (onlineEvalFlag) { // 在线评标
            hasPermEntityBillSet.add("13t");
            hasPermEntityBillSet.add("14s");
        }
        return hasPermEntityBillSet;
    }

    /**
     * 获取分录负责业务中的业务标识并加入集合
     */
    public static void getRespBusinessValue(final DynamicObject entry, Set<String> hasPermEntityBillSet,
            final String businessFieldName) {
        String respBusiness = entry.getString(businessFieldName);
        // Tokens are not trimmed. "11,13t,99" adds 11 and 13t and drops 99, while "11, 12" keeps
        // only 11.
        String[] businessArr = respBusiness.split(",");
        for (String s : businessArr) {
            if (businessFlagList().contains(s)) {
                hasPermEntityBillSet.add(s);
            }
        }
    }

    /**
     * 招标项目业务标识集合
     */
    public static List<String> businessFlagList() {
        // These six flags are the only accepted values; a new list is built on each call.
        return Arrays.asList("11", "12", "13", "14", "13t", "14s");
    }
}
