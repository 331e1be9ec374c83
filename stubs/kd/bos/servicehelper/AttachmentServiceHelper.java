// Stand-in for the host platform's class: the files in a form's attachment panels. Each file is a record
// of "bos_attachment" in the store: formid, pkid (the bill's pk as text), panel, and its uid, name, url, size.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    /** The files of one bill's panel, each as its uid, name, url, size and attPkId (the record's pk). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> files = new ArrayList<>();
        QFilter[] filters = {new QFilter("formid", "=", formId), new QFilter("pkid", "=", String.valueOf(pkId)),
                new QFilter("panel", "=", attachKey)};
        for (DynamicObject file : Store.load("bos_attachment", filters)) {
            Map<String, Object> info = new LinkedHashMap<>();
            for (String key : new String[]{"uid", "name", "url", "size"}) {
                info.put(key, file.get(key));
            }
            // Only these four fields and attPkId are given, where the platform's maps carry more
            // fields for each file.
            info.put("attPkId", file.getPkValue());
            files.add(info);
        }
        return files;
    }

    /** The same; the stand-in keeps no temporary files, so the flag changes nothing. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean includeTemp) {
        return getAttachments(formId, pkId, attachKey);
    }

    /** The files of each bill's panel, keyed by the bill's pk as text. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey,
            boolean includeTemp) {
        Map<String, List<Map<String, Object>>> files = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            files.put(String.valueOf(pkId), getAttachments(formId, pkId, attachKey));
        }
        return files;
    }

    /** Removes the file of that uid from the bill's files. */
    public static void remove(String formId, Object pkId, Object uid) {
        for (DynamicObject file : Store.load("bos_attachment", new QFilter[]{new QFilter("formid", "=", formId),
                new QFilter("pkid", "=", String.valueOf(pkId)), new QFilter("uid", "=", uid)})) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bos_attachment", new QFilter[]{new QFilter("id", "=", file.getPkValue())});
        }
    }

    /** Keeps a bill's files uploaded before it was saved: panel key -> its files (uid, name, url, size). */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Object file : (List<Object>) panel.getValue()) {
                // The appId is ignored, and the url is stored as given. The platform first moves
                // each temporary file into lasting storage.
                DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                record.set("formid", formId);
                record.set("pkid", String.valueOf(pkId));
                record.set("panel", panel.getKey());
                for (String key : new String[]{"uid", "name", "url", "size"}) {
                    record.set(key, ((Map<String, Object>) file).get(key));
                }
                Store.save(new DynamicObject[]{record});
            }
        }
    }
}
