// Stand-in for the host platform's class: maps a stored attachment's path to where the file service keeps
// it, under the root of the setting bos.file.root (default "files").
package kd.bos.fileservice.extension;

public class FileServiceExt {

    public String getRealPath(String path) {
        String root = System.getProperty("bos.file.root", "files");
        return path == null ? null : root + "/" + path.replaceFirst("^/+", "");
    }
}
