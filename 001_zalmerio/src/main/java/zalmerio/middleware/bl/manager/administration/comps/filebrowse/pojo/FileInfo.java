/*
 * Built by one of two constructors; the longer one delegates to the shorter and then sets the time
 * and size.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo;

import lombok.Getter;
import lombok.Setter;

/** A file or directory as the file browser shows it. */
@Getter
@Setter
public class FileInfo {

	private String id;
	private String name;
	private String path;
	private long lastModified;
	private long size;
	private boolean directory;

	/**
	 * lastModified and size stay 0 here, so a zero cannot tell an unknown size apart from an empty
	 * file.
	 */
	public FileInfo(String id, String name, String path, boolean directory) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.directory = directory;
	}

	public FileInfo(String id, String name, String path, long lastModified, long size, boolean directory) {
		this(id, name, path, directory);
		this.lastModified = lastModified;
		this.size = size;
	}
}
