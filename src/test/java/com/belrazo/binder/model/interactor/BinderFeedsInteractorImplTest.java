/*
 * Exercises BinderFeedsInteractorImpl on binders made with the UserBindersInteractorImplTest
 * helpers: sending, editing, marking, forwarding and deleting text messages, bringing an offline
 * voice feed online, and paging feeds and read status between two members. Feeds records each
 * created, updated and deleted push in arrival order. The chat helper creates a binder, binds a
 * new interactor to it with that listener and subscribes to all its feeds before anything is sent.
 * Each test signs in through the helper's signIn, and the After hook calls its leave helper.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderFeedsInteractorImplTest {

    /** Records the feed pushes. */
    static class Feeds implements BinderFeedsInteractor.OnBinderFeedCallback {
        /**
         * Pushes are appended in arrival order, so tests can index them, for example the second
         * message sent is at index 1.
         */
        final List<BinderFeed> created = new ArrayList<>();
        final List<BinderFeed> updated = new ArrayList<>();
        final List<BinderFeed> deleted = new ArrayList<>();

        public void onBinderFeedsCreated(List<BinderFeed> list) {
            created.addAll(list);
        }

        public void onBinderFeedsUpdated(List<BinderFeed> list) {
            updated.addAll(list);
        }

        public void onBinderFeedsDeleted(List<BinderFeed> list) {
            deleted.addAll(list);
        }
    }

    /**
     * The list outcome receives the binder's feeds as they stand when the subscription is made.
     */
    static BinderFeedsInteractorImpl chat(String name, Feeds feeds, Outcome<Collection<BinderFeed>> list) {
        String binderId = UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), name).getBinderId();
        BinderFeedsInteractorImpl chat = new BinderFeedsInteractorImpl();
        chat.init(new BinderObject(binderId), feeds);
        chat.subscribeAllFeeds(list);
        return chat;
    }

    @After
    public void signOut() {
        UserBindersInteractorImplTest.leave();
    }

    @Test
    public void messagesAreSentEditedForwardedMarkedAndDeleted() {
        UserBindersInteractorImplTest.signIn("bf-chat@example.com");
        Feeds feeds = new Feeds();
        Outcome<Collection<BinderFeed>> list = new Outcome<>();
        BinderFeedsInteractorImpl chat = chat("Chat", feeds, list);
        // A newly created binder has no feeds.
        assertTrue(list.value.isEmpty());

        Outcome<BinderFeed> sent = new Outcome<>();
        // The surrounding spaces are trimmed, so " hello " is stored as "hello", and the id from
        // the send callback matches the pushed feed's id.
        chat.sendTextMessage(" hello ", null, null, null, null, false, null, sent);
        BinderFeed feed = feeds.created.get(0);
        assertEquals(sent.value.getId(), feed.getId());
        assertEquals(102, feed.getType());
        assertEquals("hello", feed.getBinderComment().getText());

        chat.updateTextMessage(feed, "hello again", null, null, false, null, null, null, null, new Outcome<>());
        BinderComment comment = feed.getBinderComment();
        assertEquals("hello again", comment.getText());
        assertTrue(comment.isModified());
        // The update push hands back the same object that was edited in place, so earlier
        // references see the new text and the modified flag.
        assertSame(feed, feeds.updated.get(0));

        chat.setFavorite(feed, true, new Outcome<>());
        chat.setFeedStatus(feed, 20, new Outcome<>());
        chat.updateReactions(feed, "+1", true, new Outcome<>());
        assertTrue(feed.isFavorite());
        assertEquals(20, feed.getStatus());
        assertEquals("+1", feed.getReactions().get(0).mText);

        Feeds otherFeeds = new Feeds();
        BinderFeedsInteractorImpl other = chat("Other", otherFeeds, new Outcome<>());
        other.forwardTextMessage("fwd", null, null, null, null, new Outcome<>());
        Outcome<Collection<BinderFeed>> page = new Outcome<>();
        // Anchored at sequence 0 with up to 10 after, this lists the other binder from its start,
        // where the forwarded text is first.
        other.retrieveFeeds(0L, 0, 10, page);
        assertEquals("fwd", page.value.iterator().next().getBinderComment().getText());
        // Forwarding adds only to the other binder: each listener saw exactly one creation.
        assertTrue(feeds.created.size() == 1 && otherFeeds.created.size() == 1);

        Outcome<Void> deleted = new Outcome<>();
        chat.deleteFeed(feed, false, deleted);
        assertEquals("done", deleted.result);
        // The deletion push also carries the same feed object.
        assertSame(feed, feeds.deleted.get(0));
        Outcome<Void> twice = new Outcome<>();
        // Any further action on the deleted feed fails with 404.
        chat.setFavorite(feed, false, twice);
        assertEquals("error 404", twice.result);
    }

    @Test
    public void aVoiceMessageTurnsItsOfflineFeedOnline() {
        UserBindersInteractorImplTest.signIn("bf-voice@example.com");
        Feeds feeds = new Feeds();
        BinderFeedsInteractorImpl chat = chat("Voice", feeds, new Outcome<>());
        // The voice feed starts offline, and sending reuses this same object, so the creation push
        // hands it back now online.
        BinderFeed feed = chat.createVoiceMessageFeed("/tmp/voice.m4a");
        assertTrue(feed.isOffline());

        Outcome<Void> sent = new Outcome<>();
        chat.sendVoiceMessage(feed, "/tmp/voice.m4a", 3000, null, sent);
        assertEquals("done", sent.result);
        assertSame(feed, feeds.created.get(0));
        assertFalse(feed.isOffline());
        assertEquals(3000, feed.getBinderComment().getMediaDuration());
        assertTrue(feed.getBinderComment().hasMedia());
    }

    @Test
    public void aFeedIsReadByWhoOpenedTheBinderAndPagedAroundItsSequence() {
        // Eve's user id is kept, and Dan's sign-in then becomes the current user who creates and
        // owns the binder.
        String eve = UserBindersInteractorImplTest.signIn("bf-eve@example.com");
        UserBindersInteractorImplTest.signIn("bf-dan@example.com");
        Feeds feeds = new Feeds();
        BinderObject object = new BinderObject(UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), "Read").getBinderId());
        BinderFeedsInteractorImpl chat = new BinderFeedsInteractorImpl();
        chat.init(object, feeds);
        chat.subscribeAllFeeds(new Outcome<>());
        BinderInteractorImpl binder = new BinderInteractorImpl(object);
        // Eve is invited before any message is sent, so all three count as unread for her.
        binder.inviteMembers(Collections.singletonList(eve), true, true, false, new Outcome<>());
        for (String text : new String[]{"one", "two", "three"}) {
            chat.sendTextMessage(text, null, null, null, null, false, null, new Outcome<>());
        }
        BinderFeed two = feeds.created.get(1);
        Outcome<Collection<BinderFeed>> around = new Outcome<>();
        // One before and none after the second message returns the first message and then the
        // second, so the anchor itself is included and the order is ascending.
        chat.retrieveFeeds(two.getSequence(), 1, 0, around);
        assertEquals(List.of(feeds.created.get(0), two), new ArrayList<>(around.value));
        Outcome<List<BinderInteractor.ReadStatus>> unread = new Outcome<>();
        binder.fetchFeedStatus(two, unread);
        // No one besides the sender has read the message yet, so the read list is empty.
        assertTrue(unread.value.isEmpty());

        UserBindersInteractorImplTest.signIn("bf-eve@example.com");
        UserBindersInteractorImpl binders = new UserBindersInteractorImpl();
        Outcome<Collection<UserBinder>> list = new Outcome<>();
        binders.retrieveBinders(false, list);
        // Eve belongs to only this one binder, so the first listed binder is it.
        UserBinder evesView = list.value.iterator().next();
        assertEquals(3, evesView.getUnreadFeedCount());
        binders.markBinderAsRead(evesView, new Outcome<>());
        // Marking everything read and then marking the second message unread leaves 2 unread: the
        // second and third.
        new BinderInteractorImpl(new BinderObject(evesView.getBinderId())).setFeedUnread(two, new Outcome<>());
        assertEquals(2, evesView.getUnreadFeedCount());

        UserBindersInteractorImplTest.signIn("bf-dan@example.com");
        Outcome<List<BinderInteractor.ReadStatus>> read = new Outcome<>();
        binder.fetchFeedStatus(feeds.created.get(0), read);
        // Back as Dan, the first message is listed as read by Eve, since she marked the binder
        // read.
        assertEquals(eve, read.value.get(0).member.getUserId());
    }
}
