/*
 * Keeps an AWS access key id and secret access key on top of the base account and round-trips them
 * through the XML configuration element. Both attributes are read after the base ones, and
 * getConfiguration writes only the non-null ones. A key that was absent on load therefore stays
 * absent when the account is saved.
 */
package zalmerio.eye.media.aws;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/** An Amazon Web Services account. */
public class AWSAccount extends Account
{
	@Getter
	@Setter
	protected String accessKeyId;
	@Getter
	@Setter
	protected String secretAccessKey;

	public String getType()
	{
		return "aws";
	}

	public String getTypeForDisplay()
	{
		return "AWS";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// An absent attribute gives null, which overwrites any value set earlier through the
		// setters.
		accessKeyId = XMLUtil.getAttribute(elem, "accessKeyId", null);
		secretAccessKey = XMLUtil.getAttribute(elem, "secretAccessKey", null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (accessKeyId != null)
			elem.setAttribute("accessKeyId", accessKeyId);
		if (secretAccessKey != null)
			elem.setAttribute("secretAccessKey", secretAccessKey);
		return elem;
	}
}
