package zalmerio.flux.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A data sync policy (conf/flux/resources/{system,user}/policies.json) a data sync names by id. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataSyncPolicy(String id, String name)
{
}
