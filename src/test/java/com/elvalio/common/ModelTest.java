/*
 * Unit checks of the message models that need no servers. JSON requests, responses and
 * subscriptions are parsed into pooled objects reached through getInstance or deserialize. Device
 * signatures and nonces are serialized and read back, and the IM text cipher is run both ways.
 * Because instances come from a pool, a test that returns one can wait for that same object to
 * come out again and check that it was cleared.
 */
package com.elvalio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elvalio.common.dto.SubscriptionDTO;
import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.model.DeviceSignature;
import com.elvalio.common.model.RequestDTO;
import com.elvalio.common.model.RequestDTOv2;
import com.elvalio.common.model.ResponseDTO;
import com.elvalio.common.model.SystemNonce;
import com.elvalio.common.util.NormalIMEncryptionUtil;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void requestsAndResponsesParse() throws Exception {
        RequestDTO request = RequestDTO.getInstance();
        // The input gives gid as "-1" and no timestamp; the asserts show that the parsed request
        // turns that gid into an empty groupID and leaves timestamp at 0.
        request.init("{\"type\":3,\"uid\":\"alice\",\"to\":\"bob\",\"imei\":\"i1\",\"msgId\":\"m1\",\"gid\":\"-1\",\"msg\":{\"a\":1}}");
        assertEquals("alice", request.getFromUser());
        assertEquals("m1", request.callID);
        assertEquals("", request.groupID);
        assertEquals("{\"a\":1}", request.getMessageContent());
        assertEquals(0, request.timestamp);

        // Both "from" and "uid" are given, and fromUser comes from "from", so "other" is ignored;
        // here gid is a number and stays numeric.
        RequestDTOv2 v2 = RequestDTOv2.deserialize("{\"type\":5,\"from\":\"alice\",\"uid\":\"other\",\"gid\":12,\"ts\":99}");
        assertEquals("alice", v2.fromUser);
        assertEquals(12, v2.groupID);
        assertEquals(99, v2.timestamp);
        // A pooled request handed back comes out again with none of its old values.
        v2 = RequestDTOv2.deserialize("{\"from\":\"alice\",\"to\":\"bob\",\"imei\":\"i1\",\"gid\":12}");
        RequestDTOv2.returnInstance(v2);
        RequestDTOv2 next = null;
        // Other pooled instances may come out first, so deserialize runs up to 10,000 times and
        // stops at the first call that returns the same object. Each call parses a message
        // carrying only "from", so any leftover toUser, imei or gid would show in the asserts
        // below.
        for (int i = 0; i < 10_000 && next != v2; i++) {
            next = RequestDTOv2.deserialize("{\"from\":\"carol\"}");
        }
        assertSame(v2, next);
        assertNull(next.toUser);
        assertNull(next.imei);
        // -1 is the groupID a v2 request has when its JSON carries no gid.
        assertEquals(-1, next.groupID);

        ResponseDTO response = ResponseDTO.getInstance();
        // The short key "recvr" is the one that fills receiver.
        response.init("{\"recvr\":\"bob\",\"imei\":\"i2\",\"sts\":200}");
        assertEquals("bob", response.receiver);

        SubscriptionDTO subscription = SubscriptionDTO.getInstance();
        subscription.init("{\"uid\":\"alice\",\"to\":\"bob\",\"gid\":\"-1\",\"body\":{\"k\":\"v\"}}");
        assertEquals("alice", subscription.getFromUser());
        // As with RequestDTO, a gid of "-1" reads back as an empty group ID.
        assertEquals("", subscription.getGroupID());
        assertEquals("v", subscription.getBody().get("k").getAsString());
        // fromJSON reads the field-named keys fromUser and toUser, unlike init, which reads the
        // short keys uid and to.
        assertEquals("bob", SubscriptionDTO.fromJSON("{\"fromUser\":\"alice\",\"toUser\":\"bob\"}").getToUser());
    }

    @Test
    void missingSenderOrReceiverIsRefused() {
        assertThrows(KeyNotFoundException.class, () -> RequestDTO.getInstance().init("{\"to\":\"bob\"}"));
        assertThrows(KeyNotFoundException.class, () -> RequestDTOv2.deserialize("{\"from\":\"\"}"));
        assertThrows(KeyNotFoundException.class, () -> ResponseDTO.getInstance().init("{\"imei\":\"i2\"}"));
        assertThrows(KeyNotFoundException.class, () -> SubscriptionDTO.getInstance().init("{\"to\":\"bob\"}"));
    }

    @Test
    void signaturesAndNoncesRoundTrip() throws Exception {
        DeviceSignature signature = DeviceSignature.deserialize(DeviceSignature.serialize("imei1", "topic1"));
        assertEquals(new DeviceSignature("imei1", "topic1"), signature);
        // A serialized signature with nothing after the colon is refused.
        assertThrows(InvalidSerializedValueException.class, () -> DeviceSignature.deserialize("imei1:"));

        SystemNonce nonce = SystemNonce.deserialize("abc:1700");
        assertEquals("abc", nonce.getNonce());
        // serialize rebuilds exactly the nonce:time text it was read from.
        assertEquals("abc:1700", nonce.serialize());
        assertThrows(InvalidSerializedValueException.class, () -> SystemNonce.deserialize("abc"));
    }

    @Test
    void imTextEncryptsAndDecrypts() {
        String text = "hello, world ✓";
        String encrypted = NormalIMEncryptionUtil.encrypt(text, "secret-key");
        assertNotEquals(text, encrypted);
        assertEquals(text, NormalIMEncryptionUtil.decrypt(encrypted, "secret-key"));
        // A wrong key yields different text rather than an exception.
        assertNotEquals(text, NormalIMEncryptionUtil.decrypt(encrypted, "other-key"));
        // Without a key the random pad alone still hides the text.
        assertEquals(text, NormalIMEncryptionUtil.decrypt(NormalIMEncryptionUtil.encrypt(text, null), null));
    }
}
