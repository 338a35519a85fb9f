/*
 * Integration checks of the E2E repositories against Redis and Cassandra. Devices with one-time
 * keys are added per account and read from cache and table. Sessions are created between devices
 * and removed, login times are stored, and devices are deleted by account and IMEI or by IMEI
 * alone. A second test takes E2E messages through insert, status reads and a status update. Writes
 * land in the background, so table checks poll through cqlRow and eventually, and e2eSafe turns a
 * failing read into false so polling goes on.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.TestServers;
import com.elvalio.common.dto.E2EDeviceDTO;
import com.elvalio.common.dto.E2EMessageDTO;
import com.elvalio.common.dto.E2ESessionDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

class E2ETest {

    static E2ERepository e2e() throws Exception {
        return E2ERepository.getInstance(TestServers.redis(), TestServers.cassandra(), TestServers.users());
    }

    /**
     * Each device gets a unique IMEI and device ID under the given account, with fixed key
     * strings.
     */
    static E2EDeviceDTO device(String accountID) {
        E2EDeviceDTO device = E2EDeviceDTO.getInstance();
        device.setAccountID(accountID);
        device.setDeviceIMEI(unique("imei"));
        device.setDeviceID(unique("dev"));
        device.setIdentityKey("idk");
        device.setSignatureKey("sig");
        device.setSignPreKey("spk");
        device.setDescription("phone");
        device.setTimeStamp(System.currentTimeMillis());
        return device;
    }

    /**
     * Swallows lookup errors as null so the method works as a polling condition.
     */
    static E2EDeviceDTO stored(E2ERepository e2e, E2EDeviceDTO device) {
        try {
            return e2e.getDeviceDTOByAccIDAndIMEI(device.getAccountID(), device.getDeviceIMEI());
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void devicesAndSessions() throws Exception {
        E2ERepository e2e = e2e();
        String alice = String.valueOf(TestServers.addUser(unique("alice")));
        String bob = String.valueOf(TestServers.addUser(unique("bob")));
        E2EDeviceDTO phone = device(alice), tablet = device(alice), bobPhone = device(bob);
        for (E2EDeviceDTO device : List.of(phone, tablet, bobPhone)) {
            // Each device is stored with the same three one-time keys, k1 to k3.
            assertTrue(e2e.addNewDeviceDTOAndRemoveSessions(device, List.of("k1", "k2", "k3")));
        }
        for (E2EDeviceDTO device : List.of(phone, tablet, bobPhone)) {
            assertTrue(eventually(() -> TestServers.cqlRow("SELECT udID FROM e2eUserDevices WHERE udPinAccountID = ? AND udDeviceImei = ?",
                    device.getAccountID(), device.getDeviceIMEI()) != null));
        }
        assertEquals("idk", stored(e2e, phone).getIdentityKey());
        // alice owns the phone and the tablet, so 2; bob's phone is under his own account.
        assertEquals(2, e2e.getDeviceListByAccID(alice).size());
        // Read from the table alone, a device keeps its device and account IDs.
        TestServers.redis().delAsync(alice + ":e2eDevice");
        TestServers.redisWritesLanded();
        e2e.e2eDeviceCache.invalidateAll();
        E2EDeviceDTO fromTable = stored(e2e, phone);
        assertEquals(phone.getDeviceID(), fromTable.getDeviceID());
        assertEquals(alice, fromTable.getAccountID());
        assertTrue(eventually(() -> e2e.getLastE2EDeviceLoginTime(Long.parseLong(alice)) > 0));

        // With three keys stored, the check is true at 3 and false at 2; the unknown-device test
        // shows 0 keys passing at 0, so it holds when the count is at most the threshold.
        assertTrue(eventually(() -> e2eSafe(() -> e2e.checkDeviceOtpKeyThreshold(phone.getDeviceIMEI(), 3)) && !e2eSafe(() -> e2e.checkDeviceOtpKeyThreshold(phone.getDeviceIMEI(), 2))));
        // Adding two keys to the three stored returns the new count, 5.
        assertEquals(5, e2e.addOtpKeyByDeviceIMEI(phone.getDeviceIMEI(), new String[]{"k4", "k5"}));

        E2ESessionDTO session = e2e.createSession(bobPhone, phone);
        assertNotNull(session);
        assertEquals(phone.getDeviceIMEI(), session.getDestDeviceIMEI());
        // k5, the last key added, is the one the session takes as its destination key.
        assertEquals("k5", session.getDestOTPK());
        // Reading back by source IMEI and session ID gives the same session.
        assertEquals(session.getSessionID(), e2e.getSessionDTOByIMEIAndSessionID(bobPhone.getDeviceIMEI(), session.getSessionID()).getSessionID());
        assertTrue(eventually(() -> e2eSafe(() -> e2e.getExistingSessionsWithDeviceIMEI(bobPhone.getDeviceIMEI(), List.of(phone.getDeviceIMEI())).size() == 1)));

        // Waits until the session row keyed by phone's IMEI as destination is in the table before
        // removing sessions by that IMEI.
        assertTrue(eventually(() -> TestServers.cqlRow("SELECT e2eSessionID FROM e2eSessions_byDest WHERE e2eDestDeviceImei = ?",
                phone.getDeviceIMEI()) != null));
        e2e.removeSessionDTOsByDeviceIMEI(phone.getDeviceIMEI());
        assertTrue(eventually(() -> e2eSafe(() -> e2e.getExistingSessionsWithDeviceIMEI(bobPhone.getDeviceIMEI(), List.of(phone.getDeviceIMEI())).isEmpty())));

        // One second ahead of now, so it is later than any time recorded while the devices were
        // added.
        long login = System.currentTimeMillis() + 1000;
        e2e.updateUserLastE2EDeviceLoginTime(alice, login);
        assertEquals(login, e2e.getLastE2EDeviceLoginTime(Long.parseLong(alice)));

        assertTrue(eventually(() -> e2eSafe(() -> e2e.getDeviceListByAccID(bob).size() == 1)));
        e2e.removeDeviceDTOsByAccIdAndImei(alice, tablet.getDeviceIMEI());
        // Removal by account and IMEI shows at once, with no polling.
        assertNull(stored(e2e, tablet));
        // Waits until the IMEI-keyed view holds bob's device before removing it by IMEI alone.
        assertTrue(eventually(() -> TestServers.cqlRow("SELECT udPinAccountID FROM e2eUserDevicesViewIMEIAndAccID WHERE udDeviceImei = ?",
                bobPhone.getDeviceIMEI()) != null));
        e2e.removeDeviceDTOsByDeviceIMEI(bobPhone.getDeviceIMEI());
        assertTrue(eventually(() -> stored(e2e, bobPhone) == null));
    }

    /**
     * Like BooleanSupplier, but allowed to throw checked exceptions.
     */
    interface Check {
        boolean get() throws Exception;
    }

    static boolean e2eSafe(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void unknownDeviceAndEmptyOtpList() throws Exception {
        E2ERepository e2e = e2e();
        assertNull(e2e.getDeviceDTOByAccIDAndIMEI("1", unique("none")));
        // An unknown IMEI has no keys and passes the check at 0.
        assertTrue(e2e.checkDeviceOtpKeyThreshold(unique("none"), 0));
        assertTrue(e2e.getDeviceListByAccID(unique("9")).isEmpty());
    }

    @Test
    void e2eMessagesInsertReadAndUpdate() throws Exception {
        E2EMessageRepository messages = E2EMessageRepository.getInstance(TestServers.redis(), TestServers.cassandra());
        E2EMessageDTO message = E2EMessageDTO.getInstance();
        message.setEmMsgID(unique("em"));
        message.setEmSessionID("s1");
        message.setEmFromUser("alice");
        message.setEmSrcDeviceID(unique("src"));
        message.setEmDestDeviceID(unique("dst"));
        message.setEmMessage("cipher");
        message.setEmStatus(0);
        message.setEmTimeStamp(1000);
        // The combined fields are the device ID, "_" and the status, here 0.
        message.setEmSrcDeviceIDAndStatus(message.getEmSrcDeviceID() + "_0");
        message.setEmDestDeviceIDAndStatus(message.getEmDestDeviceID() + "_0");

        messages.insertMessage(message);
        assertEquals("cipher", messages.getMessageFromDB(message.getEmMsgID(), message.getEmDestDeviceID()).getEmMessage());
        // As the two reads show, with false the ID is matched as the destination device and with
        // true as the source device.
        assertTrue(eventually(() -> messages.getMessagesByDeviceIdAndStatus(message.getEmDestDeviceID(), 0, false).size() == 1));
        assertEquals(message.getEmMsgID(), messages.getMessagesByDeviceIdAndStatus(message.getEmSrcDeviceID(), 0, true).get(0).getEmMsgID());

        message.setEmStatus(1);
        // Written after the status is set to 1; afterwards status-0 reads come back empty and
        // status-1 reads find the message.
        messages.updateE2eMessageStatus(message);
        // The updated entry keeps its 24-hour expiry in Redis.
        String key = message.getEmDestDeviceID() + ":e2eMessage:" + message.getEmMsgID();
        var redis = TestServers.redis();
        // The key is the destination device ID, ":e2eMessage:" and the message ID; it is polled
        // because the update lands in the background.
        assertTrue(eventually(() -> redis.get(key).contains("\"emStatus\":1")));
        assertTrue(redis.getJedisCluster().pttl(key) > 0);
        assertTrue(eventually(() -> messages.getMessagesByDeviceIdAndStatus(message.getEmDestDeviceID(), 1, false).size() == 1));
        assertTrue(messages.getMessagesByDeviceIdAndStatus(message.getEmDestDeviceID(), 0, false).isEmpty());
        assertEquals(1, messages.getMessageFromDB(message.getEmMsgID(), message.getEmDestDeviceID()).getEmStatus());
        // An unknown message ID gives null.
        assertNull(messages.getMessageFromDB(unique("none"), message.getEmDestDeviceID()));
    }
}
