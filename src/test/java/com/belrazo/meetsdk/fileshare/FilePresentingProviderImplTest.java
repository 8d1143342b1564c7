/*
 * Tests how a guest follows a host's file presentation. A host session is started, and its live
 * binder gets one file with two pages, written straight into CoreServer. A guest then joins by
 * unique id. MeetRequests.sharePage drives everything that follows: the guest's presenting flag,
 * its file-presenting listener, a MeetPagerPresenterImpl that jumps a recording pager to the
 * shared page, and the session component events. Presenting is handed to the guest and then ended
 * by sharing null. Sessions live in the MxSessionManager singleton and in CoreServer, so tearDown
 * must end both before the next test.
 */
package com.belrazo.meetsdk.fileshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;
import com.belrazo.isdk.core.MeetRequests;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.MxSessionTest.Result;
import com.belrazo.meetsdk.internal.MxSessionCoreImpl;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.internal.MxSessionProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FilePresentingProviderImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the test itself and used by tearDown to force-end the host's session, so the test
     * must assign it before anything can fail.
     */
    private MxSessionCoreImpl host;

    /** Records the page ids the pager lists and the page it jumps to. */
    static class Pager implements CorePagerView {
        final List<String> items = new ArrayList<>();
        String jumpedTo;

        public void showProgress() { }
        /**
         * Replaces the list rather than appending, so items always holds the latest full list of
         * ids in order.
         */
        public void setListItems(List<EntityBase> list) {
            items.clear();
            for (EntityBase item : list) {
                items.add(item.getId());
            }
        }
        /**
         * A null page is recorded as null, so the test can tell a jump to nothing apart from no
         * jump, which stays at the initial null.
         */
        public void jumpTo(BinderPage page) { jumpedTo = page == null ? null : page.getId(); }
        public void notifyItemsCreated(List<EntityBase> list) { }
        public void notifyItemsDeleted(List<EntityBase> list) { }
    }

    /** A session listener that records the component events. */
    static MxSession.OnSessionEventListener componentEvents(List<String> events) {
        // Builds the listener as a dynamic proxy so the test need not implement every callback.
        // Each call returns null, which a proxy may return for void and object return types.
        return (MxSession.OnSessionEventListener) Proxy.newProxyInstance(MxSession.class.getClassLoader(),
                new Class<?>[]{MxSession.OnSessionEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("onComponent")) {
                        // Records the method name and the second argument. For example, a started
                        // file-presenting component gives "onComponentStarted FilePresenting", as
                        // the final assertion expects.
                        events.add(method.getName() + " " + args[1]);
                    }
                    return null;
                });
    }

    @After
    public void tearDown() {
        // The guest joined through MxSession is held by the manager singleton. Quitting it first
        // keeps it from outliving the test, and then the host's meeting is force-ended.
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxSessionManager.getInstance().getSessionProvider().quitSession(null);
        }
        host.forceEndSession(new Result<>());
    }

    @Test
    public void followsThePresentedPagesInThePager() throws Exception {
        // The random address makes the signed-in user distinct on each run.
        host = new MxSessionCoreImpl(app, ExampleApp.signIn(app, UUID.randomUUID() + "@present.example.com", "Pat", "Presenter", "pw"), null);
        Result<String> started = new Result<>();
        host.joinSession(new MxSessionProvider.MxSessionConfig(), started, componentEvents(new ArrayList<>()));
        assertEquals("done", started.result);
        host.setSessionValid(true);
        String key = host.getSessionId();
        CoreServer server = CoreServer.getInstance();
        String boardId = host.getLiveSessionInteractor().getBinderId();
        // The file and its pages are added to the host's live binder. Both pages name the file as
        // parent, and the order of adding decides the pager's order, first then second.
        String fileId = server.add(boardId, "files", new JSONObject());
        String first = server.add(boardId, "pages", new JSONObject().put("parent", fileId).put("page_type", 10));
        String second = server.add(boardId, "pages", new JSONObject().put("parent", fileId).put("page_type", 10));

        MxSession.initialize(app);
        Result<MxSession> joined = new Result<>();
        List<String> events = new ArrayList<>();
        // This listener's events list is asserted at the end. It is kept apart from the host's
        // listener, whose events are discarded.
        MxSession.joinSessionWithUniqueId(key, "client-1", "secret", null, "viewer-" + key, "localhost", componentEvents(events), joined);
        assertEquals("done", joined.result);
        MxSessionCoreImpl guest = (MxSessionCoreImpl) joined.value;
        MeetPagerPresenterImpl presenter = new MeetPagerPresenterImpl();
        // The presenter is bound to the guest's copy of the binder before any page is shared.
        presenter.initialize(new CorePagerVO(guest.getLiveSessionInteractor().getBinderObject(), null, null));

        // Sharing happens before the guest joins presenting, so isFilePresenting turns true from
        // the share alone. The listener later hears nothing about this first page.
        MeetRequests.sharePage(key, first);
        assertTrue(guest.isFilePresenting());
        List<String> heard = new ArrayList<>();
        FilePresentingProvider.OnFilePresentingEventListener listener = new FilePresentingProvider.OnFilePresentingEventListener() {
            public void onSharingPageChanged(FilePresentingProvider provider, BinderPage page) { heard.add("page " + page.getId()); }
            public void onPresenterChanged(FilePresentingProvider provider) { heard.add("presenter"); }
            public void onFilePresentingStopped(FilePresentingProvider provider) { heard.add("stopped"); }
        };
        Result<FilePresentingProvider> presenting = new Result<>();
        guest.joinFilePresenting(listener, presenting);
        assertEquals("done", presenting.result);
        Result<FilePresentingProvider> twice = new Result<>();
        // The guest already holds the provider, so a second join fails with code 769.
        guest.joinFilePresenting(listener, twice);
        assertEquals("error 769", twice.result);

        Pager pager = new Pager();
        // The view is attached after the share. It receives the full list of pages, [first,
        // second], and jumps straight to the page currently shared.
        presenter.onViewCreate(pager);
        assertEquals(List.of(first, second), pager.items);
        assertEquals(first, pager.jumpedTo);
        MeetRequests.sharePage(key, second);
        assertEquals(second, pager.jumpedTo);
        // Index 1 is the guest in the host's participant list, the host being at index 0.
        Participant guestRoster = host.getParticipants().get(1);
        host.setPresenterTo(guestRoster);
        MeetRequests.sharePage(key, null);
        // The order shows one event per step after joining: the second page, the presenter
        // hand-off, then the stop. Sharing null reports a stop rather than a page change.
        assertEquals("[page " + second + ", presenter, stopped]", heard.toString());
        assertFalse(guest.isFilePresenting());
        assertEquals("[onComponentStarted FilePresenting, onComponentStopped FilePresenting]", events.toString());
        // Once presenting stops, the guest no longer holds a provider.
        assertNull(guest.getFilePresentingProvider());
        presenter.cleanup();
    }
}
