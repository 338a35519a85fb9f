package com.elvalio.common.repository;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.TestServers;
import com.elvalio.common.dto.VideoConfDTO;
import com.elvalio.common.dto.VideoConfMemberDTO;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PushVideoClientTest {

    @Test
    void pushTokensAreStoredReadAndDeleted() throws Exception {
        PushSenderRepository push = PushSenderRepository.getInstance(TestServers.redis(), TestServers.cassandra());
        String user = unique("u");
        push.updateOrInsertPushToken(user, "d1", "token-1");
        push.updateOrInsertPushToken(user, "d2", "token-2");
        push.updateOrInsertPushToken(user, "d1", "token-1b");
        assertEquals("token-1b", push.getPushToken(user, "d1"));
        assertEquals(Map.of("d1", "token-1b", "d2", "token-2"), push.getPushTokens(user));
        // The delete reaches Redis and the table in the background.
        push.deletePushToken(user, "d2");
        assertTrue(eventually(() -> push.getPushToken(user, "d2") == null));
        assertEquals(Map.of("d1", "token-1b"), push.getPushTokens(user));
    }

    static VideoConfMemberDTO member(long accountID, short status) {
        VideoConfMemberDTO member = new VideoConfMemberDTO();
        member.setMemberID(String.valueOf(accountID));
        member.setMemeberStatus(status);
        return member;
    }

    @Test
    void conferencesRunAndEnd() throws Exception {
        VideoConfRepository conferences = VideoConfRepository.getInstance(TestServers.redis(), TestServers.cassandra(), TestServers.users());
        String alice = unique("alice"), bob = unique("bob");
        long aliceID = TestServers.addUser(alice), bobID = TestServers.addUser(bob);
        String groupID = unique("g");

        VideoConfDTO conference = new VideoConfDTO();
        conference.setConferenceID(conferences.getNewConfID().toString());
        conference.setGroupID(groupID);
        conference.setInitiator(alice);
        conference.setInitiationTime(System.currentTimeMillis());
        conference.setStartTime(System.currentTimeMillis());
        conference.getStatusByMember().put(alice, member(aliceID, VideoConfMemberDTO.STATUS_JOINED));
        conference.getStatusByMember().put(bob, member(bobID, VideoConfMemberDTO.STATUS_NOTIFICATION_SENT));
        conferences.createConferenceInfo(conference);

        assertEquals(groupID, conferences.getConferenceInfo(conference.getConferenceID()).getGroupID());
        assertEquals(conference.getConferenceID(), conferences.getConferenceInfoByGroupID(groupID).getConferenceID());
        assertTrue(conferences.getRunningConferencesByUser(bob).contains(groupID));

        VideoConfMemberDTO joined = member(bobID, VideoConfMemberDTO.STATUS_JOINED);
        conference.getStatusByMember().put(bob, joined);
        conferences.updateConfStatus(conference, joined);
        conference.setEndTime(System.currentTimeMillis());
        conferences.updateConfStatus(conference, null);
        assertTrue(!conferences.getRunningConferencesByUser(bob).contains(groupID));
        conferences.getRunningConfDetails();

        // From the database alone: both members joined, and the conference has ended.
        TestServers.redis().del(conference.getConferenceID() + ":v_conference:id");
        conferences.videoConfCache.invalidateAll();
        VideoConfDTO stored = conferences.getConferenceInfo(conference.getConferenceID());
        assertEquals(conference.getEndTime(), stored.getEndTime());
        assertEquals(VideoConfMemberDTO.STATUS_JOINED, stored.getStatusByMember().get(bob).getMemeberStatus());
        conferences.removeConferenceFromMapByGroupID(groupID);
    }

    @Test
    void unknownConference() throws Exception {
        VideoConfRepository conferences = VideoConfRepository.getInstance(TestServers.redis(), TestServers.cassandra(), TestServers.users());
        assertNull(conferences.getConferenceInfo(conferences.getNewConfID().toString()));
        assertNull(conferences.getConferenceInfoByGroupID(unique("g")));
    }
}
