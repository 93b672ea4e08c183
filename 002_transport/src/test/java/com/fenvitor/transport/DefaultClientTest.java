/*
 * Checks DefaultClient behaviour that needs no server, or only a tiny local one: a zero-size
 * download, the once-per-minute login throttle driven by the lastLoginTime field, and that a
 * refused login leaves the credential provider's token unchanged.
 */
package com.fenvitor.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.LoginRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultClientTest {
    /**
     * The configuration is null; the tests using this client never reach the network, as the
     * still-empty endpoint in the first test shows.
     */
    private final DefaultClient client = new DefaultClient(
            new DefaultCredentialProvider(new TokenCredentials("X-JWT-TOKEN", "jwt")), null);

    @Test
    void zeroSizeDownloadCreatesEmptyFileWithoutRequest(@TempDir Path dir) throws Throwable {
        Path file = dir.resolve("empty.txt");
        DownloadFileRequest request = new DownloadFileRequest();
        request.setTempDownloadFile(file.toString());
        // Without a total size the request is handled as zero-size: an empty file is created and
        // the endpoint is never filled in.
        assertTrue(client.downloadFile(request).isSuccessful());
        assertEquals(0, Files.size(file));
        assertNull(request.getEndpoint());
        // an existing file is kept and still reported as downloaded
        Files.write(file, new byte[]{1});
        assertTrue(client.downloadFile(request).isSuccessful());
        assertEquals(1, Files.size(file));
    }

    @Test
    void loginAllowedOncePerMinute() {
        // The first check claims the slot and records the time, so an immediate second check
        // fails. A login 59 s ago is still inside the minute; 61 s ago is past it.
        assertTrue(client.canLogin());
        assertFalse(client.canLogin());
        client.lastLoginTime.set(System.currentTimeMillis() - 59_000);
        assertFalse(client.canLogin());
        client.lastLoginTime.set(System.currentTimeMillis() - 61_000);
        assertTrue(client.canLogin());
    }

    @Test
    void failedLoginKeepsTheToken() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // HTTP 200 with envelope code 500 makes the login unsuccessful without any transport
            // error.
            byte[] body = "{\"code\":500,\"message\":\"busy\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        DefaultCredentialProvider provider = new DefaultCredentialProvider(new TokenCredentials("X-JWT-TOKEN", "jwt"));
        ClientConfiguration config = new ClientConfiguration();
        config.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
        try {
            assertFalse(new DefaultClient(provider, config).login(new LoginRequest()).isSuccessful());
            // The provider still holds the original token after the failed login.
            assertEquals("jwt", provider.getCredentials().getToken());
        } finally {
            server.stop(0);
        }
    }
}
