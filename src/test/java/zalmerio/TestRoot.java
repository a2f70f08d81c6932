package zalmerio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * A temporary copy of the shipped program root (root/) for the tests of one JVM. Call init() before the first use of
 * Configuration: it sets zalmerio.dev.root.path, which Configuration reads once.
 */
public final class TestRoot
{
	private static Path root;

	public static synchronized Path init()
	{
		if(root != null) return root;
		try
		{
			Path source = Paths.get("root").toAbsolutePath();
			root = Files.createTempDirectory("zalmerio-root");
			try(Stream<Path> files = Files.walk(source))
			{
				for(Path p : (Iterable<Path>)files::iterator)
				{
					Path target = root.resolve(source.relativize(p).toString());
					if(Files.isDirectory(p)) Files.createDirectories(target);
					else Files.copy(p, target);
				}
			}
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
		System.setProperty("zalmerio.dev.root.path", root.toString());
		return root;
	}

	/** Runs the action with user.dir (where zalmerioInit.prop is kept) set to dir. */
	public static void inUserDir(Path dir, Runnable action)
	{
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try
		{
			action.run();
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
	}
}
