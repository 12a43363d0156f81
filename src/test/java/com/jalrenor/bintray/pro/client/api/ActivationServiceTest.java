/*
 * Drives ActivationService over real HTTP against servers on ephemeral loopback ports. The server
 * is either ActivationServerStub, which answers activation with 404 and serves a GPG public key,
 * or an ad hoc server that returns a chosen status. Each test builds its client through
 * activation, which stores the server so the @After method can stop it. Activation keys are
 * assembled by key as JSON holding Base64 data and a Base64 signature.
 */
package com.jalrenor.bintray.pro.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Test;

import com.jalrenor.bintray.pro.client.api.errors.LicenseException;
import com.jalrenor.bintray.pro.client.api.errors.ValidationException;
import com.jalrenor.bintray.pro.client.api.handle.ActivationService;
import com.jalrenor.bintray.pro.client.api.handle.LicenseDetails;
import com.jalrenor.bintray.pro.client.api.model.ActivationKeyValidationResult;
import com.jalrenor.bintray.pro.client.api.model.LicenseActivationKey;
import com.jalrenor.bintray.pro.client.api.signing.GpgSignatureVerifierTest;
import com.sun.net.httpserver.HttpServer;

import activationserver.ActivationServerStub;

public class ActivationServiceTest {

    /**
     * Details shared by most tests, in the same argument order the example uses: product id,
     * Base64 signature, service id.
     */
    private final LicenseDetails details = new LicenseDetails("edge", "c2lnbmF0dXJl", "service-1");
    private HttpServer server;

    private ActivationService activation(HttpServer server) {
        this.server = server;
        // The port is read back from the bound server because the tests start servers on port 0
        // and let the system choose; both client timeouts are 5000 ms.
        String url = "http://localhost:" + server.getAddress().getPort();
        return BintrayProClientFactory.create(HttpClients.createDefault(), url, 5000, 5000).licenseHandle().activation();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, freeing its port before the next test.
        server.stop(0);
    }

    private static LicenseActivationKey key(String data, String signature) {
        // Both parts become Base64 of their UTF-8 text, which contains no quotes, so splicing them
        // into the JSON unescaped is sound.
        String json = "{\"data\":\"" + Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + Base64.encodeBase64String(signature.getBytes(StandardCharsets.UTF_8)) + "\"}";
        return LicenseActivationKey.fromBytes(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void activationIsRefusedByTheStandIn() throws Exception {
        ActivationService activation = activation(ActivationServerStub.start(0));
        LicenseException refused = assertThrows(LicenseException.class, () -> activation.activate(details));
        // The stub answers the activation path with 404, which the client is expected to report as
        // licenseNotExists.
        assertEquals(LicenseException.Reason.licenseNotExists, refused.getReason());
    }

    @Test
    public void blankDetailsAreRejected() throws Exception {
        ActivationService activation = activation(ActivationServerStub.start(0));
        // A signature consisting of a single space is expected to fail validation as blank.
        assertThrows(ValidationException.class, () -> activation.activate(new LicenseDetails("edge", " ", "service-1")));
    }

    @Test
    public void keyNotSignedByTheServerIsInvalid() throws Exception {
        ActivationService activation = activation(ActivationServerStub.start(0));
        // The data repeats the shared details' product id, signature and service id, so those
        // fields do not differ from the details being validated against.
        String data = "{\"productId\":\"edge\",\"signature\":\"c2lnbmF0dXJl\",\"serviceId\":\"service-1\","
                + "\"dateCreated\":" + System.currentTimeMillis() + ",\"activationExpiry\":4102444800000}";
        // A genuine GPG signature, but made over different content by the test key rather than the
        // server's key, so it cannot pass.
        LicenseActivationKey key = key(data, GpgSignatureVerifierTest.resource("content.sig.asc"));
        assertEquals(ActivationKeyValidationResult.invalidKey, activation.validate(key, details));
        LicenseActivationKey noKey = LicenseActivationKey.fromBytes("not a key".getBytes(StandardCharsets.UTF_8));
        // Bytes that are not key JSON at all are also expected to give invalidKey rather than an
        // exception.
        assertEquals(ActivationKeyValidationResult.invalidKey, activation.validate(noKey, details));
    }

    @Test
    public void createdDateIsReadFromTheKey() throws Exception {
        ActivationService activation = activation(ActivationServerStub.start(0));
        // The signature "none" cannot verify, yet the date is expected back, so reading the
        // creation date does not depend on the signature.
        assertEquals(1700000000000L, activation.getCreatedDate(key("{\"dateCreated\":1700000000000}", "none")));
    }

    @Test
    public void refusalStatusesMapToReasons() throws Exception {
        // A one-element array lets the handler lambda see each status the loop sets, since a
        // lambda can only capture effectively final locals.
        int[] status = new int[1];
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // A length of -1 sends the status line with no response body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        refusing.start();
        ActivationService activation = activation(refusing);
        // Paired with reasons by index: 409 maps to licenseInUse, 403 to licenseIsBlacklisted, 503
        // to serviceUnavailable and 412 to error.
        int[] statuses = {409, 403, 503, 412};
        LicenseException.Reason[] reasons = {LicenseException.Reason.licenseInUse,
                LicenseException.Reason.licenseIsBlacklisted, LicenseException.Reason.serviceUnavailable,
                LicenseException.Reason.error};
        for (int i = 0; i < statuses.length; i++) {
            status[0] = statuses[i];
            assertEquals(reasons[i], assertThrows(LicenseException.class, () -> activation.activate(details)).getReason());
        }
    }
}
