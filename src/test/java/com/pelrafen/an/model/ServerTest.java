/*
 * Checks the round trip of a Server through its share URI. A server built from a name, an address
 * and credentials, then given an id, turns into a URI whose scheme is "serverurl" followed by its
 * own scheme. Server.create(URI) reads back the name, scheme, host, port, login, password and id,
 * and "&", "=" and "%" survive in the name and the cloud token. A second test covers a colon
 * inside the password and the port taken when a shared address has none.
 */
package com.pelrafen.an.model;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class ServerTest {

    @Test
    public void sharedServerIsReadBackWithItsCredentials() throws Exception {
        Server server = Server.create("Office", "https://127.0.0.1:8443/asip", "admin", "secret");
        // The id is set after create, so the check on back.getId() shows that the id travels
        // inside the share URI.
        server.setId(7L);
        URI shared = server.getShareUri();
        assertEquals("serverurlhttps", shared.getScheme());

        Server back = Server.create(shared);
        assertEquals("Office", back.getName());
        assertEquals("https", back.getScheme());
        assertEquals("127.0.0.1", back.getHost());
        assertEquals(8443, back.getPort());
        assertEquals("admin", back.getUserInfoLogin());
        assertEquals("secret", back.getUserInfoPassword());
        assertEquals(Long.valueOf(7), back.getId());

        // "&", "=" and "%" in the name and the token come back whole.
        server.setName("R&D=100%");
        server.setCloudAuthToken("t=1&u=2");
        back = Server.create(server.getShareUri());
        assertEquals("R&D=100%", back.getName());
        assertEquals("t=1&u=2", back.getCloudAuthToken());
    }

    @Test
    public void aPasswordMayHoldAColonAndASharedAddressWithoutPortGetsTheDefaultOne() throws Exception {
        Server server = Server.create("Office", "127.0.0.1", "admin", "se:cret");
        assertEquals("admin", server.getUserInfoLogin());
        assertEquals("se:cret", server.getUserInfoPassword());
        assertEquals(443, Server.create("Office", "serverurlhttps://127.0.0.1/asip", "admin", "").getPort());
    }
}
