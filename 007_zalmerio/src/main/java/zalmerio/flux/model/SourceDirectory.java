package zalmerio.flux.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Equality covers every field, so two entries with the same root but different filters are not
 * equal.
 */
@SuperBuilder
@EqualsAndHashCode
@JsonDeserialize(builder = SourceDirectory.SourceDirectoryBuilderImpl.class)
public class SourceDirectory {

    @Getter
    @Setter
    @Builder.Default
    public int depth = 1;

    @Getter
    @Setter
    @Builder.Default
    public int timeInterval = 1;

    @Getter
    @Setter
    @Builder.Default
    public String timeIntervalUnit = "m";

    @Getter
    @Setter
    @Builder.Default
    public boolean fullSync = false;

    @Getter
    @Setter
    @Builder.Default
    public long markCompletedTime = -1;

    @Getter @Setter @NonNull
    private String rootDirectory;

    @Getter @Setter @Builder.Default
    private String includeDirectories = null;

    @Getter @Setter @Builder.Default
    private String excludeDirectories = null;

    @Getter @Setter @Builder.Default
    private String includeFiles = null;

    @Getter @Setter @Builder.Default
    private String excludeFiles = null;

    public SourceDirectory(@NonNull String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class SourceDirectoryBuilderImpl extends SourceDirectoryBuilder<SourceDirectory, SourceDirectoryBuilderImpl> {
    }
}
