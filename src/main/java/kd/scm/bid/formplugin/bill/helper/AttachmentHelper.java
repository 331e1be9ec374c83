/*
 * Reads and updates a form's attachments through AttachmentServiceHelper. listAttach reduces each
 * stored attachment to its name and url. updateAttachment handles an attachment panel upload event
 * by removing or saving the event's attachments against the current form and data entity.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class AttachmentHelper {

    /**
     * 查询附件列表
     *
     * @param attachformid
     *            标识
     * @param formDataKey
     *            标识
     * @param atachmentKey
     *            标识
     * @return
     */
    @SdkDeprecated
    public static List<Map<String, Object>> listAttach(Object attachformid, Object formDataKey,
        String atachmentKey) {

        List<Map<String, Object>> attachs = new ArrayList<Map<String, Object>>();

        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(String.valueOf(attachformid),
            formDataKey, atachmentKey);

        // Returns null rather than an empty list when there are no attachments, so callers must
        // check for null.
        if (attachments == null || attachments.size() == 0) {
            return null;
        }

        for (int i = 0; i < attachments.size(); i++) {

            Map<String, Object> attach = new HashMap<String, Object>();

            Map<String, Object> map = attachments.get(i);

            attach.put("name", map.get("name"));

            attach.put("url", map.get("url"));

            attachs.add(attach);
        }
        return attachs;
    }

    /**
     * 更新提示附件
     *
     * @param view
     *            标识
     * @param model
     *            标识
     * @param evt
     *            标识
     * @param delete
     *            标识
     */
    public static void updateAttachment(IFormView view, IDataModel model, UploadEvent evt, boolean delete) {
        // The event's URL objects are cast to maps. In delete mode each one is removed by its uid
        // right away; otherwise all of them are gathered and saved in one call.
        Object[] urls = evt.getUrls();

        AttachmentPanel entryGrid = (AttachmentPanel) evt.getSource();
        String key = entryGrid.getKey();
        if (urls == null || urls.length <= 0) {
            return;
        }

        // The form id, the primary key and the app id of the current model identify where
        // attachments are removed from or saved to.
        String formId = view.getFormShowParameter().getFormId();

        Object pkId = model.getDataEntity().getPkValue();

        String appId = model.getDataEntityType().getAppId();

        List<Map<String, Object>> list = new ArrayList<>();
        for (Object url : urls) {

            Map<String, Object> attachmentInfo = (Map<String, Object>) url;

            if (delete) {// 删除附件
                AttachmentServiceHelper.remove(formId, pkId, attachmentInfo.get("uid"));
            } else {
                list.add(attachmentInfo);
            }
        }

        // The saved map has a single entry keyed by the panel's key, so the temp attachments are
        // bound to that panel.
        Map<String, Object> attachmentInfo = new LinkedHashMap<String, Object>();
        attachmentInfo.put(key, list);
        if (!delete) {// 不是删除，则上传附件
            AttachmentServiceHelper.saveTempAttachments(formId, pkId, appId, attachmentInfo);
        }
    }
}
