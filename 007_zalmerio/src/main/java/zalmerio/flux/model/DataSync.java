/*
 * Describes one data sync job that Jackson deserializes through a Lombok builder. It holds a
 * required id, name, policy id, destination directory and checksum, plus an optional cron,
 * description, account sets and source directories. Account lookups scan the source or destination
 * set for a matching account id. The path helpers combine this sync's id with a source and a
 * destination account id into an identifier and a readable label.
 */
package zalmerio.flux.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * toString lists only id, name, description, policy id and cron, leaving out the directory,
 * checksum and collections.
 */
@SuperBuilder
@ToString(of = {"id", "name", "description", "dataSyncPolicyId", "cron"})
@RequiredArgsConstructor
@JsonDeserialize(builder = DataSync.DataSyncBuilderImpl.class)
public class DataSync {
    /** data sync id */
    @NonNull
    @Getter @Setter
    private String id;

    @NonNull
    @Getter @Setter
    private String name;

    @Getter @Setter @Builder.Default
    private String description = "";

    @NonNull
    @Getter @Setter
    private String dataSyncPolicyId;

    @Getter @Setter @Builder.Default
    private String cron = null;

    @NonNull
    @Getter @Setter
    private String destinationDirectory;

    @NonNull
    @Getter @Setter
    private Checksum checksum;

    @Getter @Setter @Builder.Default
    private Set<SyncAccount> sourceAccounts = new HashSet<>();

    @Getter @Setter @Builder.Default
    private Set<SyncAccount> destinationAccounts = new HashSet<>();

    @Getter @Setter @Builder.Default
    private List<SourceDirectory> sourceDirectories = new ArrayList<>();

    /**
     * return the source account with the given id
     * @return source account, or empty if none matches
     */
    public Optional<SyncAccount> getSourceAccount(String sourceAccountId) {
        // Null is checked because the setter accepts a null set; if several accounts share the id,
        // the one returned depends on the set's iteration order.
        return sourceAccounts == null ?
            Optional.empty() :
            sourceAccounts
                .stream()
                .filter(item -> item.getAccountId().equals(sourceAccountId))
                .findFirst();
    }

    /**
     * return the destination account with the given id
     * @return destination account, or empty if none matches
     */
    public Optional<SyncAccount> getDestinationAccount(String destinationAccountId) {
        return destinationAccounts == null ?
                Optional.empty() :
                destinationAccounts
                        .stream()
                        .filter(item -> item.getAccountId().equals(destinationAccountId))
                        .findFirst();
    }

    public String getPathId(String sourceAccountId, String destinationAccountId) {
        // For id s1, source a and destination b this yields s1-a-b.
        return String.format("%s-%s-%s", id, sourceAccountId, destinationAccountId);
    }

    public String getPathName(String sourceAccountId, String destinationAccountId) {
        // The same inputs give the label a -> b (s1).
        return String.format("%s -> %s (%s)", sourceAccountId, destinationAccountId, id);
    }

    // An empty prefix lets Jackson call builder methods named exactly like the JSON properties.
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class DataSyncBuilderImpl extends DataSyncBuilder<DataSync, DataSyncBuilderImpl> {
    }
}
