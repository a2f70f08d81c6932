/*
 * Mutable holder, through Lombok getters and setters, for license details such as type, expiry,
 * usage limits, server key and the permanent and demo flags.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class LicensePage {
    private String licenseType;
    private String components;
    private String version;
    private String expires;
    private int maxLogs;
    private int maxDataSources;
    private String dataVolume;
    private String dataTimeFrame;
    private String serverKey;
    private boolean isPermanent;
    private boolean isDemo;

}
