package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderFeedsInteractorImplTest {

    /** Records the feed pushes. */
    static class Feeds implements BinderFeedsInteractor.OnBinderFeedCallback {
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
        assertTrue(list.value.isEmpty());

        Outcome<BinderFeed> sent = new Outcome<>();
        chat.sendTextMessage(" hello ", null, null, null, null, false, null, sent);
        BinderFeed feed = feeds.created.get(0);
        assertEquals(sent.value.getId(), feed.getId());
        assertEquals(102, feed.getType());
        assertEquals("hello", feed.getBinderComment().getText());

        chat.updateTextMessage(feed, "hello again", null, null, false, null, null, null, null, new Outcome<>());
        BinderComment comment = feed.getBinderComment();
        assertEquals("hello again", comment.getText());
        assertTrue(comment.isModified());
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
        other.retrieveFeeds(0L, 0, 10, page);
        assertEquals("fwd", page.value.iterator().next().getBinderComment().getText());
        assertTrue(feeds.created.size() == 1 && otherFeeds.created.size() == 1);

        Outcome<Void> deleted = new Outcome<>();
        chat.deleteFeed(feed, false, deleted);
        assertEquals("done", deleted.result);
        assertSame(feed, feeds.deleted.get(0));
        Outcome<Void> twice = new Outcome<>();
        chat.setFavorite(feed, false, twice);
        assertEquals("error 404", twice.result);
    }

    @Test
    public void aVoiceMessageTurnsItsOfflineFeedOnline() {
        UserBindersInteractorImplTest.signIn("bf-voice@example.com");
        Feeds feeds = new Feeds();
        BinderFeedsInteractorImpl chat = chat("Voice", feeds, new Outcome<>());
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
}
