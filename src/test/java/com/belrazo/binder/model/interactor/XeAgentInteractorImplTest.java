/*
 * Runs the agent interactor end to end against the in-process CoreServer: a signed-in user's
 * agents are listed, an agent registered after subscription is reported through the creation
 * callback, a folder on that agent is listed, and a file from it is imported into a binder. The
 * order matters: init comes before subscribeAgents, the second agent is added only after
 * subscribing, and the entries exist before listFolder runs. The import is tried twice, into a
 * real binder and into an id with no binder, and the binder's file list then confirms the good
 * one.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XeAgentInteractorImplTest {

    @Test
    public void agentsAreListedAndFollowedAndImportIntoABinder() throws Exception {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "xe@example.com", "Xe", "Agent", "pw");
        // An agent on the user's desktop registers with the server.
        CoreServer.getInstance().add(sdk.getUserId(), "agents", new JSONObject().put("name", "desk"));
        // Collects the agents the creation callback reports; the desk agent is added before
        // subscribing, so the test expects only the laptop agent to arrive here.
        List<XeAgent> created = new ArrayList<>();
        XeAgentInteractorImpl agents = new XeAgentInteractorImpl();
        agents.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), new XeAgentInteractor.OnXeAgentCallback() {
            public void onAgentsCreated(List<XeAgent> list) {
                created.addAll(list);
            }

            public void onAgentsUpdated(List<XeAgent> list) {
            }

            public void onAgentsDeleted(List<XeAgent> list) {
            }
        });
        Outcome<List<XeAgent>> listed = new Outcome<>();
        agents.subscribeAgents(listed);
        // At subscription only the desk agent exists, so the listing has one entry.
        assertEquals(1, listed.value.size());
        CoreServer.getInstance().add(sdk.getUserId(), "agents", new JSONObject().put("name", "laptop"));
        assertEquals(1, created.size());

        // The laptop's agent tells the server of a folder and the file in it.
        XeAgent laptop = created.get(0);
        CoreServer server = CoreServer.getInstance();
        Entry docs = new Entry();
        docs.setObjectId(sdk.getUserId());
        // The folder id is the id the server assigns in add; its parent is the laptop agent's id,
        // and the file on the next line names the folder as its parent, making a two-level tree
        // under the agent.
        docs.setId(server.add(sdk.getUserId(), "entries", new JSONObject().put("name", "Docs").put("parent", laptop.getId())));
        server.add(sdk.getUserId(), "entries", new JSONObject().put("name", "plan.pdf").put("parent", docs.getId()));
        List<Entry> inDocs = new ArrayList<>();
        agents.listFolder(docs, new XeAgentInteractor.OnListFolderCallback() {
            public void onListFolderRequestSuccess(Entry folder) {
                inDocs.addAll(folder.getEntries());
            }

            public void onListFolderRequestFailed(int code, String message) {
            }
        });
        // The assertion reads inDocs right after listFolder returns, so the test relies on the
        // success callback having run by then.
        assertEquals("plan.pdf", inDocs.get(0).getName());

        Outcome<UserBinder> binder = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Imports", binder);
        Outcome<Void> imported = new Outcome<>();
        agents.importEntryTo(laptop, inDocs.get(0), binder.value.getBinderId(), imported);
        Outcome<Void> nowhere = new Outcome<>();
        // No binder has the id "board-none"; the test expects this outcome to end as "error 404"
        // while the real binder's import ends as "done".
        agents.importEntryTo(laptop, inDocs.get(0), "board-none", nowhere);
        assertEquals("done", imported.result);
        assertEquals("error 404", nowhere.result);
        BinderFileFolderInteractorImpl files = new BinderFileFolderInteractorImpl();
        files.init(new BinderObject(binder.value.getBinderId()), null, null);
        Outcome<List<BinderFile>> inBinder = new Outcome<>();
        files.subscribeSubFiles(null, inBinder);
        // The imported file keeps its name, so the binder's first file is "plan.pdf".
        assertEquals("plan.pdf", inBinder.value.get(0).getName());
    }
}
