package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.io.File;
import java.util.Comparator;

/** Orders the file system roots before other directories (network paths), each group by path. */
public class DirsRootsFirstComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		// A relative single name such as "logs" also has no parent file, so it sorts with the
		// roots.
		boolean root1 = f1.getParentFile() == null;
		boolean root2 = f2.getParentFile() == null;
		if (root1 != root2) {
			return root1 ? -1 : 1;
		}
		// Paths that differ only in case compare equal.
		return f1.getPath().compareToIgnoreCase(f2.getPath());
	}
}
