/*
 * Exercises the message repository and the history reader against the live test servers, checking
 * both the fast path and what finally lands in Cassandra. Saved messages can be read back at once
 * through getMessageInfoDTO, while database writes happen in the background, so most checks poll
 * getMessageFromDB through the stored helper until the expected state appears. The tests cover
 * status updates, edits, future messages, delete markers kept in the edit count, per-recipient
 * copies of group messages, chat lists and thread history, and actions queued through the database
 * action handler. Message and user names come from unique, so runs do not collide.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.elvalio.common.TestServers;
import com.elvalio.common.dbhandler.IMUtilDBActionHAndler;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.dto.MessageShortInfoDTO;
import com.elvalio.common.dto.PushMessageDTO;
import com.elvalio.common.push.PushNotification;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class MessagesTest {
    /**
     * The key handed to the repository; the raw Cassandra read below shows the stored content does
     * not match the plain text.
     */
    static final String KEY = "im-key";

    static MessageRepository messages() throws Exception {
        // Every test builds the repository the same way, so they all share one configuration.
        return MessageRepository.getInstance(TestServers.redis(), TestServers.cassandra(), TestServers.users(), true, KEY);
    }

    static MessageInfoDTO message(String from, String to, String groupID, long timestamp, String text) {
        MessageInfoDTO dto = new MessageInfoDTO();
        // A fresh message ID per call; a group message is saved once per recipient by cloning the
        // DTO, so copies keep one ID.
        dto.setMessageID(unique("m"));
        dto.setFromUser(from);
        dto.setToUser(to);
        dto.setGroupID(groupID);
        dto.setSrcTimeStamp(timestamp);
        dto.setMessageReceivedTime(timestamp);
        dto.setMessageContent(text);
        return dto;
    }

    static boolean stored(MessageRepository messages, MessageInfoDTO dto, Predicate<MessageInfoDTO> check) {
        // Reads the copy kept for the DTO's recipient straight from the database, with true as the
        // third argument. A missing row gives false instead of failing, so eventually keeps
        // polling until the background write lands and the check passes.
        MessageInfoDTO found = messages.getMessageFromDB(dto.getMessageID(), dto.getToUser(), true);
        return found != null && check.test(found);
    }

    @Test
    void messagesAreSavedReadUpdatedAndDeleted() throws Exception {
        MessageRepository messages = messages();
        String alice = unique("alice"), bob = unique("bob"), carol = unique("carol");
        TestServers.addUser(alice);
        TestServers.addUser(bob);
        TestServers.addUser(carol);
        long now = System.currentTimeMillis();
        MessageInfoDTO first = message(alice, bob, "", now, "hello bob");
        MessageInfoDTO second = message(bob, alice, "", now + 1, "hello alice");
        messages.saveIMMessageInfoDTO(first);
        messages.saveIMMessageInfoDTO(second);
        // Saving fills in the session ID as message ID, sender, group ID, source timestamp and
        // recipient joined by semicolons. With an empty group ID this gives, say,
        // m1;alice;;1000;bob.
        assertEquals(first.getMessageID() + ";" + alice + ";;" + now + ";" + bob, first.getSessionID());
        assertEquals("hello bob", messages.getMessageInfoDTO(first.getMessageID(), bob).getMessageContent());
        assertTrue(eventually(() -> stored(messages, first, m -> "hello bob".equals(m.getMessageContent()) && alice.equals(m.getFromUser()))));
        Row raw = TestServers.cassandra().executeSimpleStatement(SimpleStatement.newInstance(
                "SELECT imhMessage FROM imMessageHistory WHERE imhMessageID = ?", first.getMessageID())).one();
        // Content in the table differs from the text that was saved, while the repository reads
        // still return the plain text.
        assertNotEquals("hello bob", raw.getString(0));
        // The batch lookup by a set of IDs finds both messages once they are stored.
        assertTrue(eventually(() -> messages.getMessageFromDB(Set.of(first.getMessageID(), second.getMessageID())).size() == 2));

        first.setMessageDeliveryTime(now + 5);
        // The list form takes only session IDs and a status, so the delivery time set on the DTO
        // is not passed; the check below only demands a delivery time no earlier than the test
        // start.
        messages.updateMessageStatus(List.of(first.getSessionID()), 1);
        assertTrue(eventually(() -> stored(messages, first, m -> m.getMessageStatus() == 1 && m.getMessageDeliveryTime() >= now)));
        assertEquals(1, messages.getMessageInfoDTO(first.getMessageID(), bob).getMessageStatus());
        // A null recipient still finds the message, with the same updated status.
        assertEquals(1, messages.getMessageInfoDTO(first.getMessageID(), null).getMessageStatus());
        MessageInfoDTO seen = messages.getMessageInfoDTO(first.getMessageID(), bob);
        seen.setMessageStatus(4);
        seen.setMessageSeenTime(now + 9);
        // This form takes the whole DTO, so the seen time is stored exactly, as the next check
        // shows.
        messages.updateMessageStatus(seen);
        assertTrue(eventually(() -> stored(messages, first, m -> m.getMessageStatus() == 4 && m.getMessageSeenTime() == now + 9)));
        // The seen message then shows up in the sender's list for status 4 when asked with true.
        assertTrue(eventually(() -> messages.getMessageInfoDTOByUserPinAndStatus(alice, 4, true).stream()
                .anyMatch(m -> m.getMessageID().equals(first.getMessageID()))));

        seen.setMessageContent("edited");
        seen.setMessageEditCount(1);
        messages.updateMessageInfoDTO(seen);
        assertTrue(eventually(() -> stored(messages, first, m -> "edited".equals(m.getMessageContent()) && m.getMessageEditCount() == 1)));

        MessageInfoDTO future = message(alice, bob, "", now + 2, "later");
        future.setMessageStatus(-1);
        // Status -1 together with a future timestamp one minute ahead makes this a message waiting
        // to be sent later.
        future.setMessageFutureTimeStamp(now + 60_000);
        messages.saveIMMessageInfoDTO(future);
        assertTrue(eventually(() -> {
            try {
                // A cutoff two minutes after the start includes the message, while a cutoff at the
                // start, before its send time, leaves it out. Exceptions count as not yet true so
                // that polling goes on.
                return messages.getPendingFutureMessages(now + 120_000).stream().anyMatch(m -> m.getMessageID().equals(future.getMessageID()))
                        && messages.getPendingFutureMessages(now).stream().noneMatch(m -> m.getMessageID().equals(future.getMessageID()));
            } catch (Exception e) {
                return false;
            }
        }));

        MessageInfoDTO deleted = messages.getMessageInfoDTO(second.getMessageID(), alice);
        deleted.setMessageEditCount(MessageRepository.Constant.DELETE_FROM_SRC.value);
        // The edit count carries the delete marker; deleteMessage reports success with true.
        assertTrue(messages.deleteMessage(deleted));
        assertTrue(eventually(() -> stored(messages, second, m -> m.getMessageEditCount() == MessageRepository.Constant.DELETE_FROM_SRC.value)));

        // A group message is stored once for each recipient; deleting it marks every copy.
        MessageInfoDTO toGroup = message(alice, bob, unique("g"), now + 3, "to the group");
        // The clone keeps the message ID, so both rows are copies of one message for two
        // recipients.
        MessageInfoDTO groupCopy = toGroup.clone();
        groupCopy.setToUser(carol);
        messages.saveIMMessageInfoDTO(toGroup);
        messages.saveIMMessageInfoDTO(groupCopy);
        assertTrue(eventually(() -> stored(messages, toGroup, m -> true) && stored(messages, groupCopy, m -> true)));
        MessageInfoDTO deletedForAll = messages.getMessageInfoDTO(toGroup.getMessageID(), bob).clone();
        deletedForAll.setMessageEditCount(MessageRepository.Constant.DELETE_FROM_EVERYONE.value);
        assertTrue(messages.deleteMessage(deletedForAll));
        // Carol's copy reads the marker at once without polling, though the delete was requested
        // through bob's copy; the database rows are checked separately below.
        assertEquals(MessageRepository.Constant.DELETE_FROM_EVERYONE.value, messages.getMessageInfoDTO(toGroup.getMessageID(), carol).getMessageEditCount());
        assertTrue(eventually(() -> stored(messages, toGroup, m -> m.getMessageEditCount() == MessageRepository.Constant.DELETE_FROM_EVERYONE.value)
                && stored(messages, groupCopy, m -> m.getMessageEditCount() == MessageRepository.Constant.DELETE_FROM_EVERYONE.value)));

        // Deleting the thread for alice: her sent message leaves her side, the one she received too.
        messages.deleteChatThread(alice, bob);
        // The message alice sent to bob gets DELETE_FROM_SRC once she deletes the thread.
        assertEquals(MessageRepository.Constant.DELETE_FROM_SRC.value, messages.getMessageFromDB(first.getMessageID(), bob, true).getMessageEditCount());
        // This message already carried DELETE_FROM_SRC from its sender's delete earlier on. Once
        // alice deletes the thread too, her side is gone as well and the marker becomes
        // DELETE_FROM_EVERYONE.
        assertEquals(MessageRepository.Constant.DELETE_FROM_EVERYONE.value, messages.getMessageFromDB(second.getMessageID(), alice, true).getMessageEditCount());
        // A thread needs two different users; the same user on both sides throws.
        assertThrows(Exception.class, () -> messages.deleteChatThread(alice, alice));
    }

    @Test
    void historyListsChatsAndThreads() throws Exception {
        MessageRepository messages = messages();
        String alice = unique("alice"), bob = unique("bob"), carol = unique("carol");
        TestServers.addUser(alice);
        TestServers.addUser(bob);
        TestServers.addUser(carol);
        long now = System.currentTimeMillis();
        MessageInfoDTO toBob = message(alice, bob, "", now, "1");
        MessageInfoDTO fromBob = message(bob, alice, "", now + 10, "2");
        MessageInfoDTO toCarol = message(alice, carol, "", now + 20, "3");
        for (MessageInfoDTO dto : List.of(toBob, fromBob, toCarol)) {
            messages.saveIMMessageInfoDTO(dto);
        }
        assertTrue(eventually(() -> stored(messages, toCarol, m -> true) && stored(messages, fromBob, m -> true)));

        MessageHistoryRepository history = new MessageHistoryRepository(TestServers.cassandra(), TestServers.users());
        assertTrue(eventually(() -> {
            try {
                List<MessageShortInfoDTO> chats = history.getChatListOfUser(alice, now + 100);
                // The chat list gives one entry per partner with the newest message, newest first:
                // the message to carol at now+20 comes before the message from bob at now+10, and
                // the older message to bob at now is not listed.
                return chats.size() == 2 && chats.get(0).getMessageID().equals(toCarol.getMessageID())
                        && chats.get(1).getMessageID().equals(fromBob.getMessageID());
            } catch (Exception e) {
                return false;
            }
        }));
        // The thread history holds the IDs of both messages between alice and bob, in either
        // direction, before the cutoff.
        assertTrue(eventually(() -> Set.of(toBob.getMessageID(), fromBob.getMessageID()).equals(history.getSingleThreadChatHistory(alice, bob, now + 100))));

        // A busy chat that fills several rounds does not hide an older one.
        String dave = unique("dave"), erin = unique("erin"), frank = unique("frank");
        String daveID = String.valueOf(TestServers.addUser(dave));
        TestServers.addUser(erin);
        TestServers.addUser(frank);
        messages.saveIMMessageInfoDTO(message(dave, erin, "", now, "old"));
        for (int i = 1; i <= 50; i++) {
            messages.saveIMMessageInfoDTO(message(dave, frank, "", now + i, "busy"));
        }
        // Waits until all 51 of dave's messages are in the table, 1 to erin and 50 to frank, so
        // the chat list below sees them all.
        assertTrue(eventually(() -> TestServers.cqlRow("SELECT count(*) FROM vbImOrgMessageHistory WHERE imohGroupID = '' AND imohOrgAccountID = ?",
                daveID).getLong(0) == 51));
        // Fifty newer messages to frank still leave erin's single older chat in the list, so it
        // has two entries.
        assertEquals(2, history.getChatListOfUser(dave, now + 100).size());
        // A cutoff of now+5 keeps the message sent at now and leaves out the reply sent at now+10.
        assertEquals(Set.of(toBob.getMessageID()), history.getSingleThreadChatHistory(alice, bob, now + 5));

        String groupID = unique("g");
        MessageInfoDTO inGroup = message(alice, bob, groupID, now + 30, "to the group");
        messages.saveIMMessageInfoDTO(inGroup);
        assertTrue(eventually(() -> stored(messages, inGroup, m -> groupID.equals(m.getGroupID()))));
        assertTrue(eventually(() -> Set.of(inGroup.getMessageID()).equals(history.getGroupChatHistory(alice, groupID, now + 100))));
        // The group history shows the message both to its sender and to its recipient.
        assertTrue(eventually(() -> Set.of(inGroup.getMessageID()).equals(history.getGroupChatHistory(bob, groupID, now + 100))));
        messages.deleteGroupChatThread(alice, groupID);
        // Deleting the group thread for the sender marks the recipient's copy with DELETE_FROM_SRC
        // at once.
        assertEquals(MessageRepository.Constant.DELETE_FROM_SRC.value, messages.getMessageFromDB(inGroup.getMessageID(), bob, true).getMessageEditCount());
    }

    @Test
    void queuedActionsReachTheStore() throws Exception {
        MessageRepository messages = messages();
        // alice owns a group below, so she needs a numeric name from GroupsTest.
        String alice = GroupsTest.numberUser(), bob = unique("bob"), carol = unique("carol");
        TestServers.addUser(bob);
        TestServers.addUser(carol);
        String groupID = GroupsTest.createGroup(GroupsTest.groups(), "Team", alice);
        long now = System.currentTimeMillis();
        MessageInfoDTO toBob = message(alice, bob, "", now, "bye");
        MessageInfoDTO toCarol = message(alice, carol, "", now + 1, "bye carol");
        MessageInfoDTO inGroup = message(alice, bob, groupID, now + 2, "bye all");
        for (MessageInfoDTO dto : List.of(toBob, toCarol, inGroup)) {
            messages.saveIMMessageInfoDTO(dto);
        }
        assertTrue(eventually(() -> stored(messages, toBob, m -> true) && stored(messages, toCarol, m -> true) && stored(messages, inGroup, m -> true)));

        IMUtilDBActionHAndler handler = IMUtilDBActionHAndler.getInstance(messages);
        MessageInfoDTO action = toBob.clone();
        action.actionType = MessageInfoDTO.UPDATE_STATUS_IN_DB;
        action.setMessageStatus(1);
        action.setMessageDeliveryTime(now + 7);
        // The handler works through its queue in the background, so the result is only checked by
        // polling. The action type on the cloned DTO picks what it does.
        handler.addToQueue(action);
        // Unlike the list form of updateMessageStatus, a queued status update stores the exact
        // delivery time of now+7.
        assertTrue(eventually(() -> stored(messages, toBob, m -> m.getMessageStatus() == 1 && m.getMessageDeliveryTime() == now + 7)));

        int deleted = MessageRepository.Constant.DELETE_FROM_SRC.value;
        action = toCarol.clone();
        action.actionType = MessageInfoDTO.DELETE_CHAT_THREAD;
        // Deleting one thread through the queue marks the message to carol with DELETE_FROM_SRC.
        handler.addToQueue(action);
        assertTrue(eventually(() -> stored(messages, toCarol, m -> m.getMessageEditCount() == deleted)));
        action = toBob.clone();
        action.actionType = MessageInfoDTO.DELETE_ALL_CHAT_THREAD;
        // Deleting all of alice's threads marks both her direct message to bob and her group
        // message with DELETE_FROM_SRC.
        handler.addToQueue(action);
        assertTrue(eventually(() -> stored(messages, toBob, m -> m.getMessageEditCount() == deleted)
                && stored(messages, inGroup, m -> m.getMessageEditCount() == deleted)));
    }

    @Test
    void pushMessageCarriesGroupName() throws Exception {
        MessageInfoDTO dto = message("alice", "bob", "", 1000, "hi");
        dto.setMessageFutureTimeStamp(1000);
        dto.setSessionID("s1");
        // With no group ID a null group repository is accepted, and the callid holds only the
        // message ID, session ID and an empty title.
        PushMessageDTO push = PushNotification.getPushMessageDTO(dto, null);
        assertEquals("hi", push.message);
        assertEquals(dto.getMessageID() + "{{}}sessionID=s1{{}}title=", push.callid);

        GroupRepository groups = GroupsTest.groups();
        String groupID = GroupsTest.createGroup(groups, "Team", GroupsTest.numberUser());
        dto.setGroupID(groupID);
        dto.setMessageFutureTimeStamp(2000);
        push = PushNotification.getPushMessageDTO(dto, groups);
        // With a group, the group name is looked up through the repository and shows up both as
        // its own field and as the title; the expected string fixes the exact order of fields.
        assertEquals(dto.getMessageID() + "{{}}grpID=" + groupID + "{{}}im.e2e=0{{}}grpName=Team{{}}sendFutureTime=2000{{}}sessionID=s1{{}}title=@Team",
                push.callid);
    }

    @Test
    void unknownMessageIsNull() throws Exception {
        String bob = unique("bob");
        TestServers.addUser(bob);
        // An ID that was never saved gives null rather than an exception.
        assertNull(messages().getMessageInfoDTO(unique("none"), bob));
    }
}
