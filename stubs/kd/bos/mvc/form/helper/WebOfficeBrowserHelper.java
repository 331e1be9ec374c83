// Stand-in for the host platform's class: the url of the online document editor.
package kd.bos.mvc.form.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.alibaba.fastjson.JSON;

public class WebOfficeBrowserHelper {

    /** The editor's address with the form id and the params as JSON. */
    public static String buildUrl(WebOfficeBrowserParam param) {
        try {
            return "weboffice?formId=" + URLEncoder.encode(param.getFormId(), "UTF-8") + "&params="
                    + URLEncoder.encode(JSON.toJSONString(param.getParams()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
