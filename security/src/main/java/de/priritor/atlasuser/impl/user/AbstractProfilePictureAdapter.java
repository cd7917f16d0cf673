package de.priritor.atlasuser.impl.user;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Base of the profile picture adapters: names the images this app creates and detects their type.
 */
public abstract class AbstractProfilePictureAdapter implements ProfilePictureAdapter {

    private static final String FILENAME_PREFIX = "atlas-user-";

    /**
     * @param hash the picture's hash, e.g. its size and ETag; a weak ETag's {@code W/"..."} is taken off, as the connectors look for it
     */
    @Nonnull
    protected String getFilename(@Nonnull final String hash) {
        // The greedy pattern strips every weak-ETag wrapper found anywhere in the hash. For
        // example, 12-W/"abc" becomes atlas-user-12-abc, while a strong ETag keeps its quotes.
        return FILENAME_PREFIX + hash.replaceAll("W/\"(.*)\"", "$1");
    }

    @Nonnull
    protected String detectMimeType(@Nonnull final String base64) throws IOException {
        final byte[] image;
        try {
            // A Base64 decoding error is rethrown as IOException, so callers see one exception
            // type for every rejected picture.
            image = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new IOException("The profile picture is no valid Base64", e);
        }
        // The type is guessed from the leading bytes. A result of null, meaning no known signature
        // matched, is rejected in the same way as an unsupported type.
        final String mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
        if (mimeType == null || !SUPPORTED_MIME_TYPES.contains(mimeType)) {
            throw new IOException("The profile picture is no " + String.join(", ", SUPPORTED_MIME_TYPES) + " image");
        }
        return mimeType;
    }
}
