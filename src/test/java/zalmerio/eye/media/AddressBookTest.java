/*
 * Adds a remote account to the AddressBook singleton, then removes it directly from the XML file
 * on disk. The file's modification time is pushed ahead and the check interval is set to -1, so
 * the next getInstance() call reloads the file and the account can no longer be found.
 */
package zalmerio.eye.media;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.TestRoot;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.XMLUtil;

/** The address book follows its files on disk. */
class AddressBookTest
{
	@Test
	void anAccountTakenOutOfTheFileOnDiskIsGoneAfterTheReload() throws Exception
	{
		TestRoot.init();
		AddressBook book = AddressBook.getInstance();
		RemoteXplgAccount remote = new RemoteXplgAccount();
		remote.setId("removedOnDisk");
		remote.setAccountName("removed on disk");
		remote.setHttpPort("30406");
		book.addAccount(remote);
		assertNotNull(book.getAccountById("removedOnDisk"));

		File file = new File(AddressBook.ADDRESS_FILE);
		Document doc = XMLUtil.parseXML(file.getPath());
		for(Element account : XMLUtil.getElementsByTagName(doc.getDocumentElement(), "Account"))
			if("removedOnDisk".equals(account.getAttribute("id"))) account.getParentNode().removeChild(account);
		XMLUtil.saveXml(doc, file);
		// Pushing the timestamp two seconds ahead makes it differ from the time the book last saw.
		file.setLastModified(System.currentTimeMillis() + 2000);
		long timeFromLastCheck = book.TIME_FROM_LAST_CHECK;
		// -1 forces the next lookup to check the file; the old value is restored in finally
		// because the field belongs to the shared singleton.
		book.TIME_FROM_LAST_CHECK = -1;
		try
		{
			assertNull(AddressBook.getInstance().getAccountById("removedOnDisk"));
		}
		finally
		{
			book.TIME_FROM_LAST_CHECK = timeFromLastCheck;
		}
	}
}
