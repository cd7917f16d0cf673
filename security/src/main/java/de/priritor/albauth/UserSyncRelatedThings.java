package de.priritor.albauth;

import com.auth0.jwt.interfaces.DecodedJWT;

import de.priritor.commons.data.StructuredData;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.util.KeyValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user update through UserSync at login: by default the user is looked up in the IdP by the token's object id.
 */
public final class UserSyncRelatedThings {

    /**
     * Reads the token's "oid" claim into the system target "userSyncLookup". Migrated version 1
     * configurations get this, or the same target with their own claim.
     */
    public static final AttributeTransformationConfig DEFAULT_USERSYNC_LOOKUP =
            new AttributeTransformationConfig(Source.createSingle("oid"), new Target(Target.Type.SYSTEM, "userSyncLookup"), true, false);

    private UserSyncRelatedThings() {
    }

    /**
     * @return the claims of the token's payload; empty without a token
     */
    @Nonnull
    public static StructuredData extractClaimsFromIdToken(@Nullable final DecodedJWT jwt) {
        if (jwt == null) {
            return StructuredData.create();
        }
        // The payload is Base64url without padding, which the URL decoder accepts. The claims are
        // read from that JSON as it is.
        return StructuredData.parseJson(new String(Base64.getUrlDecoder().decode(jwt.getPayload()), StandardCharsets.UTF_8));
    }

    /**
     * @return the connectors to choose from (name and unique id), "None" first
     */
    @Nonnull
    public static List<KeyValue> createConnectorList(@Nonnull final UserSyncService userSyncService) {
        final List<KeyValue> connectors = new ArrayList<>();
        // "None" is always the first entry. The service's connectors follow in the order it
        // returns them.
        connectors.add(new KeyValue("None", "None"));
        userSyncService.getAvailableConnectorNamesAndUniqueIds().forEach(entry -> connectors.add(new KeyValue(entry.getKey(), entry.getValue())));
        return connectors;
    }
}
