package kd.scm.bid.business.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;

/**
 * 投标文件下载: the tender files of supplier rows (attachments "bd_attachment": name, url), zipped for download.
 */
public class BidFileHelper {

    /** Appends the attachment ids of the row's technical and/or commercial files, as the document type says. */
    public static void getFileUrl(DynamicObject supplierEntry, String docType, List<Long> attachmentIds, String formId,
            Object bidProjectId) {
        // MULTI, null or any other value fails both checks, so both file sets are added. Technical
        // ids always come before commercial ones.
        if (!BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            addIds(supplierEntry, "techfile_new", attachmentIds);
        }
        if (!BidOpenTypeEnum.TECHNICAL.getValue().equals(docType)) {
            addIds(supplierEntry, "commfile_new", attachmentIds);
        }
    }

    private static void addIds(DynamicObject supplierEntry, String field, List<Long> attachmentIds) {
        for (DynamicObject file : supplierEntry.getDynamicObjectCollection(field)) {
            Object attachment = file.get("fbasedataid");
            // The field holds either the loaded attachment or its bare id, and both are reduced to
            // the id. Rows with no attachment are skipped. An id that is not numeric throws
            // NumberFormatException.
            Object id = attachment instanceof DynamicObject ? ((DynamicObject) attachment).getPkValue() : attachment;
            if (id != null) {
                // Duplicates are kept in the list. The "in" query later returns each attachment
                // only once.
                attachmentIds.add(Long.valueOf(id.toString()));
            }
        }
    }

    /** "<project number>_<section>_<supplier>". */
    public static String getFileZipName(Object bidProjectId, String sectionName, String supplierName, String formBillno,
            Object formId, String appId) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, appId + "_project", "billno");
        // A missing project gives a name that starts with "_", e.g. "_Section 1_Supplier A".
        String billno = project == null ? "" : project.getString("billno");
        return billno + "_" + sectionName + "_" + supplierName;
    }

    /** Zips the attachments into a file of that name and returns its url. */
    public static String downloadByAttachmentIds(String zipName, List<Long> attachmentIds) {
        // The loaded order follows the query, not the order of attachmentIds.
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bd_attachment", "id,name,url",
                new QFilter[]{new QFilter("id", "in", attachmentIds)});
        Map<String, String> files = new LinkedHashMap<>();
        for (DynamicObject attachment : attachments) {
            // The id prefix keeps attachments that share a name apart, e.g. "1001_spec.pdf" and
            // "1002_spec.pdf". ZipOutputStream rejects duplicate entry names with a ZipException.
            files.put(attachment.getPkValue() + "_" + attachment.getString("name"), attachment.getString("url"));
        }
        return zip(zipName, files);
    }

    /** Zips the files at the file service's paths into a file of that name and returns its url. */
    public static String downloadByAttachmentUrls(String zipName, String[] urls) {
        Map<String, String> files = new LinkedHashMap<>();
        for (int i = 0; i < urls.length; i++) {
            // Only the last path segment is kept, so the index prefix is what separates equal
            // names: "a/spec.pdf" and "b/spec.pdf" become "0_spec.pdf" and "1_spec.pdf".
            files.put(i + "_" + new File(urls[i]).getName(), urls[i]);
        }
        return zip(zipName, files);
    }

    /** Zips entry name → file path (an entry stays empty where no file is there) and returns the zip's url. */
    private static String zip(String zipName, Map<String, String> files) {
        try {
            // Each call gets a fresh temp directory, so zips with the same name never overwrite
            // each other.
            File zip = new File(Files.createTempDirectory("bid").toFile(), zipName + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (Map.Entry<String, String> file : files.entrySet()) {
                    out.putNextEntry(new ZipEntry(file.getKey()));
                    // A null url or a missing file still gets an entry, just an empty one, so the
                    // archive lists every attachment instead of failing.
                    if (file.getValue() != null && new File(file.getValue()).isFile()) {
                        // The whole file is read into memory before it is written.
                        out.write(Files.readAllBytes(new File(file.getValue()).toPath()));
                    }
                    out.closeEntry();
                }
            }
            // The url is a file: URI of the local temp file.
            return zip.toURI().toString();
        } catch (IOException e) {
            // IO failures are rethrown unchecked, with the cause kept.
            throw new IllegalStateException(e);
        }
    }

    /** Zips the tender files of every supplier row of the bill and returns the url. */
    public static String downAllFile(String fileName, Object billPk, String formId, String appId, String docType) {
        // A missing bill leaves the list empty, and a zip is still produced.
        List<Long> attachmentIds = new ArrayList<>();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, formId);
        if (bill != null) {
            for (DynamicObject section : bill.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                    getFileUrl(supplierEntry, docType, attachmentIds, formId, bill.get("bidproject"));
                }
            }
        }
        return downloadByAttachmentIds(fileName, attachmentIds);
    }

    /** A saved copy of an attachment (name, url, size); null when there is none to copy. */
    public static DynamicObject copyBdAttachment(DynamicObject bdAttachment) {
        if (bdAttachment == null) {
            return null;
        }
        // The copy reuses the same url, so only the attachment record is duplicated, not the
        // stored file.
        DynamicObject copy = newAttachment(bdAttachment.get("name"), bdAttachment.get("url"), bdAttachment.get("size"));
        SaveServiceHelper.save(new DynamicObject[]{copy});
        return copy;
    }

    /** Saved attachments made from an attachment panel's files (name, url, size); none for none. */
    public static List<DynamicObject> copyToEntryAttachment(List<Map<String, Object>> attachList) {
        List<DynamicObject> attachments = new ArrayList<>();
        // A null list returns an empty list without saving.
        if (attachList != null) {
            for (Map<String, Object> file : attachList) {
                attachments.add(newAttachment(file.get("name"), file.get("url"), file.get("size")));
            }
            // All copies are saved in one call.
            SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
        }
        return attachments;
    }

    private static DynamicObject newAttachment(Object name, Object url, Object size) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attachment.set("name", name);
        attachment.set("url", url);
        attachment.set("size", size);
        return attachment;
    }
}
