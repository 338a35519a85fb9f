/*
 * Integration check of BuddyRepository against Redis, Cassandra and SQL. Contacts become buddies
 * or pending buddies, privacy fields are read, blocked and reread after cache invalidation, and
 * buddies are removed. The Redis buddy set is then rebuilt from the table. Many writes land in the
 * background, so reads sit inside eventually or follow the TestServers waits for queued Redis and
 * Cassandra work.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.cql.Row;
import com.elvalio.common.TestServers;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.repository.BuddyRepository.BuddyPrivacy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BuddiesTest {

    static BuddyRepository buddies() throws Exception {
        return BuddyRepository.getInstance(TestServers.users(), TestServers.redis(), TestServers.cassandra());
    }

    /**
     * Turns a null result or any exception into an empty set, so a read made before the data lands
     * just makes eventually poll again.
     */
    static Set<String> safe(java.util.concurrent.Callable<Set<String>> call) {
        try {
            Set<String> result = call.call();
            return result == null ? Set.of() : result;
        } catch (Exception e) {
            return Set.of();
        }
    }

    @Test
    void contactsBecomeBuddiesWithPrivacy() throws Exception {
        BuddyRepository buddies = buddies();
        // stranger and later never get user rows, so they can only end up pending.
        String alice = unique("alice"), bob = unique("bob"), carol = unique("carol"), stranger = unique("555"), later = unique("556");
        String aliceID = String.valueOf(TestServers.addUser(alice));
        long bobID = TestServers.addUser(bob);
        String carolID = String.valueOf(TestServers.addUser(carol));

        HashMap<String, String> names = new HashMap<>(Map.of(bob, "Bob", carol, "Carol"));
        // Of the three contacts, only the two with user rows come back as found; the stranger
        // lands in both pending lists.
        Set<UserDTO> found = buddies.processContactsAndAddBuddyList(alice, new String[]{bob, carol, stranger}, names);
        assertEquals(Set.of(bob, carol), found.stream().map(UserDTO::getUsername).collect(Collectors.toSet()));
        assertTrue(eventually(() -> Set.of(bob, carol).equals(safe(() -> buddies.getUserBuddyList(alice)))));
        assertTrue(eventually(() -> safe(() -> buddies.getUserPendingBuddyList(alice)).contains(stranger)));
        assertTrue(eventually(() -> safe(() -> buddies.getPendingBuddyList(alice)).contains(stranger)));
        // A later call adds to the pending buddies in the table; it does not replace them.
        buddies.processContactsAndAddBuddyList(alice, new String[]{later}, new HashMap<>());
        // Waits out the queued Cassandra tasks so the table read sees the second write.
        TestServers.cassandraTasksDone();
        assertEquals(Set.of(stranger, later), TestServers.cqlRow("SELECT pbiPendingBuddyList FROM vbPendingBuddyInfo WHERE pbiUserAccountID = ?",
                aliceID).getSet(0, String.class));

        // The rows are written in the background; wait for them, then check they allow all, before blocking.
        assertTrue(eventually(() -> "0".equals(buddies.getBuddyPrivacyInfoMap(alice, bob, true).get(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName))));
        Map<String, String> privacy = buddies.getBuddyPrivacyInfoMap(alice, bob, false);
        assertEquals("0", privacy.get(BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName));
        // With the status field at "0", isPrivacyAllowed gives true.
        assertTrue(BuddyRepository.isPrivacyAllowed(privacy, BuddyPrivacy.STATUS_BLOCKED_FIELD));
        buddies.updateBuddyPrivacyStatus(alice, Set.of(bob), BuddyRepository.BLOCK, BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD);
        // Right after the update, the blocked buddy reads 1 and carol, who was not in the set,
        // reads 0.
        assertEquals(1, buddies.isBuddyPrivacyBlocked(alice, bob, BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD));
        assertEquals(0, buddies.isBuddyPrivacyBlocked(alice, carol, BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD));
        assertTrue(eventually(() -> safe(() -> buddies.getAllPrivacyBlockedBuddySet(alice)).equals(Set.of(bob))));
        // Dropping the cached entry makes the next read load the map again, which now holds "1".
        buddies.invalidatePrivacyInfoInCache(alice, bob);
        assertEquals("1", buddies.getBuddyPrivacyInfoMap(alice, bob, true).get(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName));

        Set<UserDTO> removed = buddies.processAndRemoveBuddyList(alice, new String[]{carol});
        // Only carol comes back, the one buddy named for removal.
        assertEquals(Set.of(carol), removed.stream().map(UserDTO::getUsername).collect(Collectors.toSet()));
        assertTrue(eventually(() -> Set.of(bob).equals(safe(() -> buddies.getUserBuddyList(alice)))));

        // From the table alone, the list refills the Redis set of buddy account IDs.
        assertTrue(eventually(() -> TestServers.cqlRow("SELECT biBuddyName FROM vbBuddyInfo WHERE biUserAccountID = ? AND biBuddyUserAccountID = ?",
                aliceID, carolID) == null));
        // Waits out the queued Redis writes so none of them refills the set after it is deleted.
        TestServers.redisWritesLanded();
        TestServers.redis().del(aliceID + ":subscribe:buddy_set");
        // With the set gone, the list comes from vbBuddyInfo, where carol's row is already
        // deleted, so only bob remains.
        assertEquals(Set.of(bob), buddies.getUserBuddyList(alice));
        TestServers.redisWritesLanded();
        // The rebuilt set holds account IDs, not usernames.
        assertEquals(Set.of(String.valueOf(bobID)), TestServers.redis().smembers(aliceID + ":subscribe:buddy_set"));
    }

    @Test
    void unknownUserHasNoBuddies() throws Exception {
        // A user with no account gives null rather than an empty set.
        assertNull(buddies().processContactsAndAddBuddyList(unique("nobody"), new String[]{"1"}, new HashMap<>()));
    }
}
