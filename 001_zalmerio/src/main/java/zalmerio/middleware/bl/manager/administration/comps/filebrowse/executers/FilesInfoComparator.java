package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.util.Comparator;

import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

/** Orders directories before files, each by name regardless of case. */
public class FilesInfoComparator implements Comparator<FileInfo> {

	@Override
	public int compare(FileInfo f1, FileInfo f2) {
		if (f1.isDirectory() != f2.isDirectory()) {
			return f1.isDirectory() ? -1 : 1;
		}
		// Names that differ only in case compare equal, so a sorted set keeps only one of them.
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
