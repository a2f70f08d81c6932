/*
 * Base account model that Jackson reads and writes polymorphically. The "type" property picks the
 * subclass, for example "ssh" gives SshAccount. Because the property is visible, setType also
 * receives it. Null fields are left out of the output. Status starts as ENABLE. The colour getters
 * ignore their stored fields and read a UI mapping keyed by the "account_" prefix and the status.
 * The display type name comes from AccountsHandler's type-to-name map, passed through a hook that
 * subclasses may override.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.pojo.enums.AccountStatus;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = AWSAccount.class, name = "aws"),
        @JsonSubTypes.Type(value = DatabaseAccount.class, name = "db"),
        @JsonSubTypes.Type(value = GoogleAccount.class, name = "gae"),
        @JsonSubTypes.Type(value = HadoopAccount.class, name = "hdfs"),
        @JsonSubTypes.Type(value = RemoteXplgAccount.class, name = "remote"),
        @JsonSubTypes.Type(value = SshAccount.class, name = "ssh"),
        @JsonSubTypes.Type(value = WindowsAccount.class, name = "winAuthentication"),
        @JsonSubTypes.Type(value = S3Account.class, name = "s3"), @JsonSubTypes.Type(value = SNMPAccount.class, name = "snmp"),
        @JsonSubTypes.Type(value = JMSAccount.class, name = "jms"),
        @JsonSubTypes.Type(value = PluginAccount.class, name = "plugin")})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Account extends PlainModel {

    private static final long serialVersionUID = -3159455030186012171L;
    protected String type;
    // With a null status, both isAccountEnabled and isAccountDisabled return false and both colour
    // getters return null.
    private AccountStatus status = AccountStatus.ENABLE;
    protected String foregroundColor;
    protected String backgroundColor;
    private static final String MAPPINGS_PREFIX = "account_";
    protected String displayTypeName;
    protected String state;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AccountStatus getStatus() {
        return this.status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    public String getForegroundColor() {
        // The stored foregroundColor field is never read; the result comes from the UI mapping for
        // the "account_" prefix and the status text, or is null when there is no status.
        return status != null ? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.toString()) : null;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public String getBackgroundColor() {
        return status != null ? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.toString()) : null;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getDisplayTypeName() {
        // A new handler is built on every call; a type absent from the map, or a null type, gives
        // a null lookup result before the hook runs.
        AccountsHandler handler = new AccountsHandler();
        return updateDisplayTypeName((String) handler.getAccountIdToName().get(getType()));
    }
    
    // Subclasses override this to adjust the looked-up name; the base version returns it
    // unchanged, null included.
    protected String updateDisplayTypeName(String displayTypeName) {
        return displayTypeName;
    }

    public void setDisplayTypeName(String displayTypeName) {
        this.displayTypeName = displayTypeName;
    }

    public boolean isAccountEnabled(){
        // Calling equals on the constant keeps a null status from throwing.
        return AccountStatus.ENABLE.equals(status);
    }

    public boolean isAccountDisabled(){
        return AccountStatus.DISABLE.equals(status);
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
