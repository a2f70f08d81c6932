/*
 * Holds one account in a sync, as a required account id and an enabled flag. Jackson builds it
 * through the Lombok builder, whose methods carry no prefix, so JSON keys match the field names.
 */
package zalmerio.flux.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@JsonDeserialize(builder = SyncAccount.SyncAccountBuilder.class)
@Builder
@Data
@RequiredArgsConstructor
@AllArgsConstructor
public class SyncAccount {
    @NonNull
    private String accountId;
    @Builder.Default
    private boolean enabled = true;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class SyncAccountBuilder {
    }
}
