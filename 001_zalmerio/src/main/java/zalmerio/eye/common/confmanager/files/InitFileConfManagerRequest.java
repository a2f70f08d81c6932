package zalmerio.eye.common.confmanager.files;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import zalmerio.eye.common.confmanager.InitConfManagerRequest;

/**
 * This is a common configuration class for all Initialization models that involve the Handlers that use Files.
 * @param <O> the type of the managed configuration objects
 */
@Getter
public class InitFileConfManagerRequest<O> extends InitConfManagerRequest{

    protected String fileType;
    protected List<FilesHandlerConf> handlerConfs;
    protected Class<O> clazz;

    public InitFileConfManagerRequest(String fileType, Class<O> clazz, FilesHandlerConf... handlerConfs) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(fileType, Arrays.asList(handlerConfs), clazz);
    }

    public InitFileConfManagerRequest(String fileType, List<FilesHandlerConf> handlerConfs, Class<O> clazz) {
        this.fileType = fileType;
        // The caller's FilesHandlerConf objects are changed in place, each getting a new
        // dirPathTemplates list. A null list throws NullPointerException.
        this.handlerConfs = handlerConfs;
        // make sure every directory template ends with a slash
        handlerConfs.forEach(hc -> hc.dirPathTemplates =
                hc.getDirPathTemplates().stream()
                        .map(dirPath -> {
                            // "a/b" becomes "a/b/", "a/b/" stays as is, and null entries pass
                            // through.
                            if (null != dirPath && !dirPath.endsWith("/")) {
                                dirPath += "/";
                            }
                            return dirPath;
                        }).collect(Collectors.toList()));
        this.clazz = clazz;
    }


}
