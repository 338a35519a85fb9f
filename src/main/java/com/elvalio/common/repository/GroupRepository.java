/*
 * Defines the operations for storing groups and their members, and keeps one shared instance for
 * the whole process. The first call to the accessor builds a GroupRepositoryRDBMS using
 * double-checked locking, and later calls return that same object, ignoring their arguments. The
 * constructor keeps the Redis, Cassandra and user-repository handles for subclasses and builds two
 * size-bounded in-memory caches they can share.
 */
package com.elvalio.common.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.GroupDTO;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class GroupRepository {

    /**
     * Volatile so that a thread passing the unlocked null check sees a fully constructed object
     * rather than a partly initialised one.
     */
    private static volatile GroupRepository instance;
    protected final RedisConnector redisConnector;
    protected final CassandraConnector cassandraConnector;
    protected final UserRepository userRepository;
    protected Cache<String, String> groupCache; // keyed by group ID
    protected Cache<String, Set<String>> groupsByUserCache; // <UserID, Set of Group IDs>

    public static GroupRepository getInstance(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (GroupRepository.class) {
                if (instance == null) {
                    instance = new GroupRepositoryRDBMS(redisConnector, cassandraConnector, userRepository);
                }
            }
        }
        return instance;
    }


    /**
     * Package-private, so only subclasses in this package can call it; other code goes through the
     * accessor.
     */
    GroupRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        this.redisConnector = redisConnector;
        this.cassandraConnector = cassandraConnector;
        this.userRepository = userRepository;

        // Each cache holds at most 50000 entries and drops any entry not read or written for one
        // hour here, or one day for the per-user group sets.
        groupCache = Caffeine.newBuilder().maximumSize(50000).expireAfterAccess(1, TimeUnit.HOURS).build();
        groupsByUserCache = Caffeine.newBuilder().maximumSize(50000).expireAfterAccess(1, TimeUnit.DAYS).build();
    }

    //Database Connection Function

    public abstract String getNewUniqueGroupID() throws Exception;

    public abstract GroupDTO getGroupInfo(String groupID) throws Exception;

    public abstract void createGroup(GroupDTO groupDTO) throws Exception;

    public abstract void addMemberToGroup(Set<String> memberList, String groupID, String invitedBy, long addedDate) throws Exception;

    public abstract void removeMemberFromGroup(Set<String> memberList, String groupID, String removedBy, long removeDate) throws Exception;

    public abstract void addAdminToGroup(Set<String> adminList, String groupID, String addedBy, long addedDate, boolean setModerationFlag) throws Exception;

    public abstract void removeAdminFromGroup(Set<String> groupAdminIDList, String groupID, String removedBy, long removeDate, boolean setModerationFlag) throws Exception;

    public abstract void updateGroupTopic(String userID, String groupID, String topic, long topicSetDate) throws Exception;

    public abstract void updateGroupImage(String userID, String groupID, String ImageUrl, long setDate) throws Exception;

    public abstract void updateEventResponse(String eventUrl, String userID, long timeStamp) throws Exception;

    /**
     * Unlike the other operations, this declares no checked exception.
     */
    public abstract ArrayList<GroupDTO> getPendingGroupChatNotification(String userID);

    //Data Structure Add & Remove Function

    public abstract Set<String> getGroupIDListOfUser(String userID) throws Exception;

    public abstract void addGroupIDToUserDTO(String userID, String groupID) throws Exception;

    public abstract void removeGroupIDFromUserDTO(String userID, String groupID) throws Exception;
}
