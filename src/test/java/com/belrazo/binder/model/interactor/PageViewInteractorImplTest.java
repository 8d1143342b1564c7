/*
 * Uploads PDFs and whiteboards into a fresh binder and checks what the page view interactor lists
 * when it subscribes to a folder, a signature file or a transaction. A folder yields the pages of
 * its finished files, plus a plain file entry for one that is still uploading. A signature file
 * and a transaction yield only the pages of their own file. The main looper is idled after uploads
 * whose Outcome must be read, and the view is cleaned up at the end of each test.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TxnFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.vo.ActionData;
import com.belrazo.binder.ui.page.pdf.PdfPageContainerTest;
import com.belrazo.example.ExampleApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PageViewInteractorImplTest {
    /** The profile singleton keeps the SDK it was built with; the next test's sign-in starts a new one. */
    @After
    public void releaseProfile() {
        MyProfileInteractorImpl.getInstance().release();
    }


    @Test
    public void aFolderPagesThroughItsFilesPagesAndAFileStillUploading() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.signIn(app, UUID.randomUUID() + "@example.com", "Vic", "View", "pw");
        BinderObject binder = new BinderObject("binder-" + UUID.randomUUID());
        BinderFileFolderInteractorImpl folders = new BinderFileFolderInteractorImpl();
        folders.init(binder, null, null);
        Outcome<BinderFolder> folder = new Outcome<>();
        folders.createFolder("Reports", null, folder);
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(binder);
        String pdf = PdfPageContainerTest.pdf("q1.pdf");
        // Idling the main looper lets the first upload finish; the second is not idled, so it is
        // still in progress when the pages are listed.
        files.uploadResourceFile(null, folder.value, pdf, "q1.pdf", false, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        files.uploadResourceFile(null, folder.value, pdf, "q2.pdf", false, null, null);

        PageViewInteractorImpl view = new PageViewInteractorImpl();
        view.init(binder, null);
        Outcome<List<EntityBase>> items = new Outcome<>();
        // The items mix pages and files, so each one is told apart by its type below.
        view.subscribePages(folder.value, items);

        List<String> kinds = new ArrayList<>();
        for (EntityBase item : items.value) {
            kinds.add(item instanceof BinderPage ? "page " + ((BinderPage) item).getPageNumber()
                    : "file " + ((BinderFile) item).getName());
        }
        // The finished two-page file gives page 1 and page 2, while the unfinished upload appears
        // only as its file.
        assertEquals(Arrays.asList("page 1", "page 2", "file q2.pdf"), kinds);
        view.cleanup();
        // the upload ends here, so no later test finds it still tracked
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSignatureFileAndATransactionPageThroughTheirOwnFile() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.signIn(app, UUID.randomUUID() + "@example.com", "Tess", "Txn", "pw");
        BinderObject binder = new BinderObject("binder-" + UUID.randomUUID());
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(binder);
        Outcome<BinderFile> deal = new Outcome<>();
        String pdf = PdfPageContainerTest.pdf("deal.pdf");
        // Only the PDF's Outcome is kept; the whiteboard next to it is a file that the transaction
        // check below must leave out.
        files.uploadResourceFile(null, null, pdf, "deal.pdf", false, null, deal);
        files.createWhiteboardFile(null, 0, 0, "notes", false, null, new Outcome<>());
        shadowOf(Looper.getMainLooper()).idle();
        PageViewInteractorImpl view = new PageViewInteractorImpl();
        view.init(binder, null);

        Outcome<SignatureFile> signature = new Outcome<>();
        // The signature file is made from the uploaded PDF under a new name.
        new BinderInteractorImpl(binder).createSignatureFile(deal.value, false, "deal to sign.pdf", signature);
        Outcome<List<BinderPage>> pages = new Outcome<>();
        view.subscribePages(signature.value, pages);
        assertEquals(2, pages.value.size());
        // Two pages are listed, and the second one belongs to the signature file rather than to
        // the source PDF.
        assertEquals(signature.value.getId(), pages.value.get(1).getFile().getId());

        ActionData data = new ActionData();
        data.title = "Countersign";
        data.description = "";
        TransactionListInteractorImpl txns = new TransactionListInteractorImpl();
        txns.init(binder);
        Outcome<BinderTransaction> txn = new Outcome<>();
        txns.createTransaction(data, txn);
        BinderTransactionInteractorImpl refs = new BinderTransactionInteractorImpl();
        refs.init(txn.value, null);
        refs.createReference(deal.value, false, new Outcome<>());
        Outcome<List<EntityBase>> items = new Outcome<>();
        // The transaction refers to the PDF only, so its folder is expected to list just that
        // file's two pages.
        view.subscribePages(new TxnFolder(txn.value), items);
        List<String> found = new ArrayList<>();
        for (EntityBase item : items.value) {
            // Each item is cast to a page, so a file entry in this list would throw here.
            found.add(((BinderPage) item).getFile().getName() + " " + ((BinderPage) item).getPageNumber());
        }
        assertEquals("the transaction's file only, not the board beside it", Arrays.asList("deal.pdf 1", "deal.pdf 2"), found);
        view.cleanup();
    }
}
