/*
 * Opens a bid evaluation's report in a web office editor, and clears the stored report fields when
 * the editor-produced file is removed from the attachments. editDoc checks three things in turn:
 * the evaluation is already saved, a report template is chosen, and that template has at least one
 * attachment row. It stops with a tip at the first check that fails, and only then opens the
 * editor form with the template id, evaluation id and app id. remove acts only on a deleted file
 * whose path carries the weboffice_ marker; it nulls three report fields on the current entity and
 * saves it at once.
 */
package kd.scm.bid.formplugin.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class BidEvaluationDocAttachmentListener extends AbstractAttachmentListener {

    // 评标报告自定义模板文件存储
    protected static final String WEBOFFICE = "weboffice_";

    /**
     * Key under which a removed upload entry, when it is a Map, holds the file path that remove
     * inspects.
     */
    protected static final String URL = "url";

    /**
     * Parameter key for the template's primary key in the custom params handed to the web office
     * editor form.
     */
    protected static final String TPLID = "tplId";

    /**
     * Parameter key for the app id prefix, which the editor side can use to build the same
     * app-prefixed entity names.
     */
    protected static final String APPID = "appId";

    public BidEvaluationDocAttachmentListener(AbstractFormPlugin plugin, IDataModel dataModel) {
        super(plugin, dataModel);
    }

    public void editDoc(String appid) {
        // 获取当前评标数据
        DynamicObject conObj = dataModel.getDataEntity();
        // Entity names are app-prefixed; for example, app id "abc" gives "abc_bidevaluation".
        String bidevaluationEntityName = appid + "_" + "bidevaluation";
        // 先走一次查询，验证评标是否存在，不存在提示先保存评标。
        Long id = conObj.getLong("id");
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject bidevaluationInfo =
                QueryServiceHelper.queryOne(bidevaluationEntityName, "id", filter.toArray());
        if (bidevaluationInfo == null) {
            this.view.showTipNotification(ResManager.loadKDString("请先保存评标。",
                    "BidEvaluationDocAttachmentListener_3", "scm-bid-formplugin", new Object[0]));
            return;
        }
        DynamicObject conTemplate = null;
        conTemplate = (DynamicObject) dataModel.getValue("bidevalrpttmpl");
        // 取评标报告模板id
        if (null == conTemplate) {
            this.view.showTipNotification(ResManager.loadKDString("请先选择评标报告模板模板。",
                    "BidEvaluationDocAttachmentListener_4", "scm-bid-formplugin", new Object[0]));
            return;
        } else {
            String ids = conTemplate.getString("id");
            // Template configuration files are found as bos_attachment rows whose FInterID equals
            // the template id. Zero rows means no file has been generated yet, so the editor would
            // have nothing to open.
            QFilter qFilter = new QFilter("FInterID", "=", ids);
            DynamicObjectCollection attachment =
                    QueryServiceHelper.query("bos_attachment", "id", qFilter.toArray());
            if (attachment.size() == 0) {
                this.plugin.getView()
                        .showTipNotification(ResManager.loadKDString("该模板还未生成配置文件,请先配置模板。",
                                "BidEvaluationDocAttachmentListener_5",
                                "scm-bid-formplugin", new Object[0]));
                return;
            }
        }
        WebOfficeBrowserParam webOfficeBrowserParam =
                new WebOfficeBrowserParam(appid + "_" + "bidevaluation_doc");
        Map<String, Object> customParams = new HashMap<>();
        // The template's primary key object is cast to Long here, while the attachment check above
        // read its id field as a string.
        Long tplId = (Long) conTemplate.getPkValue();
        customParams.put(TPLID, tplId);
        customParams.put("id", id);
        customParams.put(APPID, appid);
        webOfficeBrowserParam.setParams(customParams);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        view.openUrl(url);
    }

    @Override
    public void remove(UploadEvent evt) {
        super.remove(evt);
        // Only the first entry of the removed urls is examined; any further entries are ignored.
        Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            return;
        }
        Object urlData = urls[0];
        String filePath = "";
        if (urlData instanceof Map) {
            filePath = ((Map) urlData).get(URL).toString();
        }
        // The literal equals the WEBOFFICE prefix. Removing any other attachment leaves the
        // evaluation's report fields untouched.
        if (StringUtils.isNotEmpty(filePath) && filePath.contains("weboffice_")) {
            DynamicObject bidEvaluationInfo = dataModel.getDataEntity();
            ((Map) urlData).get("name").toString();
            // The file id, document urls and document names are cleared together and saved
            // immediately, so the stored evaluation no longer refers to the removed report file.
            bidEvaluationInfo.set("bidevalrptfileid", null);
            bidEvaluationInfo.set("bidevalrptfdocurls", null);
            bidEvaluationInfo.set("bidevalrptfdocnames", null);
            SaveServiceHelper.save(new DynamicObject[] {bidEvaluationInfo});
        }
    }

    public void beforeAttachmentRemove(BeforeAttachmentRemoveEvent event) {
        return;

    }

}
