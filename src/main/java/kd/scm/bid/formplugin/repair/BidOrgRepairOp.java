/*
 * Repairs bills that still point at a bid project's old organization: for the change_org
 * operation, each entity's org_entry rows map a project id to a new organization, and that
 * organization is written into the org field of the project and of every related bill type. Form
 * ids are built as appId plus a suffix. The appId is "bid", or "rebm" for entity types named
 * "rebm_…", and becomes "ten" or "resp" for the last three supplier-side bill types. Most bill
 * types go through sameQuery, which matches on a bidproject field. The others repeat the same
 * load, set and save loop on a differently named reference field. Each bill type is loaded and
 * saved in its own call.
 */
package kd.scm.bid.formplugin.repair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 招投标源单组织更改后，部分单据没有进行修改，补单时修改数据单据
 */
public class BidOrgRepairOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // The key is compared case-insensitively, and any other operation key leaves the entities
        // untouched.
        if ("change_org".equalsIgnoreCase(e.getOperationKey())) {

            // Each selected entity is handled on its own, so two entities that name the same
            // project both write to it, and the one processed later wins.
            Arrays.stream(e.getDataEntities()).forEach(dataEntity -> {
                this.changeOrg(dataEntity);
            });

        }
    }

    public void changeOrg(DynamicObject dataEntity) {
        String appId = "bid";

        // The entity type name decides the family of form ids: for example "rebm_orgrepair" gives
        // appId "rebm", and any other name keeps "bid".
        if (dataEntity.getDataEntityType().getName().startsWith("rebm_")) {
            appId = "rebm";
        }


        DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection("org_entry");

        // The key is the primary key of the row's bidpeoject, and the value is its new_org. If two
        // rows name the same project, the merge function keeps the first row: rows (P1→A), (P1→B),
        // (P2→C) give {P1→A, P2→C}.
        Map<Object, DynamicObject> bidMap = orgEntry.stream().collect(Collectors.toMap(item -> item.getDynamicObject("bidpeoject").getPkValue(), item -> item.getDynamicObject("new_org"), (k1, k2) -> k1));

        // The key set is passed alongside the map so that every handler filters on exactly the
        // projects the map can resolve.
        Set<Object> bidProjectIdSet = bidMap.keySet();

        this.cBidProject(appId, bidMap, bidProjectIdSet);
        this.cSupplierinvitation(appId, bidMap, bidProjectIdSet);
        this.cInvitation(appId, bidMap, bidProjectIdSet);
        this.cBiddocumentEdit(appId, bidMap, bidProjectIdSet);
        this.cClarificaiton(appId, bidMap, bidProjectIdSet);
        this.cBottomMake(appId, bidMap, bidProjectIdSet);
        this.cBidpublish(appId, bidMap, bidProjectIdSet);
        this.cAnswerquestion(appId, bidMap, bidProjectIdSet);
        this.cAnswerquestionReco(appId, bidMap, bidProjectIdSet);
        this.cOpen(appId, bidMap, bidProjectIdSet);
        this.cBidassinvitesum(appId, bidMap, bidProjectIdSet);
        this.cProficien(appId, bidMap, bidProjectIdSet);
        this.cOnlinebideval(appId, bidMap, bidProjectIdSet);
        this.cBidevaluation(appId, bidMap, bidProjectIdSet);
        this.cSupplierinvalid(appId, bidMap, bidProjectIdSet);
        this.cRebackbid(appId, bidMap, bidProjectIdSet);
        this.cBustalk(appId, bidMap, bidProjectIdSet);
        this.cNegotiateInvite(appId, bidMap, bidProjectIdSet);
        this.cOpenquerycla(appId, bidMap, bidProjectIdSet);
        this.cMultiquestclarify(appId, bidMap, bidProjectIdSet);
        this.cQueryLettersInh(appId, bidMap, bidProjectIdSet);
        this.cQuestionclarify(appId, bidMap, bidProjectIdSet);
        this.cDecision(appId, bidMap, bidProjectIdSet);
        // The remaining bill types live under a different prefix: "rebm" maps to "resp", and "bid"
        // maps to "ten". So cApply loads "resp_apply" or "ten_apply".
        if (appId.equalsIgnoreCase("rebm")) {
            appId = "resp";
        } else {
            appId = "ten";
        }
        this.cApply(appId, bidMap, bidProjectIdSet);
        this.cMytender(appId, bidMap, bidProjectIdSet);
        this.cOnlieBustalk(appId, bidMap, bidProjectIdSet);
    }


    /**
     * 复议
     */
    public void cRebackbid(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_rebackbid";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 供应商无效投标
     */
    public void cSupplierinvalid(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_supplierinvalid";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 标底编制
     */
    public void cBottomMake(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_bottom_make";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 澄清信息处理
     */
    public void cClarificaiton(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_clarificaiton";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 线上谈判处理
     */
    public void cOnlieBustalk(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_onlie_bustalk";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 项目字段单一处理
     */
    public void sameQuery(String formId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        // Shared loop for bill types whose project reference field is named bidproject. Only org
        // and bidproject are loaded, which is enough to match and rewrite the organization.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdSet);
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(formId, "org,bidproject", qFilter.toArray());
        // No bill of this type refers to the projects, so there is nothing to save.
        if (dataArr.length == 0) {
            return;
        }
        Arrays.stream(dataArr).forEach(data -> {
            DynamicObject bidProject = data.getDynamicObject("bidproject");
            // The map is keyed by project primary key. A bill whose project has no entry keeps its
            // current org.
            DynamicObject newOrg = bidMap.get(bidProject.getPkValue());
            if (newOrg == null) {
                return;
            }
            data.set("org", newOrg);
        });
        // The whole loaded array is saved in one call, including any bill that was skipped above.
        SaveServiceHelper.save(dataArr);
    }


    /**
     * 我的投标
     */
    public void cMytender(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_mytender";
        this.sameQuery(formId, bidMap, bidProjectIdSet);

    }

    /**
     * 询价报名
     */
    public void cApply(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_apply";

        // Here the project ids are turned into strings for the filter on the project field. The
        // map lookup below still uses the loaded project's primary key as returned.
        List<String> bidProjectIdSetList = bidProjectIdSet.stream().map(item -> item.toString()).collect(Collectors.toList());

        QFilter qFilter = new QFilter("project", "in", bidProjectIdSetList);
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(formId, "org,project", qFilter.toArray());
        if (dataArr.length == 0) {
            return;
        }
        Arrays.stream(dataArr).forEach(data -> {
            DynamicObject bidProject = data.getDynamicObject("project");
            DynamicObject newOrg = bidMap.get(bidProject.getPkValue());
            if (newOrg == null) {
                return;
            }
            data.set("org", newOrg);
        });
        SaveServiceHelper.save(dataArr);
    }


    /**
     * 评标决策
     * */
    public void cDecision(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_decision";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 质疑澄清
     * */
    public void cQuestionclarify(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_questionclarify";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 查询函
     * */
    public void cQueryLettersInh(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        // Query letters do not follow the appId-plus-suffix pattern: the form id is
        // "bid_query_letters" by default and "rebm_query_letters_inh" for rebm.
        String formId = "bid_query_letters";
        if (appId.equalsIgnoreCase("rebm")) {
            formId = "rebm_query_letters_inh";
        }
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 集中质疑
     */
    public void cMultiquestclarify(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_multiquestclarify";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 公开质疑
     */
    public void cOpenquerycla(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_openquerycla";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 谈判邀请
     */
    public void cNegotiateInvite(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_negotiate_invite";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 线下谈判打分
     */
    public void cBustalk(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_bustalk";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 评标评审
     */
    public void cBidevaluation(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_bidevaluation";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 参与线上评标
     */
    public void cOnlinebideval(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_onlinebideval";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 抽取专家
     */
    public void cProficien(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        // The expert extraction bill refers to the project through a field named bidprojectname,
        // so it cannot use sameQuery and repeats the loop with that field.
        String formId = appId + "_proficient_extract";

        QFilter qFilter = new QFilter("bidprojectname", "in", bidProjectIdSet);
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(formId, "org,bidprojectname", qFilter.toArray());
        if (dataArr.length == 0) {
            return;
        }
        Arrays.stream(dataArr).forEach(data -> {
            DynamicObject bidProject = data.getDynamicObject("bidprojectname");
            DynamicObject newOrg = bidMap.get(bidProject.getPkValue());
            if (newOrg == null) {
                return;
            }
            data.set("org", newOrg);
        });
        SaveServiceHelper.save(dataArr);
    }


    /**
     * 汇总抽取供应商
     */
    public void cBidassinvitesum(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_bidassinvitesum";
        // Two bill types are repaired here. The summary bill goes through sameQuery, and the
        // per-invite bill below refers to the project through its name field.
        this.sameQuery(formId, bidMap, bidProjectIdSet);

        formId = appId + "_bidassinvite";
        QFilter qFilter = new QFilter("name", "in", bidProjectIdSet);
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(formId, "org,name", qFilter.toArray());
        if (dataArr.length == 0) {
            // This early return only skips the second bill type; the summary bill has already been
            // saved by then.
            return;
        }
        Arrays.stream(dataArr).forEach(data -> {
            DynamicObject bidProject = data.getDynamicObject("name");
            DynamicObject newOrg = bidMap.get(bidProject.getPkValue());
            if (newOrg == null) {
                return;
            }
            data.set("org", newOrg);
        });
        SaveServiceHelper.save(dataArr);
    }

    /**
     * 开标
     */
    public void cOpen(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_bidopen";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 采购方回复答疑函
     */
    public void cAnswerquestionReco(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_answerquestion_reco";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 供应商回复答疑函
     */
    public void cAnswerquestion(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_answerquestion";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 招标公告
     */
    public void cBidpublish(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_bidpublish";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 编制招标文件
     */
    public void cBiddocumentEdit(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_biddocument_edit";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }

    /**
     * 线下供应商单据
     */
    public void cInvitation(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_invitation";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }


    /**
     * 修改招标项目的组织，委托组织与原组织相同时一并修改
     */
    public void cBidProject(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_project";
        // The projects themselves are selected by their own id, and bidMap is looked up with the
        // project's primary key.
        QFilter qFilter = new QFilter("id", "in", bidProjectIdSet);

        // Only org and entrustmentorgunit are loaded, because the rule below compares these two
        // before replacing them.
        DynamicObject[] bidProjectArr = BusinessDataServiceHelper.load(formId, "org,entrustmentorgunit", qFilter.toArray());
        if (bidProjectArr.length == 0) {
            return;
        }
        Arrays.stream(bidProjectArr).forEach(bidProject -> {
            DynamicObject newOrg = bidMap.get(bidProject.getPkValue());
            if (newOrg == null) {
                return;
            }
            DynamicObject entrustmentorgunit = bidProject.getDynamicObject("entrustmentorgunit");
            DynamicObject org = bidProject.getDynamicObject("org");

            // When either organization is missing, no comparison is possible, so only org is
            // replaced.
            if (entrustmentorgunit == null || org == null) {
                bidProject.set("org", newOrg);
                return;
            }

            // The entrustment organization moves with org only if it was the same unit. With
            // org=O1, entrust=O1 and new O2, both become O2; with entrust=O3, it stays O3 and only
            // org becomes O2.
            if (entrustmentorgunit.getPkValue().equals(org.getPkValue())) {
                bidProject.set("entrustmentorgunit", newOrg);
            }
            bidProject.set("org", newOrg);
        });
        SaveServiceHelper.save(bidProjectArr);
    }

    /**
     * 供应商单据修复到投标供应商单据
     */
    public void cSupplierinvitation(String appId, Map<Object, DynamicObject> bidMap, Set<Object> bidProjectIdSet) {
        String formId = appId + "_supplierinvitation";
        this.sameQuery(formId, bidMap, bidProjectIdSet);
    }
}
