/*
 * File configuration manager request that also carries how many items go into one file. The two
 * constructors without that count leave it at 1. The other two set it after the parent constructor
 * has appended a trailing slash to each handler's directory templates.
 */
package zalmerio.eye.common.confmanager.files;

import java.util.List;

import lombok.Getter;

public class InitMultiFileConfManagerRequest<D> extends InitFileConfManagerRequest<D> {

    @Getter
    protected int maxItemsPerFile = 1;

    public InitMultiFileConfManagerRequest(String fileType, Class<D> clazz, FilesHandlerConf... handlerConfs) {
        super(fileType, clazz, handlerConfs);
    }

    public InitMultiFileConfManagerRequest(String fileType, List<FilesHandlerConf> handlerConfs, Class<D> clazz) {
        super(fileType, handlerConfs, clazz);
    }

    public InitMultiFileConfManagerRequest(String fileType, Class<D> clazz, int maxItemsPerFile, FilesHandlerConf... handlerConfs) {
        super(fileType, clazz, handlerConfs);
        this.maxItemsPerFile = maxItemsPerFile;
    }

    public InitMultiFileConfManagerRequest(String fileType, List<FilesHandlerConf> handlerConfs, Class<D> clazz, int maxItemsPerFile) {
        super(fileType, handlerConfs, clazz);
        this.maxItemsPerFile = maxItemsPerFile;
    }
}
