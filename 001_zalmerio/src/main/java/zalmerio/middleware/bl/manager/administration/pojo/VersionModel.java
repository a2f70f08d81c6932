/*
 * Immutable pair of a type version and a build number; Lombok rejects null components.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import lombok.NonNull;

public record VersionModel(@NonNull String typeVersion, @NonNull String buildNumber) {
}
