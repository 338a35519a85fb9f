/*
 * Exercises the group repository against the live test servers: creating a group, reading it
 * through the node cache, Redis and the backing store, changing members, admins, topic and image,
 * and tracking each user's set of group IDs and pending change notifications. The static helpers
 * are shared with the message tests, which need groups owned by users with numeric names. fromDB
 * clears the Redis key and the node cache before each read, so the assertions check what reached
 * the database. Writes to Redis land in the background, so asserts that follow a removal either
 * wait for Redis or retry with eventually.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.TestServers.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.TestServers;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.GroupDTO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GroupsTest {
    /**
     * Shared by every test in the run, so each call hands out a new number. It starts at 88 000
     * 000 000 plus the current time modulo 10^9, which keeps names from one run apart from earlier
     * ones: with 123 456 789 ms as the remainder, the first user is 88123456790.
     */
    private static final AtomicLong nextNumber = new AtomicLong(88_000_000_000L + System.currentTimeMillis() % 1_000_000_000L);

    /**
     * Each test asks for the repository again rather than keeping one, wired to the same Redis,
     * Cassandra and user servers.
     */
    static GroupRepository groups() throws Exception {
        return GroupRepository.getInstance(TestServers.redis(), TestServers.cassandra(), TestServers.users());
    }

    /**
     * A user whose name is a number, as the group code expects.
     */
    static String numberUser() throws Exception {
        // incrementAndGet keeps numbers unique even if tests run in parallel, and the user must
        // exist before any group names it.
        String number = String.valueOf(nextNumber.incrementAndGet());
        TestServers.addUser(number);
        return number;
    }

    /**
     * A new group of the owner alone, owner as admin; returns its ID.
     */
    static String createGroup(GroupRepository groups, String name, String owner) throws Exception {
        GroupDTO group = new GroupDTO();
        // The ID comes from the repository's counter, which the first test shows grows by exactly
        // one per call.
        group.setGroupID(groups.getNewUniqueGroupID());
        group.setGroupName(name);
        group.setGroupCreator(owner);
        group.setGroupMembers(new HashSet<>(Set.of(owner)));
        group.setGroupAdmins(new HashSet<>(Set.of(owner)));
        group.setGroupVersion(1);
        group.setGroupCreationTime(System.currentTimeMillis());
        group.setLastModificationTime(System.currentTimeMillis());
        groups.createGroup(group);
        return group.getGroupID();
    }

    /**
     * Forces a read from the database. The Redis key is deleted asynchronously, so
     * redisWritesLanded must come before the read, or the read could still find the old Redis
     * copy. The node cache is cleared afterwards so getGroupInfo cannot answer from memory.
     */
    static GroupDTO fromDB(GroupRepository groups, String groupID) throws Exception {
        TestServers.redis().delAsync(groupID + ":group:id");
        TestServers.redisWritesLanded();
        groups.groupCache.invalidateAll();
        return groups.getGroupInfo(groupID);
    }

    /**
     * Any exception from the lookup counts as not a member, so a user with no group set at all
     * reads as false.
     */
    static boolean memberOf(GroupRepository groups, String user, String groupID) {
        try {
            return groups.getGroupIDListOfUser(user).contains(groupID);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void groupsAreCreatedChangedAndTracked() throws Exception {
        RedisConnector redis = TestServers.redis();
        GroupRepository groups = groups();
        String owner = numberUser(), bob = numberUser(), carol = numberUser();
        // IDs parse as longs, and two calls in a row give consecutive values.
        long first = Long.parseLong(groups.getNewUniqueGroupID());
        assertEquals(first + 1, Long.parseLong(groups.getNewUniqueGroupID()));

        String groupID = createGroup(groups, "Friends", owner);
        GroupDTO group = groups.getGroupInfo(groupID);
        assertEquals("Friends", group.getGroupName());
        // The creation time read back from the database matches the one returned on the first
        // read, so it survives the round trip unchanged.
        assertEquals(group.getGroupCreationTime(), fromDB(groups, groupID).getGroupCreationTime());
        assertEquals(Set.of(owner), fromDB(groups, groupID).getGroupMembers());
        assertEquals(Set.of(owner), fromDB(groups, groupID).getGroupAdmins());
        assertTrue(groups.getGroupIDListOfUser(owner).contains(groupID));
        // With the set missing from Redis and this node, the groups come from MariaDB.
        redis.delAsync(owner + ":groups:user");
        // Waiting here makes sure the Redis delete has landed before the node cache is cleared and
        // the set is read again.
        TestServers.redisWritesLanded();
        groups.groupsByUserCache.invalidateAll();
        assertEquals(Set.of(groupID), groups.getGroupIDListOfUser(owner));

        long now = System.currentTimeMillis();
        // Adding two members in one call raises the version by one, from 1 to 2, as the database
        // read below confirms.
        groups.addMemberToGroup(new HashSet<>(Set.of(bob, carol)), owner, groupID, now);
        assertEquals(Set.of(owner, bob, carol), groups.getGroupInfo(groupID).getGroupMembers());
        assertEquals(Set.of(owner, bob, carol), fromDB(groups, groupID).getGroupMembers());
        assertEquals(2, fromDB(groups, groupID).getGroupVersion());
        assertTrue(groups.getGroupIDListOfUser(bob).contains(groupID));

        // An admin who is already a member stays a member, and the admin set grows to owner and
        // bob.
        groups.addAdminToGroup(new HashSet<>(Set.of(bob)), owner, groupID, now + 1, true);
        assertEquals(Set.of(owner, bob), fromDB(groups, groupID).getGroupAdmins());
        groups.removeAdminFromGroup(new HashSet<>(Set.of(bob)), owner, groupID, now + 2, false);
        assertEquals(Set.of(owner), fromDB(groups, groupID).getGroupAdmins());

        groups.updateGroupTopic(groupID, "Best friends", owner, now + 3);
        groups.updateGroupImage(groupID, "http://img/1.png", owner, now + 4);
        GroupDTO changed = fromDB(groups, groupID);
        assertEquals("Best friends", changed.getGroupName());
        assertEquals("http://img/1.png", changed.getGroupImage());
        // The version counts one step per change: 1 at creation, 2 after adding members, 3 and 4
        // for the admin add and removal, 5 for the topic and 6 for the image.
        assertEquals(6, changed.getGroupVersion());

        groups.removeMemberFromGroup(new HashSet<>(Set.of(carol)), owner, groupID, now + 5);
        assertEquals(Set.of(owner, bob), fromDB(groups, groupID).getGroupMembers());
        // A read before Redis has the removal would cache the old set again, so wait for Redis first.
        assertTrue(eventually(() -> !redis.smembers(carol + ":groups:user").contains(groupID)));
        // The earlier wait has let the removal reach Redis, so this read sees the new set rather
        // than caching the old one.
        assertTrue(!memberOf(groups, carol, groupID));

        // Bob was told of each change he did not make; answering an event clears it.
        List<GroupDTO> pending = groups.getPendingGroupChatNotification(bob);
        assertTrue(pending.stream().anyMatch(g -> g.getActionType() == GroupDTO.GROUP_CHAT_TOPIC_UPDATE && "Best friends".equals(g.getGroupName())
                && g.getTimestamp() == now + 3));
        // Carol is told she was removed.
        assertTrue(groups.getPendingGroupChatNotification(carol).stream().anyMatch(g -> g.getActionType() == GroupDTO.GROUP_CHAT_MEMBER_DELETE));
        // Any pending event will do, since the check below looks for that exact timestamp and
        // action type pair being gone.
        GroupDTO event = pending.get(0);
        groups.updateEventResponse(bob, groupID, event.getTimestamp());
        assertTrue(groups.getPendingGroupChatNotification(bob).stream().noneMatch(g -> g.getTimestamp() == event.getTimestamp()
                && g.getActionType() == event.getActionType()));

        groups.removeGroupIDFromUserDTO(bob, groupID);
        // Removing and re-adding a group ID in the user's set reaches Redis in the background, so
        // both checks retry until it lands.
        assertTrue(eventually(() -> !redis.smembers(bob + ":groups:user").contains(groupID)));
        groups.addGroupIDToUserDTO(bob, groupID);
        assertTrue(eventually(() -> redis.smembers(bob + ":groups:user").contains(groupID)));
    }

    @Test
    void unknownGroupsMembersAndAdmins() throws Exception {
        GroupRepository groups = groups();
        // No group has this ID, so the lookup gives null rather than throwing, while adding
        // members to it does throw.
        assertNull(groups.getGroupInfo(String.valueOf(Integer.MAX_VALUE - 7)));
        assertThrows(Exception.class, () -> groups.addMemberToGroup(Set.of(numberUser()), "1", String.valueOf(Integer.MAX_VALUE - 7), 1L));

        String owner = numberUser(), stranger = numberUser();
        String groupID = createGroup(groups, "Quiet", owner);
        // Removing a user who was never a member raises no error and leaves the member set as it
        // was.
        groups.removeMemberFromGroup(new HashSet<>(Set.of(stranger)), owner, groupID, System.currentTimeMillis());
        assertEquals(Set.of(owner), fromDB(groups, groupID).getGroupMembers());
        // An admin who is not yet a member becomes a member and admin.
        groups.addAdminToGroup(new HashSet<>(Set.of(stranger)), owner, groupID, System.currentTimeMillis(), false);
        GroupDTO group = fromDB(groups, groupID);
        assertTrue(group.getGroupAdmins().contains(stranger));
        // Every admin must also be a member: filtering the admins by membership must give back the
        // whole admin set.
        assertEquals(group.getGroupAdmins().stream().filter(group.getGroupMembers()::contains).collect(Collectors.toSet()), group.getGroupAdmins());
    }
}
