// Stand-in for the AWS Application Load Balancer's side of the login: its public-key endpoint and the tokens it adds to requests.
package de.priritor.stubs.alb;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;
import de.priritor.stubs.StubServer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Holds an EC (P-256) key under a key id.
 * <ul>
 * <li>{@code GET /<kid>}: the PEM of the public key (404 for any other key id), as the ALB's key endpoint of a region</li>
 * <li>{@code GET /token?upn=...&oid=...}: the headers the ALB adds after an OIDC login, as JSON: {@code x-amzn-oidc-data}
 * (ES256, header with kid, signer, iss, client and exp; the claims asked for with iss and exp in the payload),
 * {@code x-amzn-oidc-accesstoken} (the same claims) and {@code x-amzn-oidc-identity} (the sub claim). The parameters
 * {@code iss} and {@code signer} replace the issuer and the signer ARN.</li>
 * </ul>
 * The app fetches keys from {@link #getKeyUrlPattern()}.
 */
public final class AlbServer extends StubServer {

    private static final long TOKEN_LIFETIME_SECONDS = 600;

    private final String kid;
    private final ECPublicKey publicKey;
    private final Algorithm algorithm;
    private final String signerArn = "arn:aws:elasticloadbalancing:eu-central-1:123456789012:loadbalancer/app/stub-alb/50dc6c495c0c9188";

    private AlbServer(final int port, final String kid) throws IOException {
        this.kid = kid;
        final KeyPair keyPair;
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        publicKey = (ECPublicKey) keyPair.getPublic();
        algorithm = Algorithm.ECDSA256(publicKey, (ECPrivateKey) keyPair.getPrivate());
        listen(port);
    }

    /**
     * Port 0 picks a free port; the key id is random.
     */
    @Nonnull
    public static AlbServer start(final int port) throws IOException {
        return start(port, UUID.randomUUID().toString());
    }

    /**
     * A second server with the key id of the first one signs tokens that the first one's key does not verify.
     */
    @Nonnull
    public static AlbServer start(final int port, @Nonnull final String kid) throws IOException {
        return new AlbServer(port, kid);
    }

    /**
     * The value for the app's key URL setting.
     */
    @Nonnull
    public String getKeyUrlPattern() {
        return getBaseUrl() + "/{kid}";
    }

    @Nonnull
    public String getKid() {
        return kid;
    }

    @Nonnull
    public String getSignerArn() {
        return signerArn;
    }

    @Nonnull
    public String getIssuer() {
        return getBaseUrl() + "/issuer";
    }

    private String dataToken(final Map<String, ?> claims, final String issuer, final String signer) {
        final long exp = Instant.now().plusSeconds(TOKEN_LIFETIME_SECONDS).getEpochSecond();
        final Map<String, Object> header = new LinkedHashMap<>();
        header.put("signer", signer);
        header.put("iss", issuer);
        // The header's client is always "stub-client" here; the real ALB puts the client id it
        // uses with the identity provider.
        header.put("client", "stub-client");
        header.put("exp", exp);
        final Map<String, Object> payload = new LinkedHashMap<>(claims);
        payload.put("iss", issuer);
        payload.put("exp", exp);
        return JWT.create().withKeyId(kid).withHeader(header).withPayload(payload).sign(algorithm);
    }

    /**
     * This access token is a JWT signed with the ALB's own key; the real ALB passes on the
     * identity provider's access token as it got it.
     */
    private String accessToken(final Map<String, ?> claims) {
        final Instant now = Instant.now();
        return JWT.create().withPayload(claims).withIssuedAt(now).withExpiresAt(now.plusSeconds(TOKEN_LIFETIME_SECONDS)).sign(algorithm);
    }

    /**
     * @param claims the user's claims; {@code iss} and {@code signer} replace the issuer and the signer ARN
     * @return the ALB's headers for the user
     */
    @Nonnull
    public Map<String, String> headers(@Nonnull final Map<String, ?> claims) {
        final Map<String, Object> tokenClaims = new LinkedHashMap<>(claims);
        final Object issuer = tokenClaims.remove("iss");
        final Object signer = tokenClaims.remove("signer");
        final Map<String, String> headers = new LinkedHashMap<>();
        headers.put("x-amzn-oidc-data", dataToken(tokenClaims, issuer == null ? getIssuer() : issuer.toString(), signer == null ? signerArn : signer.toString()));
        headers.put("x-amzn-oidc-accesstoken", accessToken(tokenClaims));
        if (tokenClaims.get("sub") != null) {
            headers.put("x-amzn-oidc-identity", tokenClaims.get("sub").toString());
        }
        return headers;
    }

    private String getPublicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(UTF_8)).encodeToString(publicKey.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    public static void main(final String[] args) throws IOException {
        final AlbServer server = start(Integer.parseInt(args[0]));
        System.out.println("ALB stand-in running at " + server.getBaseUrl());
        System.out.println("Start the host with -Dalbauth.publicKeyUrl=" + server.getKeyUrlPattern());
        System.out.println("Issuer: " + server.getIssuer() + ", signer ARN: " + server.getSignerArn());
        System.out.println("Headers for a user: curl '" + server.getBaseUrl() + "/token?upn=admin&sub=admin&oid=1'");
    }

    @Override
    protected void answer(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (path.equals("/token")) {
            send(exchange, 200, MAPPER.valueToTree(headers(query(exchange))));
        } else if (path.equals("/" + kid)) {
            send(exchange, 200, "text/plain", getPublicKeyPem().getBytes(UTF_8));
        } else {
            send(exchange, 404, "text/plain", "No such key".getBytes(UTF_8));
        }
    }
}
