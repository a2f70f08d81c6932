/*
 * Holds an S3 account's access key, secret key and endpoint on top of Account, with
 * Lombok-generated getters and setters.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class S3Account extends Account {

    private static final long serialVersionUID = 1L;

    protected String accessKey;
    protected String secretKey;
    protected String endpoint;
}
