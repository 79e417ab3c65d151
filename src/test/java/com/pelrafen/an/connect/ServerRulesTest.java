/*
 * Checks the Server rules that connecting relies on: which kind a version string names, how
 * version strings compare, and when a server counts as failed. The kind and version tests first
 * register the build's name aliases through a static setter on Server. withVersion builds a server
 * and stores the given version string. Storing a string of no known kind throws.
 */
package com.pelrafen.an.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrafen.an.BuildConfig;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerKind;

import org.junit.Test;

/** The rules connecting rests on: the kind a version probe names, and version comparison. */
public class ServerRulesTest {

    private static Server withVersion(String version) throws Exception {
        Server server = Server.create("S", "http://127.0.0.1:1/", "demo", "demo");
        server.setServerVersion(version);
        return server;
    }

    @Test
    public void kindComesFromTheNameTheProbeAnswers() {
        Server.setServerNameAliases(BuildConfig.SERVER_NAME_AXXONNEXT, BuildConfig.SERVER_NAME_INTELLECT);
        // The alias must begin the string; the version follows after a space.
        assertEquals(ServerKind.AxxonNext, Server.getServerKind(BuildConfig.SERVER_NAME_AXXONNEXT[0] + " 4.4.0.9000"));
        for (String alias : BuildConfig.SERVER_NAME_INTELLECT)
            assertEquals(ServerKind.Intellect, Server.getServerKind(alias + " 4.10.0"));
        assertEquals(ServerKind.Unknown, Server.getServerKind("Recorder 2.1"));
        // A leading space before the name is enough to make the kind Unknown.
        assertEquals(ServerKind.Unknown, Server.getServerKind(" " + BuildConfig.SERVER_NAME_AXXONNEXT[0]));
        assertEquals(ServerKind.Unknown, Server.getServerKind(null));
    }

    @Test
    public void versionsCompareNumberByNumber() throws Exception {
        Server.setServerNameAliases(BuildConfig.SERVER_NAME_AXXONNEXT, BuildConfig.SERVER_NAME_INTELLECT);
        String name = BuildConfig.SERVER_NAME_AXXONNEXT[0];
        assertTrue(withVersion(name + " 4.0.2.4494").isServerVersionGreaterOrEqualTo("4.0.2.4494"));
        assertFalse(withVersion(name + " 4.0.2.4493").isServerVersionGreaterOrEqualTo("4.0.2.4494"));
        // Versions compare as numbers, not as text: 10 beats 9 in the second place, though "4.10"
        // sorts below "4.9" as a string.
        assertTrue(withVersion(name + " 4.10").isServerVersionGreaterOrEqualTo("4.9.9.9999"));
        // A slash between name and version is accepted as well as a space.
        assertTrue(withVersion(name + "/4.1").isServerVersionGreaterOrEqualTo("4.0.2.4494"));
        assertFalse(withVersion(name + "/3.6.3.213").isServerVersionGreaterOrEqualTo("4.0"));
        assertTrue(withVersion(name + " 3.6.3.213").hasBoundaryDashBug());
        assertFalse(withVersion(name + " 3.6.3.214").hasBoundaryDashBug());
        assertFalse(withVersion(BuildConfig.SERVER_NAME_INTELLECT[0] + " 3.0").hasBoundaryDashBug());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aVersionOfNoKnownKindIsNotKept() throws Exception {
        Server.setServerNameAliases(BuildConfig.SERVER_NAME_AXXONNEXT, BuildConfig.SERVER_NAME_INTELLECT);
        // setServerVersion throws because no alias matches "Recorder".
        withVersion("Recorder 2.1");
    }

    @Test
    public void aServerFailsAfterThreeFailedConnections() throws Exception {
        Server server = Server.create("S", "http://127.0.0.1:1/", "demo", "demo");
        // Two failures stay below the limit; the third marks the server failed.
        for (int i = 0; i < 2; i++) server.incrementFailedToConnect();
        assertFalse(server.isFailed());
        server.incrementFailedToConnect();
        assertTrue(server.isFailed());
        // Passing null resets the count, so the server is no longer failed.
        server.setFailedToConnect(null);
        assertFalse(server.isFailed());
    }
}
