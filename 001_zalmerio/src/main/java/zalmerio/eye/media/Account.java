/*
 * Base type for a configured account. It holds identity, description, media class, the editable
 * and removable flags, cloud placement and time zone, and reads and writes them as an Account XML
 * element through setConfiguration and getConfiguration. Subclasses supply getType and
 * getTypeForDisplay, and may override the password, host and default-policy hooks, which return
 * null here. The object is its own asset data: asset metadata is built lazily from name,
 * description and type the first time setConfiguration, name, type or id runs, and is kept after
 * that. Verification finds the media for this account through MediaManager and delegates to its
 * verify.
 */
package zalmerio.eye.media;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.config.AssetData;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.config.XmlCofingFile;
import zalmerio.core.assets.services.actions.impl.verify.Verifiable;
import zalmerio.core.assets.services.actions.impl.verify.VerifyRequest;
import zalmerio.core.assets.services.actions.impl.verify.VerifyResponse;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class Account implements XmlCofingFile, Cloneable, AssetData, Asset<AssetData>, Verifiable
{
    public static final String ATT_ID = "id";
    public static final String ATT_NAME = "name";
    public static final String ATT_DESC = "description";
    public static final String ACCOUNT_TAG = "Account";
    public static final String ATT_ACC_TYPE = "accountType";
    public static final String ATT_MEDIA_CLASS = "mediaClass";
    public static final String ATT_IS_EDITABLE = "isEditable";
    public static final String ATT_IS_REMOVABLE = "isRemovable";
    public static final String ATT_IS_SYSTEM_ACCOUNT = "isSystemAccount";
    public static final String ATT_ADMIN_EMAIL = "adminEmail";
    public static final String ATT_ENABLED = "enabled";
    public static final String ATT_CLOUD_ACCOUNT_TYPE = "cloudAccountType";
    public static final String ATT_CLOUD_ACCOUNT_ID = "cloudAccountId";
    public static final String ATT_CLOUD_REGION = "cloudRegion";
    public static final String ATT_CLOUD_INSTANCE_ID = "cloudInstanceId";
    public static final String ATT_TIME_ZONE_ID = "timeZoneId";
    private static final long serialVersionUID = 3441758013967286356L;
    @Getter
    protected int mode = 0;
    @Getter
    protected String accountName = "";
    @Getter
    protected String id = null;
    @Getter
    protected String description = "";
    @Getter
    protected String mediaClass = null; // class of the media that works with this account
    @Accessors(prefix = "is")
    @Getter
    protected boolean isEditable = true;
    @Accessors(prefix = "is")
    @Getter
    private boolean isRemovable = true;
    @Accessors(prefix = "is")
    @Getter
    protected boolean isSystemAccount = false;
    @Setter
    protected AccountPolicy accountPolicy = null;
    @Getter
    @Setter
    protected String adminEmail = null;
    @Getter
    @Setter
    protected boolean enabled = true;
    @Getter
    @Setter
    protected String cloudAccountType = null; // type of the cloud account
    @Getter
    @Setter
    protected String cloudAccountId = null; // id of the cloud account
    @Getter
    @Setter
    protected String cloudRegion = null; // region of the cloud instance
    @Getter
    @Setter
    protected String cloudInstanceId = null; // id of the cloud instance
    @Getter
    @Setter
    protected String timeZoneId;
    @Setter
    protected AssetMetadata assetMeta = null;
    @Getter
    @Setter
    protected String implName;

    public abstract String getType();

    public abstract String getTypeForDisplay();

    public boolean isVerifiable()
    {
        return false;
    }

    public String getSubType()
    {
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Joins type and id with a colon and turns null into empty: type "T" and id "7" give "T:7",
     * and a null id gives "T:".
     */
    public String getTypeAndId()
    {
        String type = getType();
        if (type == null)
            type = "";
        String id = getId();
        if (id == null)
            id = "";
        return type + ":" + id;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public ModuleMemberPermissions getPermissions()
    {
        // Looks up permissions in the site metadata manager under the Account tag and this
        // account's id.
        return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions(ACCOUNT_TAG, id, true, false);
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setMediaClass(String mediaClass)
    {
        this.mediaClass = mediaClass;
    }

    public void setEditable(boolean isEditable)
    {
        this.isEditable = isEditable;
    }

    public void setRemovable(boolean isRemovable)
    {
        this.isRemovable = isRemovable;
    }

    public void setSystemAccount(boolean isSystemAccount)
    {
        this.isSystemAccount = isSystemAccount;
    }

    @Override
    public void setConfiguration(Element elem)
    {
        // A null element leaves every field unchanged.
        if (elem == null)
            return;

        // DOM getAttribute returns an empty string for a missing attribute, so a missing id or
        // name becomes "" rather than null.
        setId(elem.getAttribute(ATT_ID));
        setAccountName(elem.getAttribute(ATT_NAME));
        setDescription(XMLUtil.getAttribute(elem, ATT_DESC, ""));
        // A blank or missing media class keeps the current value instead of clearing it.
        String str = elem.getAttribute(ATT_MEDIA_CLASS);
        if (!str.trim().isEmpty())
        {
            setMediaClass(str);
        }
        // These flags are written straight to the fields, and each takes the third argument as its
        // default.
        isEditable = XMLUtil.getAttribute(elem, ATT_IS_EDITABLE, true);
        isRemovable = XMLUtil.getAttribute(elem, ATT_IS_REMOVABLE, true);
        isSystemAccount = XMLUtil.getAttribute(elem, ATT_IS_SYSTEM_ACCOUNT, false);
        adminEmail = XMLUtil.getAttribute(elem, ATT_ADMIN_EMAIL, null);
        enabled = XMLUtil.getAttribute(elem, ATT_ENABLED, true);
        cloudAccountType = XMLUtil.getAttribute(elem, ATT_CLOUD_ACCOUNT_TYPE, null);
        cloudAccountId = XMLUtil.getAttribute(elem, ATT_CLOUD_ACCOUNT_ID, null);
        cloudRegion = XMLUtil.getAttribute(elem, ATT_CLOUD_REGION, null);
        cloudInstanceId = XMLUtil.getAttribute(elem, ATT_CLOUD_INSTANCE_ID, null);
        timeZoneId = XMLUtil.getAttribute(elem, ATT_TIME_ZONE_ID, null);

        Element accountPolicyElement = XMLUtil.getElementByTagName(elem, "AccountPolicy");
        if (accountPolicyElement != null)
        {
            // The policy is created from its own element and then configured from that element; if
            // no instance is created, any existing policy is kept.
            Object obj = Configurator.createInstance(accountPolicyElement);
            if (obj != null)
            {
                accountPolicy = (AccountPolicy) obj;
                accountPolicy.setConfiguration(accountPolicyElement);
            }
        }

        // Metadata is built only when none exists yet, so loading a second configuration into the
        // same object does not refresh the metadata name or description.
        updateAssetMeta();
    }

    @Override
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(ACCOUNT_TAG);
        // Records the concrete runtime class name under classKey next to the attributes.
        elem.setAttribute("classKey", getClass().getName());
        elem.setAttribute(ATT_ID, getId());
        elem.setAttribute(ATT_NAME, getAccountName());
        // The account type comes from the AddressBook singleton, not from getType.
        elem.setAttribute(ATT_ACC_TYPE, AddressBook.getInstance().getAccountType(this).toString());
        // Optional values are left out when null, while the boolean flags are always written as
        // "true" or "false".
        if (getDescription() != null)
            elem.setAttribute(ATT_DESC, getDescription());
        if (mediaClass != null)
            elem.setAttribute(ATT_MEDIA_CLASS, getMediaClass());
        elem.setAttribute(ATT_IS_EDITABLE, String.valueOf(isEditable()));
        elem.setAttribute(ATT_IS_REMOVABLE, String.valueOf(isRemovable()));
        elem.setAttribute(ATT_IS_SYSTEM_ACCOUNT, String.valueOf(isSystemAccount()));
        if (adminEmail != null)
            elem.setAttribute(ATT_ADMIN_EMAIL, adminEmail);
        elem.setAttribute(ATT_ENABLED, String.valueOf(isEnabled()));

        if (cloudAccountType != null)
            elem.setAttribute(ATT_CLOUD_ACCOUNT_TYPE, cloudAccountType);
        if (cloudAccountId != null)
            elem.setAttribute(ATT_CLOUD_ACCOUNT_ID, cloudAccountId);
        if (cloudRegion != null)
            elem.setAttribute(ATT_CLOUD_REGION, cloudRegion);
        if (cloudInstanceId != null)
            elem.setAttribute(ATT_CLOUD_INSTANCE_ID, cloudInstanceId);
        if (timeZoneId != null)
            elem.setAttribute(ATT_TIME_ZONE_ID, timeZoneId);

        if (accountPolicy != null)
        {
            Element accountPolicyElement = accountPolicy.getConfiguration(doc);
            if (accountPolicyElement != null)
            {
                // The policy is nested as a child element, but only when it produces one.
                elem.appendChild(accountPolicyElement);
            }
        }
        return elem;
    }

    public String getPassword()
    {
        return null;
    }

    /**
     * Discards the value; subclasses that keep a password override this.
     */
    public void setPassword(String password)
    {
    }

    public String getHost()
    {
        return null;
    }

    public AccountPolicy getAccountPolicy()
    {
        // With no explicit policy, the subclass default is used; in this class that default is
        // null.
        if (accountPolicy == null)
        {
            return getDefaultAccountPolicy();
        }
        return accountPolicy;
    }

    public AccountPolicy getDefaultAccountPolicy()
    {
        return null;
    }

    public boolean isCloudInstance()
    {
        // Needs a non-empty cloud type, cloud account id and instance id; the region is not
        // checked.
        return cloudAccountType != null && !cloudAccountType.isEmpty() && cloudAccountId != null && !cloudAccountId.isEmpty() && cloudInstanceId != null && !cloudInstanceId.isEmpty();
    }

    protected void updateAssetMeta()
    {
        // Runs once per object: after metadata exists this does nothing.
        if (assetMeta == null && getAssetType() != null)
        {
            AssetMetadata assetMeta = new AssetMetadata();
            assetMeta.setName(getAccountName());
            assetMeta.setDesc(getDescription());
            assetMeta.setType(getAssetType());
            String id = AssetIdBuilder.newBuilder().id(getId()).type(assetMeta.getType()).build();
            assetMeta.setId(id);
            this.assetMeta = assetMeta;
        }
    }

    protected String getAssetType()
    {
        // Prefixes the type with "asset": type "T" gives "assetT", and a null type gives
        // "assetnull" by string concatenation, so this never returns null here.
        return "asset" + getType();
    }

    @Override
    public AssetData data()
    {
        return this;
    }

    @Override
    public String name()
    {
        // Name, type and id each build the metadata first and then read from it; the account
        // fields are used only while the metadata is still null.
        updateAssetMeta();
        return this.assetMeta == null ? getAccountName() : this.assetMeta.getName();
    }

    @Override
    public String type()
    {
        updateAssetMeta();
        return this.assetMeta == null ? getAssetType() : this.assetMeta.getType();
    }

    @Override
    public String id()
    {
        updateAssetMeta();
        return this.assetMeta == null ? getId() : this.assetMeta.getId();
    }

    @Override
    public AssetMetadata meta()
    {
        // Unlike name, type and id, this returns the field without building it, so it stays null
        // until one of those or setConfiguration has run.
        return this.assetMeta;
    }

    @Override
    public VerifyResponse verify(VerifyRequest request) throws Exception
    {
        VerifyResponse verifyResponse = new VerifyResponse();

        // If no media is found for this account, the response is returned without its success flag
        // being set.
        Media media = MediaManager.newInstance().getMediaByAccount(this);
        if (media != null)
        {
            boolean verify = media.verify(this, request.isDebug());
            // A failed check that carries an error message is reported by throwing with that
            // message; a failure without a message returns success false.
            if (!verify && media.getLastErrorMessage() != null)
            {
                verifyResponse.setSuccess(false);
                verifyResponse.setErrorMessage(media.getLastErrorMessage());
                throw new Exception(media.getLastErrorMessage());
            }
            verifyResponse.setSuccess(verify);
        }

        return verifyResponse;
    }

    @Override
    public <A extends Asset<?>> A copy()
    {
        try
        {
            // Object.clone makes a shallow copy, so the copy shares its accountPolicy and
            // assetMeta objects with the original.
            return (A) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setName(String name)
    {
        this.accountName = name;
        // Keeps the metadata name in step; setAccountName changes only the field.
        if (this.assetMeta != null)
            this.assetMeta.setName(name);
    }

    public boolean hasSameSettings(Account acc)
	{
		// False for null; otherwise the result comes from equals.
		return acc != null && acc.equals(this);
	}
}
