/*
 * Checks that the pager presenter lists a binder's pages, jumps to the page it was opened on, and
 * follows files as they are added and deleted on the server. Pager is a CorePagerView that records
 * the ids of the last full list and the first id of each notify call, and file seeds a file with
 * its pages. While auto reload is on, the test sees only new full lists. After disableAutoReload
 * it expects a deletion notice and an unchanged list.
 */
package com.belrazo.binder.ui.pager;

import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.SERVER;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.png;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CorePagerPresenterImplTest {

    /** Records what the presenter shows as "items" and the changes it passes on. */
    static class Pager implements CorePagerView {
        /**
         * The list is replaced rather than cleared on each setListItems, so a list an assertion
         * already holds does not change.
         */
        List<String> items = new ArrayList<>();
        BinderPage jumpedTo;
        List<String> changes = new ArrayList<>();

        @Override
        public void showProgress() {
        }

        @Override
        public void setListItems(List<EntityBase> list) {
            items = new ArrayList<>();
            for (EntityBase item : list) {
                items.add(item.getId());
            }
        }

        @Override
        public void jumpTo(BinderPage page) {
            jumpedTo = page;
        }

        @Override
        public void notifyItemsCreated(List<EntityBase> list) {
            // Only the first entity of each batch is recorded; an empty batch would throw.
            changes.add("created " + list.get(0).getId());
        }

        @Override
        public void notifyItemsDeleted(List<EntityBase> list) {
            changes.add("deleted " + list.get(0).getId());
        }
    }

    /** Adds a file of the binder with pages on the core stand-in; returns the file's and pages' ids. */
    static List<String> file(String binderId, int pages) throws Exception {
        List<String> ids = new ArrayList<>();
        ids.add(SERVER.add(binderId, "files", new JSONObject()));
        for (int i = 0; i < pages; i++) {
            // Each page names the file as its parent, so deleting the file is expected to take its
            // pages out of the list.
            ids.add(SERVER.add(binderId, "pages", new JSONObject().put("parent", ids.get(0)).put("page_type", 10)));
        }
        // The file id comes first, then the page ids in creation order: file(binderId, 2) gives
        // [file, page1, page2].
        return ids;
    }

    @Test
    public void thePagerListsTheBinderPagesAndFollowsCreatedAndDeletedOnes() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "pager@example.com", "Page", "Turner", "secret");
        String binderId = SERVER.newId("binder-");
        List<String> first = file(binderId, 2);
        BinderPage opened = new BinderPage();
        opened.setObjectId(binderId);
        // The presenter opens at the second page of the first file, and jumpTo must report that
        // page.
        opened.setId(first.get(2));
        CorePagerPresenterImpl presenter = new CorePagerPresenterImpl();
        presenter.initialize(new CorePagerVO(new BinderObject(binderId), null, opened));
        Pager pager = new Pager();

        presenter.onViewCreate(pager);
        // Only pages are listed, not the file: entries 1 and 2 of the seeded ids.
        assertEquals(first.subList(1, 3), pager.items);
        assertEquals(opened, pager.jumpedTo);

        // An upload is listed as a file first; its page comes into that file when the upload is done.
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(new BinderObject(binderId));
        Outcome<BinderFile> second = new Outcome<>();
        files.uploadResourceFile(null, null, png(20, 20), "scan.png", false, null, second);
        // Idling the main looper runs the posted work, so the presenter's new list has arrived
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        String scan = second.value.getPages().get(0).getId();
        assertEquals(List.of(first.get(1), first.get(2), scan), pager.items);
        // Deleting the first file removes both of its pages, leaving only the scan page.
        SERVER.delete(binderId, first.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(scan), pager.items);

        presenter.disableAutoReload();
        SERVER.delete(binderId, second.value.getId());
        // With auto reload off, the deletion is passed on as a notice naming the file. Since
        // changes holds nothing else, the earlier upload and deletion were not reported through
        // notify calls.
        assertEquals(List.of("deleted " + second.value.getId()), pager.changes);
        // No new list is set, so items still holds only the scan page id.
        assertEquals(List.of(scan), pager.items);
        presenter.cleanup();
    }
}
