/*
 * Exercises three repositories against the live test servers: push tokens stored per user and
 * device, video conferences tracked by conference ID, by group and by the users still to join, and
 * billing clients with their details, balances and pin rows. Writes to Redis and the tables partly
 * land in the background, so some checks poll with eventually before reading again. To test the
 * database path, the Redis key and the node cache are cleared before a read. The client test
 * follows one account through add, update, status change, recharge, deduction, soft and hard drop
 * and recovery, then repeats drop and recovery for a client without a pin row.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.cql.Row;
import com.elvalio.common.TestServers;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.ClientBalanceDTO;
import com.elvalio.common.dto.ClientDTO;
import com.elvalio.common.dto.ClientDetailsDTO;
import com.elvalio.common.dto.VideoConfDTO;
import com.elvalio.common.dto.VideoConfMemberDTO;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PushVideoClientTest {

    @Test
    void pushTokensAreStoredReadAndDeleted() throws Exception {
        RedisConnector redis = TestServers.redis();
        PushSenderRepository push = PushSenderRepository.getInstance(TestServers.redis(), TestServers.cassandra());
        String user = unique("u");
        push.updateOrInsertPushToken(user, "d1", "token-1");
        push.updateOrInsertPushToken(user, "d2", "token-2");
        // A second token for the same user and device replaces the first, so d1 reads token-1b and
        // only two devices remain.
        push.updateOrInsertPushToken(user, "d1", "token-1b");
        assertEquals("token-1b", push.getPushToken(user, "d1"));
        assertEquals(Map.of("d1", "token-1b", "d2", "token-2"), push.getPushTokens(user));
        // The delete reaches Redis and the table in the background; a read before both have it
        // would put the token back into Redis.
        push.deletePushToken(user, "d2");
        // The check needs both the Redis hash field and the table row gone before reading again.
        assertTrue(eventually(() -> redis.hget(user + ":pushurl:user", "d2") == null && TestServers.cqlRow(
                "SELECT pnPushURL FROM vbPushNotificationURL WHERE pnUserName = ? AND pnDeviceID = ?", user, "d2") == null));
        // Once both stores lack the token, the single read gives null and the map holds only d1.
        assertNull(push.getPushToken(user, "d2"));
        assertEquals(Map.of("d1", "token-1b"), push.getPushTokens(user));
    }

    /**
     * Builds a member entry whose member ID is the account ID as a string, with the given status.
     */
    static VideoConfMemberDTO member(long accountID, short status) {
        VideoConfMemberDTO member = new VideoConfMemberDTO();
        member.setMemberID(String.valueOf(accountID));
        member.setMemeberStatus(status);
        return member;
    }

    @Test
    void conferencesRunAndEnd() throws Exception {
        RedisConnector redis = TestServers.redis();
        VideoConfRepository conferences = VideoConfRepository.getInstance(TestServers.redis(), TestServers.cassandra(), TestServers.users());
        String alice = unique("alice"), bob = unique("bob");
        long aliceID = TestServers.addUser(alice), bobID = TestServers.addUser(bob);
        String groupID = unique("g");

        VideoConfDTO conference = new VideoConfDTO();
        // getNewConfID returns an object, and its string form becomes the conference ID.
        conference.setConferenceID(conferences.getNewConfID().toString());
        conference.setGroupID(groupID);
        conference.setInitiator(alice);
        conference.setInitiationTime(System.currentTimeMillis());
        conference.setStartTime(System.currentTimeMillis());
        // Members are keyed by user name; alice has joined, while bob has only been notified.
        conference.getStatusByMember().put(alice, member(aliceID, VideoConfMemberDTO.STATUS_JOINED));
        conference.getStatusByMember().put(bob, member(bobID, VideoConfMemberDTO.STATUS_NOTIFICATION_SENT));
        conferences.createConferenceInfo(conference);

        assertEquals(groupID, conferences.getConferenceInfo(conference.getConferenceID()).getGroupID());
        assertEquals(conference.getConferenceID(), conferences.getConferenceInfoByGroupID(groupID).getConferenceID());
        // After creation bob's running conferences contain the group ID.
        assertTrue(conferences.getRunningConferencesByUser(bob).contains(groupID));

        VideoConfMemberDTO joined = member(bobID, VideoConfMemberDTO.STATUS_JOINED);
        conference.getStatusByMember().put(bob, joined);
        // The first update passes the member whose status changed; the second passes null, after
        // the end time has been set.
        conferences.updateConfStatus(conference, joined);
        conference.setEndTime(System.currentTimeMillis());
        // Once the conference has an end time, this update leads to the group being taken out of
        // bob's running set.
        conferences.updateConfStatus(conference, null);
        // This node reads the new state at once, not its older cached copy.
        assertEquals(conference.getEndTime(), conferences.getConferenceInfo(conference.getConferenceID()).getEndTime());
        assertEquals(VideoConfMemberDTO.STATUS_JOINED, conferences.getConferenceInfoByGroupID(groupID).getStatusByMember().get(bob).getMemeberStatus());
        String running = bob + ":user:running_v_conference_set";
        // The set is changed in Redis in the background, so the check polls before asking the
        // repository again.
        assertTrue(eventually(() -> !redis.smembers(running).contains(groupID)));
        assertTrue(!conferences.getRunningConferencesByUser(bob).contains(groupID));

        // From the database alone: both members joined, and the conference has ended.
        TestServers.redis().del(conference.getConferenceID() + ":v_conference:id");
        conferences.videoConfCache.invalidateAll();
        VideoConfDTO stored = conferences.getConferenceInfo(conference.getConferenceID());
        assertEquals(conference.getEndTime(), stored.getEndTime());
        assertEquals(VideoConfMemberDTO.STATUS_JOINED, stored.getStatusByMember().get(bob).getMemeberStatus());
        // The group-to-conference key is removed in the background, hence the polling check.
        conferences.removeConferenceFromMapByGroupID(groupID);
        assertTrue(eventually(() -> redis.get(groupID + ":v_conference:group_id") == null));
    }

    @Test
    void unknownConference() throws Exception {
        VideoConfRepository conferences = VideoConfRepository.getInstance(TestServers.redis(), TestServers.cassandra(), TestServers.users());
        // A fresh ID that was never used for a conference, and a group that never had one, both
        // give null.
        assertNull(conferences.getConferenceInfo(conferences.getNewConfID().toString()));
        assertNull(conferences.getConferenceInfoByGroupID(unique("g")));
    }

    /**
     * Returns the pin's deleted flag as text, or null when no pin row exists for that number.
     */
    static String pinDeleted(String pinNO) throws Exception {
        Row row = TestServers.cqlRow("SELECT pinIsDeleted FROM vbPin WHERE pinNO = ?", pinNO);
        return row == null ? null : String.valueOf(row.getShort(0));
    }

    @Test
    void clientsAreAddedChangedDroppedAndCharged() throws Exception {
        ClientRepository clients = ClientRepository.getInstance(TestServers.redis(), TestServers.cassandra(), TestServers.users());
        String username = unique("client");
        long accountID = TestServers.addUser(username);
        ClientDTO client = new ClientDTO();
        client.setAccountID(accountID);
        client.setCustomerID(unique("customer"));
        client.setBillingPassword("secret");
        client.setStatus(1);
        client.setRatePlanID(7);
        client.setProxyMedia(true);
        ClientDetailsDTO details = new ClientDetailsDTO();
        details.setClientAccountID(accountID);
        details.setCustomerName("Customer");
        details.setClientCommission(2.5);
        ClientBalanceDTO balance = new ClientBalanceDTO();
        balance.setAccountID(accountID);
        balance.setBalance(100);
        balance.setCreditLimit(10);
        assertTrue(clients.addClient(client, details, balance));
        // Adding the same client a second time throws IllegalArgumentException instead of
        // returning false.
        assertThrows(IllegalArgumentException.class, () -> clients.addClient(client, details, balance));

        assertEquals(client.getCustomerID(), clients.getClientDTO(accountID).getCustomerID());
        assertTrue(clients.getClientDTO(accountID).isProxyMedia());
        assertEquals(2.5, clients.getClientDetailsDTO(accountID).getClientCommission());
        assertEquals(100, clients.getClientBalanceDTO(accountID).getBalance());

        client.setMaxCalls(3);
        details.setPasswordChangeOption(1);
        balance.setThresholdAmount(5);
        assertTrue(clients.updateClient(client, details, balance));
        assertEquals(3, clients.getClientDTO(accountID).getMaxCalls());
        assertEquals(1, clients.getClientDetailsDTO(accountID).getPasswordChangeOption());
        assertEquals(5, clients.getClientBalanceDTO(accountID).getThresholdAmount());
        assertTrue(clients.updateClientStatus(0, accountID));
        assertEquals(0, clients.getClientDTO(accountID).getStatus());

        ClientBalanceDTO amount = new ClientBalanceDTO();
        amount.setAccountID(accountID);
        amount.setBalance(20);
        amount.setCreditLimit(5);
        // Recharging adds both amounts: the balance goes from 100 to 120 and the credit limit from
        // 10 to 15.
        assertTrue(clients.recharge(amount));
        assertEquals(120, clients.getClientBalanceDTO(accountID).getBalance());
        assertEquals(15, clients.getClientBalanceDTO(accountID).getCreditLimit());
        amount.setBalance(150);
        // Deducting 150 from a balance of 120 leaves -30.
        assertTrue(clients.deduct(amount));
        // Nothing keeps a deduction from going below zero.
        assertEquals(-30, clients.getClientBalanceDTO(accountID).getBalance());

        // A soft drop flags the client and its pin as deleted, and recoverClient clears both
        // flags.
        assertTrue(clients.dropClient(accountID, false));
        assertEquals("1", pinDeleted(username));
        assertEquals(1, clients.getClientDTO(accountID).getDeleted());
        assertTrue(clients.recoverClient(accountID));
        assertEquals("0", pinDeleted(username));
        assertEquals(0, clients.getClientDTO(accountID).getDeleted());
        // A drop with true renames the customer ID to the user name followed by an underscore. The
        // pin row under the old name goes away, and a pin row under the new name is flagged
        // deleted.
        assertTrue(clients.dropClient(accountID, true));
        String renamed = clients.getClientDTO(accountID).getCustomerID();
        assertTrue(renamed.startsWith(username + "_"));
        assertNull(pinDeleted(username));
        assertEquals("1", pinDeleted(renamed));
        // An account ID with no client gives null.
        assertNull(clients.getClientDTO(accountID + 100_000));

        // A client added with no pin is dropped and recovered all the same.
        ClientDTO bare = new ClientDTO();
        // This account has no user added for it, so there is no pin row; the details and balance
        // objects are reused with the new account ID.
        bare.setAccountID(accountID + 200_000);
        bare.setCustomerID(unique("bare"));
        details.setClientAccountID(bare.getAccountID());
        balance.setAccountID(bare.getAccountID());
        // Add, drop and recover all still return true, and the deleted flag moves from 1 back to
        // 0.
        assertTrue(clients.addClient(bare, details, balance));
        assertTrue(clients.dropClient(bare.getAccountID(), false));
        assertEquals(1, clients.getClientDTO(bare.getAccountID()).getDeleted());
        assertTrue(clients.recoverClient(bare.getAccountID()));
        assertEquals(0, clients.getClientDTO(bare.getAccountID()).getDeleted());
    }
}
