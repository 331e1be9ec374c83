/*
 * Builds the HTML and form parameters used to preview bidding announcements and to fill bidding
 * templates. getAnnoShowParameter loads an announcement, raises and saves its read count, picks a
 * preview form by announcement type and app, and passes the announcement text with attachment
 * links appended through setRichTextEditorapStr and getRichContent. The static helpers produce
 * styled HTML fragments and wrap labels in braces, and replaceContent swaps those brace
 * placeholders in a template for project, decision, announcement and supplier values, with
 * getProjectEntryValue supplying per-section entry lists. getDefaultByModelType finds the enabled
 * default template of an organization for a template type.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.constant.bill.BidTemplateConstant;
import kd.scm.bid.common.enums.BidAnnouncementEnum;
import kd.scm.bid.common.enums.BidProjectEnum;
import kd.scm.bid.common.enums.DecisionEnum;
import kd.scm.bid.formplugin.bill.util.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 *模板库的相关信息维护
 *
 */
public class TemplateManageHelper {

    /**
     * Attachment service, created with each helper instance and used only by
     * setRichTextEditorapStr to fetch attachment lists.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

    /**
     * 获取公告预览页面的显示参数,同时累加阅读次数
     */
    public FormShowParameter getAnnoShowParameter(String appId ,String annotitle, Long annoId) {
        // 查询发布的公告信息
        DynamicObject anno = BusinessDataServiceHelper.loadSingle("bid_announcement", "annotitle,annotype,content,publishdate,bidproject,readtimes", new QFilter[]{new QFilter("id", "=", annoId)});
        // The stored count is read through toString and parsed, so a stored 4 is saved as 5 and 5
        // is also the value handed to the preview form.
        Object obj = anno.get("readtimes");
        int readtimes = Integer.parseInt(obj.toString());
        // The count is saved before any parameter is built, so each call raises it by one whether
        // or not the returned form is ever shown.
        anno.set("readtimes",readtimes+1);
        //保存数据
        SaveServiceHelper.save(new  DynamicObject[] {anno});

        // Any annotype other than "bidproject" is treated as a decision announcement.
        String annoType = anno.getString("annotype");
        String preFormViewformId = "";
        String fromId = "";
        if (StringUtil.equals("bidproject", annoType)) {
        	//项目公告
            preFormViewformId = "bid_project_anno_preview";
            // appId must not be null because equals is called on it; "bid" selects the bid forms
            // and every other value selects the rebm forms, and fromId is only used for the
            // attachment lookup.
            fromId = appId.equals("bid") ? "bid_project_announcement" : "rebm_project_announcement";
        } else {
        	//定标公告
            preFormViewformId = "bid_decisionanno_preview";
            fromId = appId.equals("bid") ? "bid_decisionannouncement" : "rebm_decisionannouncement";
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(preFormViewformId);
        showParameter.setStatus(OperationStatus.VIEW);
        // Passes the already incremented count, matching what was just saved.
        showParameter.setCustomParam("readtimes", readtimes+1);
        // "annotitle" carries the caller's title while "annocomment" carries the title stored on
        // the announcement.
        showParameter.setCustomParam("annotitle", annotitle);
        showParameter.setCustomParam("pk", anno.getPkValue());
        showParameter.setCustomParam("annocomment", anno.getString("annotitle"));
        showParameter.setCustomParam("appId", appId);

        String purTypeName = "";
        //获取采购类型
        DynamicObject project = BusinessDataServiceHelper.loadSingle(anno.getString("bidproject"), "bid_project");
        if(project != null){
            DynamicObject purTypeObj = project.getDynamicObject("purtype");
            if(purTypeObj != null){
                purTypeName = purTypeObj.getString("name");
            }
        }

        //拼装相关的参数
        showParameter.setCustomParam("purtype",purTypeName);
        // The preview's release time is the announcement's publish date.
        showParameter.setCustomParam("releasetime",anno.getDate("publishdate"));

        String string = anno.getString("content");
        // The "info" parameter is only set when the announcement has content, so the preview
        // receives no such key otherwise.
        if(string!=null){
            showParameter.setCustomParam("info",setRichTextEditorapStr(fromId, string,annoId));
        }
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        return showParameter;
    }

    /**
     * 处理富文本编辑框的内容,主要就是放置附件的操作
     * @param richStr 富文本内容
     * @return 处理之后展示的内容
     */
    private String setRichTextEditorapStr(String formId, String richStr, Object pkValue) {
        // Attachments are first looked up under the app-specific form id; when that gives null or
        // an empty list the lookup is repeated under bid_announcement.
        List<Map<String, Object>> attachs = this.annocumentService.getBillAttach(formId, pkValue);
        if(attachs == null || attachs.size() == 0){
            attachs = this.annocumentService.getBillAttach("bid_announcement",pkValue);
        }
        // A null title makes getRichContent use the localized default label.
        richStr = TemplateManageHelper.getRichContent(attachs,richStr,null);
        return richStr;
    }

    /**
     * 获取富文本的内容拼装
     * @param attchs 附件集合
     * @param richStr 原始的富文本内容
     * @param content 附件标题
     * @return 拼装后内容
     */
    @SdkDeprecated
    public static String getRichContent(List<Map<String, Object>> attchs, String richStr,String content) {
        // With no attachments the rich text is returned unchanged.
        if (attchs == null || attchs.size() == 0) {
            return richStr;
        }
        String attachStr = "";
        char ch = '"';
        // frontStr and afterStr surround each URL, giving an anchor with a double-quoted href
        // followed directly by download="file" and the closing bracket, after which the attachment
        // name is placed.
        String frontStr = " <a style='color:blue;' href = " +  ch;
        String afterStr= ch + "download=" + ch + "file" + ch + ">";

        if(content == null){
            // Default section label, the localized "附件".
            content = ResManager.loadKDString("附件","TemplateManageHelper_0","scm-bid-formplugin");
        }

        // Left margin in percent for the second and later links, derived from the label length
        // with integer division so they line up after the label: the two-character "附件" gives
        // 3*(2/2)=3, and a five-character label gives 3*(5/2)=6.
        int marginLeft = 3*(content.length()/2);
        String marginLeftStr = "";

        marginLeftStr = String.valueOf(marginLeft);
        Lang lang = RequestContext.get().getLang();
        // Outside zh_CN and zh_TW the length rule is dropped and a fixed 7.3 percent is used.
        if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
            marginLeftStr = "7.3";
        }

        // Read once per call from the global session and appended to every link as the
        // kd_cs_ticket query parameter.
        String kdCsTicket = (String) SessionManager.getAttributeFromSession(RequestContext.get().getGlobalSessionId(), "kdCsrfToken");

        for (int i = 0; i < attchs.size(); i++) {
            // URL and name are HTML-escaped before going into the anchor, so for example an
            // ampersand in a name becomes &amp;.
            String url = escapeHtml((String) attchs.get(i).get("url"));
            String name = escapeHtml((String) attchs.get(i).get("name"));
            String formId = (String) attchs.get(i).get("entityNum");
            String appId = "bid";
            // The app id is the text before the first underscore of entityNum, so
            // "rebm_decisionannouncement" gives "rebm"; an empty or missing entityNum keeps "bid".
            if(!StringUtils.isEmpty(formId)){
                appId = formId.split("_")[0];
            }

			// The first attachment is placed beside the bold label through getProjectTag, and each
			// later one goes in its own paragraph indented by marginLeftStr percent.
			if (i == 0) {
				attachStr += TemplateManageHelper.getProjectTag(content, (frontStr + url + "&appId=" + appId + "&fId=" + formId + "&kd_cs_ticket=" + kdCsTicket + afterStr + name) + "</a>");
			}
            if (i > 0) {
				attachStr += "<p style=\"line-height: 2em;" + "font-size: 14px;" + "margin-left:" 
						+ marginLeftStr + "%;" + "\">"+frontStr + url + "&appId=" + appId + "&fId=" + formId + "&kd_cs_ticket=" + kdCsTicket + afterStr + name + "</a></p>";
            }
        }
        // Attachment markup always follows the original rich text.
        return richStr + attachStr;
    }

    /**
     * 获取预览页附件显示的html格式
     * @param attchs 附件集合
     * @param richStr 原始的富文本内容
     * @param content 附件标题
     * @return 拼装后内容
     */
    public static String getRichContentPreview(List<Map<String, Object>> attchs, String richStr,String content) {
        if (attchs == null || attchs.size() == 0) {
            return richStr;
        }
        String attachStr = "";
        char ch = '"';
        // Same assembly as getRichContent except the links are black and the non-Chinese margin is
        // 15 percent.
        String frontStr = " <a style='color:black;' href = " + ch;
        String afterStr= ch + "download=" + ch + "file" + ch + ">";
        if(content == null){
            content = ResManager.loadKDString("附件","TemplateManageHelper_0","scm-bid-formplugin");
        }
        // Integer division as above: a two-character label gives 3 percent.
        int marginLeft = 3*(content.length()/2);
        String marginLeftStr = "";

        marginLeftStr = String.valueOf(marginLeft);
        Lang lang = RequestContext.get().getLang();
        if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
            // Wider fixed margin than getRichContent's 7.3 for non-Chinese languages.
            marginLeftStr = "15";
        }
        // Session value appended as kd_cs_ticket to every preview link, as in getRichContent.
        String kdCsTicket = (String) SessionManager.getAttributeFromSession(RequestContext.get().getGlobalSessionId(), "kdCsrfToken");
        for (int i = 0; i < attchs.size(); i++) {
            String url = escapeHtml((String) attchs.get(i).get("url"));
            String name = escapeHtml((String) attchs.get(i).get("name"));
            String formId = (String) attchs.get(i).get("entityNum");
            String appId = "bid";
            // App id taken from the entityNum prefix before the first underscore, defaulting to
            // "bid" when empty.
            if(!StringUtils.isEmpty(formId)){
                appId = formId.split("_")[0];
            }

			// First link sits beside the label, later ones in indented paragraphs.
			if (i == 0) {
				attachStr += TemplateManageHelper.getProjectTag(content, (frontStr + url + "&appId=" + appId + "&fId=" + formId + "&kd_cs_ticket=" + kdCsTicket + afterStr + name) + "</a>");
			}
			if (i > 0) {
				attachStr += "<p style=\"line-height: 2em;" + "font-size: 14px;" + "margin-left:" 
              + marginLeftStr + "%;" + "\">"+frontStr + url + "&appId=" + appId + "&fId=" + formId + "&kd_cs_ticket=" + kdCsTicket + afterStr + name + "</a></p>";
			}
        }
        return richStr + attachStr;
    }

    /**
     * 获取项目字体显示的内容
     * @param title 项目
     * @param content 项目对应的值
     * @return 拼装后的结果
     */
    @SdkDeprecated
    public static String getProjectTag(String title,String content){
        // The font family name is a localized resource, so the CSS font-family follows the request
        // language with Arial as fallback.
        String text = ResManager.loadKDString("微软雅黑","TemplateManageHelper_4","scm-bid-formplugin");
        // The title is bolded and followed by a full-width colon; both title and content are
        // inserted without escaping.
        String b = "<strong style=\"padding: 0px; margin: 0px; color: #505050; font-family: "+text+", Arial;"
                + "font-size: 14px; text-align: justify; white-space: normal;\">" + title+"：</strong>";
        String p = "<p style=\"line-height: 30px;" + "font-size: 14px;" + "font-weight: normal;" + "\">"+b+content+"</p>";
        return p;
    }

    /**
     * 获取抬头内容的格式
     * @param word1 正文标签名称
     * @param word2 正文标签对应内容
     * @return String
     */
    @SdkDeprecated
    public static String buildInsertHead(String word1,String word2){

        // The label becomes a brace placeholder, for example "name" turns into "{name}", the same
        // form replaceContent searches for.
        word1 = getSpecialValue(word1);

        String text = ResManager.loadKDString("微软雅黑","TemplateManageHelper_4","scm-bid-formplugin");
        // Produces two paragraphs: a bold "{label} : " line, then the value on a full-width line
        // indented by two groups of four non-breaking spaces, each group followed by a zero-width
        // space.
        String p = "<p style=\"line-height: 2em; color: rgb(80, 80, 80); font-family: "+text+", Arial; font-size: 14px;" + "white-space: normal;\"><span style=\"color:black;" + "display: inline-block;" +
                "font-weight:bold; " + "\">"+word1+" : "+"</span>"+"</p>"+
                "<p style=\"line-height: 2em;" +
                " color: rgb(80, 80, 80);" + " font-family: "+text+", Arial; font-size: 14px;" + "white-space: normal;" + " display: inline-block;width:100%;" +
                "\">"
                +
                "&nbsp;&nbsp;&nbsp;&nbsp;&#8203;"+"&nbsp;&nbsp;&nbsp;&nbsp;&#8203;"+word2+"</span>\n" +
                "</p>";
        return p;


    }

    /**
     * 获取致的国际化标识
     */
    private static String getZhi(){
        // Localized "致" that buildInsertInvitationHead puts before the addressee label.
        return ResManager.loadKDString("致","TemplateManageHelper_1","scm-bid-formplugin");
    }

    /**
     * 对文本进行HTML编码
     */
    private static String escapeHtml(String value) {
        // Null passes through as null rather than an empty string.
        if (value == null) {
            return null;
        }
        // Starts at the input length; the builder grows when an entity such as &quot; expands the
        // text.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only these five characters are replaced, so "a<b" becomes "a&lt;b" and everything
            // else is copied as is.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 获取邀请函抬头内容的格式
     * @param word1 正文标签名称
     * @param word2 正文标签对应内容
     * @return String
     */
    @SdkDeprecated
    public static String buildInsertInvitationHead(String word1,String word2){

        // Wrapped in braces so the addressee can later be filled by replaceContent.
        word1 = getSpecialValue(word1);

        String text = ResManager.loadKDString("微软雅黑","TemplateManageHelper_4","scm-bid-formplugin");
        // First paragraph reads "致 : {label}" with 致 at weight 800 and the label bold; the second
        // is indented like buildInsertHead.
        String p = "<p style=\"line-height: 2em; color: rgb(80, 80, 80); font-family: "+text+", Arial; font-size: 14px;" + "white-space: normal;" + "\">" +
                "<span style=\"font-weight:800"+"\">"+getZhi()+"</span>"+" : "+"<span style=\"color:black;" + "display: inline-block;" +
                "font-weight:bold; " + "\">" + word1+"</span>"+"</p>"+
                "<p style=\"line-height: 2em;" +
                " color: rgb(80, 80, 80);" + " font-family:  "+text+", Arial; font-size: 14px;" + "white-space: normal;" + " display: inline-block;width:100%;" +
                "\">"
                +
                "&nbsp;&nbsp;&nbsp;&nbsp;&#8203;"+"&nbsp;&nbsp;&nbsp;&nbsp;&#8203;"+word2+"</span>\n" +
                "</p>";

        return p;


    }

    /**
     * 获取模板中的特殊值
     * @param value 参数值
     * @return {value}
     */
    @SdkDeprecated
    public static String getSpecialValue(String value){
        // No escaping or null check: null gives "{null}".
        value = "{"+value+"}";
        return value;
    }

    /**
     * 获取招标公告详情的抬头显示
     * @return 招标公告详情
     */
    public String getAnnoInvititle(){
        // Localized heading text for tender announcement details.
        return ResManager.loadKDString("招标公告详情","TemplateManageHelper_2","scm-bid-formplugin");
    }

    /**
     * 获取中标公告详情的抬头显示
     * @return 中标公告详情
     */
    public String getAnnoWindtitle(){
        // Localized heading text for winning-bid announcement details.
        return ResManager.loadKDString("中标公告详情","TemplateManageHelper_3","scm-bid-formplugin");
    }

    /**
     * 根据模板类型获取组织下启用的默认模板
     * @param modelType 模板类型
     * @param orgId 对应的组织
     * @return 动态对象
     */
    public static DynamicObject getDefaultByModelType (String modelType,Long orgId){
        // The template type is matched by modeltype; when none exists the method returns null
        // without querying templates.
        DynamicObject templateType = BusinessDataServiceHelper.loadSingle("bid_templatetype", "id",
                new QFilter[]{new QFilter("modeltype", "=", modelType)});
        if(templateType != null){
            // All four conditions must hold: enabled, marked default, owned by orgId and of the
            // found type.
            QFilter[] filters =  new QFilter[] {
                    new QFilter("enable", "=", Boolean.TRUE),
                    new QFilter("default", "=", Boolean.TRUE),
                    new QFilter("org", "=", orgId),
                    new QFilter("type","=",templateType.getLong("id"))
            };
            DynamicObject annoTemplate = BusinessDataServiceHelper.loadSingle("bid_templatemanage",
                    "id,name,status,enable,level,isleaf,content", filters);

            // Null when no template matches these filters.
            return annoTemplate;
        }
        return null;
    }


    /**
     * 生成邀请函或者中标通知书内容
     * @param bidProject 招标项目
     * @param content 模板内容
     * @return 返回生成的字符串内容
     */
    public static String replaceContent(DynamicObject bidProject,DynamicObject bidDecision,
            DynamicObject bidAnnocument,
                                        DynamicObject supplier,String content,String sectionName) {

        // Amount scale defaults to 2 and otherwise takes the currency's amtprecision; amounts are
        // rounded half-up, so 1234.565 at scale 2 becomes 1234.57.
        DynamicObject currency = bidProject.getDynamicObject("currency");
        int scale = 2;
        if(currency != null){
            scale = currency.getInt("amtprecision");
        }
        //供应商名称
        String supplierName = supplier.getString("name");

        //项目名称
        String projectName = bidProject.getString("name");

        //采购品目
        String projectContent = getProjectEntryValue(bidProject,supplier,"purentrycontent",sectionName);
        // Purchase type, contact and bid mode names each become "" when their reference is empty.
        DynamicObject purType = (DynamicObject)bidProject.get("purtype");
        String purTypeName = purType == null?"":purType.getString("name");

        //报名截止时间
        Date enrolldeadline = bidProject.getDate("enrolldeadline");

        //资格预审要求
        String qualificationRequired = bidProject.getString("qualificationrequired") == null?"":bidProject.getString("qualificationrequired");

        //联系人名称
        DynamicObject contact = bidProject.getDynamicObject("contact");
        String contactName = contact == null ?"":contact.getString("name");

        //联系电话
        String contacttel = bidProject.getString("contacttel");

        //联系地址
        String address = bidProject.getString("proaddress");

        //电子邮件
        String email = bidProject.getString("proemail");

        //传真
        String fax = bidProject.getString("profax");

        //采购方式
        DynamicObject bidMode = (DynamicObject)bidProject.get("bidmode");
        String bidModeName = bidMode == null ? "" : bidMode.getString("name");

        //采购组织
        String orgName = bidProject.getString("org.name");

        // Locale string whose zh_CN or English value is chosen below by request language.
        ILocaleString purDescription = bidProject.getLocaleString("purdescription");


        //采购项目
        String purProjects = getProjectEntryValue(bidProject,supplier,"purentryproject",sectionName);

        //供应商邀请截止时间
        Date supplierinviendDate = bidProject.getDate("supplierinvienddate");

        //技术标文件递交截止时间
        Date technicaldocendDate = bidProject.getDate("technicaldocenddate");

        //商务标文件递交截止时间
        Date commercialdocendDate = bidProject.getDate("commercialdocenddate");

        //发标日期
        Date bidPublishDate = bidProject.getDate("bidpublishdate");

        //答疑时间
        Date answerQuestionTime = bidProject.getDate("answerquestiontime");

        //答疑完毕时间
        Date answerComplete = bidProject.getDate("answercomplete");

        //开标时间
        Date bidOpenDeadline = bidProject.getDate("bidopendeadline");

        //评标时间
        Date bidEvaluationDate = bidProject.getDate("bidevaluationdate");

        //定标时间
        Date bidDecisionDate = bidProject.getDate("biddecisiondate");

        // Read like the other project dates and used for the APPROACHDATE placeholder.
        Date approachDate = bidProject.getDate("approachdate");

        //控制金额
        BigDecimal controlAmount = (BigDecimal) bidDecision.get("controlamount");
        // Decision evaluation method name, "" when not set.
        DynamicObject evaluateDecideWay = (DynamicObject) bidDecision.get("evaluatedecideway");
        String evaluateDecideWayName = evaluateDecideWay == null ? "" : evaluateDecideWay.getString("name");

        //金额
        BigDecimal amount = (BigDecimal) bidDecision.get("amount");

        // bidAnnocument may be null, giving an empty title; otherwise the announcement title is
        // cast to OrmLocaleValue and converted with toString.
        String annoTitle = bidAnnocument != null ? ((OrmLocaleValue)bidAnnocument.get("annotitle")).toString():"";

        //费率招标时不显示金额
        boolean isratebidding = (boolean) bidProject.get("isratebidding");
        // isratebidding is unboxed from the project and decides below whether the amount
        // placeholder is blanked.
        Lang lang = RequestContext.get().getLang();
        String localeValue = "";
        // Chinese locales read the zh_CN value, and zh_TW uses it as well. Other locales read
        // English. Either falls back to "" when it is missing, because a null would break the
        // replace below.
        if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)){
           localeValue = purDescription.getLocaleValue_zh_CN() == null?"":purDescription.getLocaleValue_zh_CN();
        }else{
           localeValue = purDescription.getLocaleValue_en() == null?"":purDescription.getLocaleValue_en();
        }

        // Each String.replace swaps every occurrence of one "{key}" placeholder; because the calls
        // run in sequence, a value inserted earlier that itself contains a later placeholder would
        // also be replaced. Enrollment deadline, answer-question time and bid opening use
        // date2String, while the other dates use date2StringSimpleOrDetail with true. EXCTAXAMOUNT
        // becomes "" for rate bidding, and BIDPROJECT_NAME receives the project name again.
        content = content.replace(getSpecialValue(new BidTemplateConstant().getSupplierName()), supplierName)
                .replace(getSpecialValue(BidProjectEnum.NAME.getValue()), projectName)
                .replace(getSpecialValue(BidProjectEnum.CONTENT.getValue()), projectContent)
                .replace(getSpecialValue(BidProjectEnum.PURTYPE_NAME.getValue()), purTypeName)
                .replace(getSpecialValue(BidProjectEnum.ENDTIME.getValue()), DateUtils.date2String(enrolldeadline))
                .replace(getSpecialValue(BidProjectEnum.QUALIFICATIONREQUIRED.getValue()), qualificationRequired)
                .replace(getSpecialValue(BidProjectEnum.CONTACT.getValue()), contactName)
                .replace(getSpecialValue(BidProjectEnum.CONTACTTEL.getValue()), contacttel == null ? "" : contacttel)
                .replace(getSpecialValue(BidProjectEnum.ADDRESS.getValue()), address == null ? "" : address)
                .replace(getSpecialValue(BidProjectEnum.EMAIL.getValue()), email == null ? "" : email)
                .replace(getSpecialValue(BidProjectEnum.FAX.getValue()), fax == null ? "" : fax)
                .replace(getSpecialValue(BidProjectEnum.BIDMODE.getValue()), bidModeName)
                .replace(getSpecialValue(BidProjectEnum.ORG.getValue()), orgName)
                .replace(getSpecialValue(BidProjectEnum.PURDESCRIPTION.getValue()) ,localeValue)
                .replace(getSpecialValue(BidProjectEnum.PURENTRYPROJECT.getValue()), purProjects)
                .replace(getSpecialValue(BidProjectEnum.SUPPLIERINVIENDDATE.getValue()), DateUtils.date2StringSimpleOrDetail(supplierinviendDate, true))
                .replace(getSpecialValue(BidProjectEnum.TECHNICALDOCENDDTAE.getValue()), DateUtils.date2StringSimpleOrDetail(technicaldocendDate, true))
                .replace(getSpecialValue(BidProjectEnum.COMMERCIALDOCENDDATE.getValue()), DateUtils.date2StringSimpleOrDetail(commercialdocendDate, true))
                .replace(getSpecialValue(BidProjectEnum.BIDPUBLISHDATE.getValue()), DateUtils.date2StringSimpleOrDetail(bidPublishDate, true))
                .replace(getSpecialValue(BidProjectEnum.ANSWERQUESTIONTIME.getValue()), DateUtils.date2String(answerQuestionTime))
                .replace(getSpecialValue(BidProjectEnum.ANSWERCOMPLETE.getValue()), DateUtils.date2StringSimpleOrDetail(answerComplete, true))
                .replace(getSpecialValue(BidProjectEnum.BIDOPENDEADLINE.getValue()), DateUtils.date2String(bidOpenDeadline))
                .replace(getSpecialValue(BidProjectEnum.BIDEVALUATIONDATE.getValue()), DateUtils.date2StringSimpleOrDetail(bidEvaluationDate, true))
                .replace(getSpecialValue(BidProjectEnum.BIDDECISIONDATE.getValue()), DateUtils.date2StringSimpleOrDetail(bidDecisionDate, true))
                .replace(getSpecialValue(BidProjectEnum.APPROACHDATE.getValue()), DateUtils.date2StringSimpleOrDetail(approachDate, true))
                .replace(getSpecialValue(DecisionEnum.CONTROLAMOUNT.getValue()), controlAmount.setScale(scale, BigDecimal.ROUND_HALF_UP).toString())
                .replace(getSpecialValue(DecisionEnum.EVALUATEDECIDEWAY.getValue()), evaluateDecideWayName)
                .replace(getSpecialValue(DecisionEnum.EXCTAXAMOUNT.getValue()), isratebidding ? "" : amount.setScale(scale, BigDecimal.ROUND_HALF_UP).toString())
                .replace(getSpecialValue(DecisionEnum.BIDPROJECT_NAME.getValue()), projectName)
                .replace(getSpecialValue(BidAnnouncementEnum.ANNOUNCOMENTTITLE.getValue()), annoTitle);

        // Placeholders not listed in the chain stay in the text unchanged.
        return content;
    }

    /**
     * 获取标包下分录的相关内容
     *
     * @param bidProject 项目信息
     * @param supplier 供应商信息
     * @param type 分录字段类型
     * @param sectionName 标包名称
     * @return 拼装之后的结果
     */
    public  static String getProjectEntryValue(DynamicObject bidProject,DynamicObject supplier,String type,String sectionName) {
        // Collects the chosen entry field for the section named sectionName, which must not be
        // null because equals is called on it.
        StringBuilder entryValue = new StringBuilder();
        //获取项目对应的所有标包
        DynamicObjectCollection bidSectionColl = bidProject.getDynamicObjectCollection("bidsection");
        //是否分包
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        // Sections are visited in collection order and only those whose name equals sectionName
        // contribute.
        for(int i=0;i<bidSectionColl.size();i++){
            DynamicObject bidSection = bidSectionColl.get(i);
            //标包名称
            String sectionNameTemp = bidSection.getString("sectionname");
            if(sectionName.equals(sectionNameTemp)){
                StringBuilder tempValue = new StringBuilder();
                DynamicObjectCollection projectEntryColl = bidSection.getDynamicObjectCollection("projectentry");
                // Each entry yields one value: for "purentryproject" the referenced object's name,
                // for "purentrycontent" the text field itself, and "" for any other type.
                for(int j=0;j<projectEntryColl.size();j++){
                    DynamicObject projectEntry = projectEntryColl.get(j);
                    String value = "";
                    if("purentryproject".equals(type)){
                        DynamicObject entryProject =  (DynamicObject)projectEntry.get(type);
                        if(entryProject!=null){
                            value = entryProject.getString("name")!=null?entryProject.getString("name"):"";
                        }
                    }else if("purentrycontent".equals(type)){
                        value = projectEntry.getString(type)!=null?projectEntry.getString(type):"";
                    }
                    // A comma is added only once the joined text is non-empty, so values "", "A"
                    // give "A" while "A", "", "B" give "A,,B".
                    if(StringUtils.isNotEmpty(tempValue.toString())){
                        tempValue.append(',');
                        tempValue.append(value);
                    }else{
                        tempValue.append(value);
                    }
                }
                // Without multi-section mode the first matching section's joined values are
                // returned at once, even when empty.
                if(!enablemultisection){
                    return tempValue.toString();
                }else{
                    // In multi-section mode a section with nothing joined is skipped; otherwise
                    // "name:values" is appended, with a newline before every entry after the
                    // first, for example "S1:A,B".
                    if(!"".equals(tempValue.toString())){
                        if(StringUtils.isNotEmpty(entryValue.toString())){
                            entryValue.append('\n');
                            entryValue.append(sectionNameTemp);
                            entryValue.append(':');
                            String tmp = tempValue.toString();
                            entryValue.append(tmp);
                        }else{
                            entryValue.append(sectionNameTemp);
                            entryValue.append(':');
                            String tmp = tempValue.toString();
                            entryValue.append(tmp);
                        }
                    }
                }
            }
        }
        // Empty when no section matches, or when every matching section joined to nothing in
        // multi-section mode.
        return entryValue.toString();
    }
}
