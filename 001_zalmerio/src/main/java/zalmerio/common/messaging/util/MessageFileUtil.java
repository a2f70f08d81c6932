package zalmerio.common.messaging.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * The files attached to a message travel after it on the same stream: their count, then per file its name, its length
 * and its bytes. Received files are written to a new temporary directory under their own names.
 */
public class MessageFileUtil
{
	public static void writeFiles(ObjectOutputStream out, ZalmeRioMessage msg) throws IOException
	{
		File[] files = msg.getFiles();
		// The count is always written, zero for no files, so the reader always has an int to read.
		out.writeInt(files == null ? 0 : files.length);
		if(files == null) return;
		for(File f : files)
		{
			out.writeUTF(f.getName());
			out.writeLong(f.length());
			Files.copy(f.toPath(), out);
		}
	}

	public static void readFiles(ObjectInputStream in, ZalmeRioMessage msg) throws IOException
	{
		int count = in.readInt();
		// With zero files no temporary directory is made and msg keeps its files.
		if(count == 0) return;
		File dir = Files.createTempDirectory("zalmerio-message").toFile();
		File[] files = new File[count];
		byte[] buf = new byte[8192];
		for(int i = 0; i < count; i++)
		{
			// Only the last part of the sent name is kept, so the file is always created directly
			// inside dir.
			files[i] = new File(dir, new File(in.readUTF()).getName());
			long left = in.readLong();
			try(OutputStream out = new FileOutputStream(files[i]))
			{
				while(left > 0)
				{
					// Reads at most what is left of this file, so the next file's name and length
					// are not consumed.
					int n = in.read(buf, 0, (int)Math.min(buf.length, left));
					if(n < 0) throw new IOException("The message ended inside file " + files[i].getName());
					out.write(buf, 0, n);
					left -= n;
				}
			}
		}
		msg.setFiles(files);
	}
}
