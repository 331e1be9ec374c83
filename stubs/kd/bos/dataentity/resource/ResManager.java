// Stand-in for the host platform's class: resource texts, given back as they are handed in.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        // Key, project and args are ignored here; the host looks the text up.
        return text;
    }
}
