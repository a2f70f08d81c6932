/*
 * Converts realm ZalmerioUser objects into RealmUserDetailed objects. Only the name and display
 * name are copied. The single-user method is used on its own for one lookup and per element for
 * collections.
 */
package zalmerio.middleware.bl.manager.administration.security.realm;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.middleware.bl.manager.administration.security.realm.pojo.RealmUserDetailed;

@RequiredArgsConstructor
public class SecurityHandler {
    private final boolean detailed;

    public List<RealmUserDetailed> convertZalmerioUsers(@NotNull Collection<ZalmerioUser> zalmerioUsers) {
        // Produces one entry per user in the collection's iteration order. An empty collection
        // gives an empty list.
        return zalmerioUsers.stream().map(this::convertZalmerioUser).collect(Collectors.toList());
    }

    public RealmUserDetailed convertZalmerioUser(@NonNull ZalmerioUser zalmerioUser) {
        RealmUserDetailed user = new RealmUserDetailed();
        user.setName(zalmerioUser.getName());
        user.setDisplayName(zalmerioUser.getDisplayName());
        return user;
    }
}
