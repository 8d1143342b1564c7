/*
 * Tests the meet chat provider with a host and one guest. The host starts a meet directly through
 * MxSessionCoreImpl and joins chat with a listener that gathers every received message. The guest
 * joins through the static MxSession entry point and uploads a file. Each assertion follows its
 * call directly, except the upload, whose result is read only after the main looper is idled.
 * tearDown quits any session MxSessionManager holds, then force-ends the host's meet.
 */
package com.belrazo.meetsdk.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.model.entity.MxChatMessage;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.MxSessionTest;
import com.belrazo.meetsdk.MxSessionTest.Result;
import com.belrazo.meetsdk.internal.MxSessionCoreImpl;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.internal.MxSessionProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ChatProviderImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MxSessionCoreImpl host;

    @After
    public void tearDown() {
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxSessionManager.getInstance().getSessionProvider().quitSession(null);
        }
        host.forceEndSession(new Result<>());
    }

    @Test
    public void sendsListsUploadsAndQuits() throws Exception {
        // A random email gives each run a user not registered before.
        MxBinderSdk sdk = ExampleApp.signIn(app, UUID.randomUUID() + "@chat.example.com", "Ada", "Chat", "pw");
        host = new MxSessionCoreImpl(app, sdk, null);
        Result<String> started = new Result<>();
        // No session event listener is given. joinSession must report done before chat is joined.
        host.joinSession(new MxSessionProvider.MxSessionConfig(), started, null);
        assertEquals("done", started.result);
        host.setSessionValid(true);

        List<ChatMessage> received = new ArrayList<>();
        ChatProvider.OnChatEventListener listener = new ChatProvider.OnChatEventListener() {
            // Each batch is appended, so received holds text and file messages in arrival order.
            public void onReceiveMessages(ChatProvider provider, List<ChatMessage> messages) {
                received.addAll(messages);
            }

            public void onDeleteMessages(ChatProvider provider, List<ChatMessage> messages) { }
        };
        Result<ChatProvider> joined = new Result<>();
        host.joinChat(listener, joined);
        assertEquals("done", joined.result);
        ChatProvider chat = joined.value;

        Result<Void> sent = new Result<>();
        chat.sendMessage("hello, meet", null, sent);
        assertEquals("done", sent.result);
        Result<Void> empty = new Result<>();
        chat.sendMessage("", null, empty);
        // An empty message is refused with code 2 and is not delivered, so the first received
        // message is still the text sent above.
        assertEquals("error 2", empty.result);
        assertEquals("hello, meet", received.get(0).getMessage());
        // The provider's own list holds just the one accepted message.
        assertEquals(1, chat.getMessages().size());
        ChatMessage hello = chat.getMessages().get(0);
        assertEquals("hello, meet", hello.getMessage());
        // The sender is compared by participant id.
        assertEquals(host.getMyself().getParticipantId(), hello.getSender().getParticipantId());

        // a guest uploads a file in the chat: the host lists it, sent by the guest
        MxSession.initialize(app);
        Result<MxSession> guest = new Result<>();
        MxSession.joinSessionWithUniqueId(host.getSessionId(), "client-1", "secret", null, "chat-guest", "localhost",
                MxSessionTest.quiet(MxSession.OnSessionEventListener.class), guest);
        Result<ChatProvider> guestChat = new Result<>();
        guest.value.joinChat(MxSessionTest.quiet(ChatProvider.OnChatEventListener.class), guestChat);
        File notes = new File(app.getCacheDir(), "notes.txt");
        // A small file in the app cache directory to upload.
        Files.write(notes.toPath(), "minutes".getBytes(StandardCharsets.UTF_8));
        Result<Void> uploaded = new Result<>();
        guestChat.value.uploadFile(FileInfo.fromPath(notes.getPath()), uploaded);
        // The upload completes through the main looper, so the looper is idled before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done", uploaded.result);
        assertEquals(2, received.size());
        // The guest's file arrives at the host as the second message, cast to MxChatMessage to
        // read its file name.
        MxChatMessage file = (MxChatMessage) received.get(1);
        assertEquals("notes.txt", file.getFileName());
        assertEquals(guest.value.getMyself().getParticipantId(), file.getSender().getParticipantId());
        Result<Void> nothing = new Result<>();
        // An empty path is refused with code 771.
        chat.uploadFile(FileInfo.createEmptyPath(), nothing);
        assertEquals("error 771", nothing.result);

        Result<Void> quit = new Result<>();
        chat.quitChat(quit);
        assertEquals("done", quit.result);
        Result<Void> late = new Result<>();
        chat.sendMessage("anyone?", null, late);
        // After quitChat, sending from the same provider fails with code 260.
        assertEquals("error 260", late.result);
        Result<ChatProvider> again = new Result<>();
        host.joinChat(listener, again);
        assertEquals("done", again.result);
        // Rejoining returns both earlier messages, the text and the file, so chat history outlives
        // quitting chat.
        assertEquals(2, again.value.getMessages().size());
    }
}
