package zalmerio.eye.media;

import zalmerio.config.XmlCofingFile;

/** How an account is used (AccountPolicy element, its classKey names the class). */
public interface AccountPolicy extends XmlCofingFile
{
}
