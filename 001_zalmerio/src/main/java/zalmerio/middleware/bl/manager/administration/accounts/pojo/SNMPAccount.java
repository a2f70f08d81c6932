/*
 * Holds an SNMP account's host, port, version and two flags on top of Account. Lombok writes every
 * accessor except the version setter, which is replaced so the version is set from a string.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SNMPAccount extends Account {

    private static final long serialVersionUID = 1L;

    protected String host;
    protected int port;
    @Setter(lombok.AccessLevel.NONE)
    protected SNMPVersion version;
    protected boolean useProxy;
    protected boolean sendToAgent;

    /** the version by its name (VERSION_1, VERSION_2), null for none */
    public void setVersion(String version) {
        // valueOf needs the exact constant name, so any other string throws
        // IllegalArgumentException; for example "VERSION_2" gives VERSION_2.
        this.version = version == null ? null : SNMPVersion.valueOf(version);
    }
}
