/*
 * Checks UserRepository against the servers that TestServers provides: users made by its fixture
 * are found by name, ID and caller-ID code, set online and offline, checked for allowed IMEIs, and
 * given presence and join statuses. Most steps then read the backing store directly (SQL tables
 * vbPin and vbCallerID, Redis keys named after the user, the CQL table vbPinInfo) to show where
 * the repository's data lands. A second test fixes what each lookup returns for a name never
 * added.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.cql.Row;
import com.elvalio.common.constants.websocket.MessageConstants.BASIC_STATUS;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.TestServers;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UsersTest {
    @Test
    void usersAreFoundMappedAndTracked() throws Exception {
        UserRepository users = TestServers.users();
        RedisConnector redis = TestServers.redis();
        String alice = unique("alice"), bob = unique("bob");
        // The two IMEIs given here are the set that getAllowedIMEIs must return below; bob gets
        // none.
        long aliceID = TestServers.addUser(alice, "imei-a1", "imei-a2");
        long bobID = TestServers.addUser(bob);

        UserDTO dto = users.getUserDTOByUsername(alice);
        assertEquals(aliceID, dto.getAccountID());
        // The fixture's password is "pw" plus the account ID, so an ID of 7 must come back as
        // "pw7".
        assertEquals("pw" + aliceID, dto.getPassword());
        assertEquals("hi", dto.getNote());
        assertEquals(bob, users.getUserDTOByAccountID(bobID).getUsername());
        // Found by its caller-ID code, the user still maps back to its own username.
        String code = unique("cid");
        TestServers.sql("INSERT INTO vbCallerID VALUES (?, ?)", bobID, code);
        assertEquals(bobID, users.getUserDTOByUsername(code).getAccountID());
        assertEquals(bob, users.getUsernameByAccountID(String.valueOf(bobID)));
        // Three names, one never added, give two DTOs: an unknown name adds no entry to the
        // result.
        assertEquals(2, users.getUserDTOsByUsernames(new String[]{alice, bob, unique("nobody")}).size());
        assertEquals(String.valueOf(bobID), users.getAccountIDByUsername(bob));
        assertEquals(alice, users.getUsernameByAccountID(String.valueOf(aliceID)));
        assertEquals(List.of(String.valueOf(aliceID), String.valueOf(bobID)), users.getAccountIDByUsername(new String[]{alice, bob}));
        assertEquals(List.of(alice), users.getUsernameByAccountID(new String[]{String.valueOf(aliceID)}));
        assertTrue(users.isValidUser(alice));

        users.setOnlineStatus(alice, BASIC_STATUS.BASIC_STATUS_ONLINE, 60_000, "dev1");
        assertTrue(users.isUserOnline(alice));
        // The device list is checked through eventually rather than read once, unlike the online
        // flag just above.
        assertTrue(eventually(() -> users.getUserPublishedDevices(alice).contains("dev1")));
        assertTrue(users.isUserDevicePublished(alice, "dev1"));
        TestServers.redisWritesLanded();
        // A positive PTTL means the key exists and has an expiry; Redis gives -1 for a key with no
        // expiry and -2 for no key.
        assertTrue(redis.getJedisCluster().pttl(alice + ":presence:published_devices") > 0);
        users.setOnlineStatus(alice, BASIC_STATUS.BASIC_STATUS_OFFLINE, 60_000, "dev1");
        assertFalse(users.isUserOnline(alice));
        assertTrue(eventually(() -> !users.getUserPublishedDevices(alice).contains("dev1")));

        // Besides returning the fixture's IMEIs, this call must leave the same set in the Redis
        // key read after redisWritesLanded.
        assertEquals(Set.of("imei-a1", "imei-a2"), users.getAllowedIMEIs(alice, true));
        TestServers.redisWritesLanded();
        assertEquals(Set.of("imei-a1", "imei-a2"), redis.smembers(alice + ":presence:allowed_imeis"));
        assertTrue(users.isIMEIAllowed(alice, "imei-a2", false));
        assertFalse(users.isIMEIAllowed(alice, "imei-x", false));

        users.updateUserPresenceInfo(alice, "busy", "dev1", 1234L);
        ((UserRepositoryRDBMS) users).flushPendingUpdates();
        assertTrue(eventually(() -> "busy".equals(TestServers.queryString("SELECT onlineStatus FROM vbPin WHERE pinNO = ?", alice))));
        // The note is changed in SQL, not through the repository, so the DTO read after
        // reloadUserInfoFromDB must show it, and the presence values set above must survive the
        // reload.
        TestServers.sql("UPDATE vbPin SET note = ? WHERE pinNO = ?", "changed", alice);
        users.reloadUserInfoFromDB(alice);
        UserDTO reloaded = users.getUserDTOByUsername(alice);
        assertEquals("changed", reloaded.getNote());
        assertEquals("busy", reloaded.getAvailabilityStatus());
        assertEquals(1234L, reloaded.getLastPublishTime());

        users.updateUserJoinPushNotificationStatus(aliceID, (short) 1);
        assertEquals(1, users.getUserJoinPushNotificationStatus(aliceID));
        users.updateUserJoinWelcomeEmailStatus(aliceID, 2);
        assertEquals(2, users.getUserJoinWelcomeEmailStatus(aliceID));
        assertTrue(eventually(() -> {
            // The status is read from the CQL table as a short; a missing row counts as not yet
            // written.
            Row row = TestServers.cqlRow("SELECT pinJoinWelcomeEmailStatus FROM vbPinInfo WHERE pinAccountID = ?", aliceID);
            return row != null && row.getShort(0) == 2;
        }));
    }

    /**
     * Each lookup has its own answer for an unknown name: null for the DTO and string ID, -1 for
     * the long ID, false for the checks, and an empty set, not null, for IMEIs.
     */
    @Test
    void unknownUsersResolveToNothing() throws Exception {
        UserRepository users = TestServers.users();
        String nobody = unique("nobody");
        assertNull(users.getUserDTOByUsername(nobody));
        assertNull(users.getAccountIDByUsername(nobody));
        assertEquals(-1, users.getAccountIDByUsernameLong(nobody));
        assertFalse(users.isValidUser(nobody));
        assertFalse(users.isUserOnline(nobody));
        assertTrue(users.getAllowedIMEIs(nobody, true).isEmpty());
    }
}
