package zalmerio.flux.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@EqualsAndHashCode
@JsonDeserialize(builder = SourceDirectory.SourceDirectoryBuilderImpl.class)
public class SourceDirectory {

    @Getter
    @Setter
    public int depth = 1;

    @Getter
    @Setter
    public int timeInterval = 1;

    @Getter
    @Setter
    public String timeIntervalUnit = "m";

    @Getter
    @Setter
    public boolean fullSync = false;

    @Getter
    @Setter
    public long markCompletedTime = -1;

    @Getter @Setter @NonNull
    private String rootDirectory;

    @Getter @Setter
    private String includeDirectories = null;

    @Getter @Setter
    private String excludeDirectories = null;

    @Getter @Setter
    private String includeFiles = null;

    @Getter @Setter
    private String excludeFiles = null;

    public SourceDirectory(@NonNull String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class SourceDirectoryBuilderImpl extends SourceDirectoryBuilder<SourceDirectory, SourceDirectoryBuilderImpl> {

        @Override
        protected SourceDirectoryBuilderImpl self() {
            return this;
        }

        @Override
        public SourceDirectory build() {
            return new SourceDirectory(this);
        }
    }
}
