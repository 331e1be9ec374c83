// Stand-in for the host platform's class: the file service's extensions; here the attachment one.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    public static FileServiceExt getAttachFileServiceExt() {
        return new FileServiceExt();
    }
}
