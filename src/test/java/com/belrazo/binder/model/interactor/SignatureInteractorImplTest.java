package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SigneeElements;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SignatureInteractorImplTest {

    private static SigneeElements elements(BinderSignee signee, String element) {
        return new SigneeElements(null, null, signee.getId(), List.of(element), null, null);
    }

    @Test
    public void aSignatureFileGetsOrderedSigneesWithElementsAndIsSignedDeclinedResetAndReopened() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Whitfield", "Diffie", "dh");
        String me = SdkFactory.getBinderSdk().getUserId();
        BinderInteractorImpl binder = new BinderInteractorImpl(new BinderObject("binder-" + UUID.randomUUID()));
        Outcome<SignatureFile> created = new Outcome<>();
        binder.createSignatureFile(new BinderFile(), false, "NDA.pdf", created);
        SignatureFile file = created.value;
        assertEquals("NDA.pdf", file.getName());
        SignatureInteractorImpl sign = new SignatureInteractorImpl();
        sign.init(file, null);

        Outcome<Void> done = new Outcome<>();
        sign.createSignees(file, new JSONArray().put(new JSONObject().put("user_id", me)).put("bob@example.com"), done);
        List<BinderSignee> signees = file.getOrderedSignees();
        assertEquals(2, signees.size());
        assertEquals(me, signees.get(0).getActor().getUserId());
        assertEquals(signees.get(0), file.mySignee());

        List<BinderSignee> reversed = new ArrayList<>(List.of(signees.get(1), signees.get(0)));
        binder.reorderSignees(reversed, file, done);
        assertEquals(reversed, file.getOrderedSignees());

        sign.updateSigneeElements(file, null, List.of(elements(reversed.get(0), "el-1"), elements(reversed.get(1), "el-2")), null, done);
        assertEquals(2, file.getOrderedSigneesToSign().size());
        assertEquals(1, file.mySignee().getElementCount());

        binder.finalizeSignatureFile(file, done);
        binder.submitSignatureFile(file, null, false, done);
        assertEquals("done", done.result);
        assertTrue(file.mySignee().isSubmitted());
        assertFalse("bob has not signed yet", file.isFinished());
        assertEquals(reversed.get(0), file.getCurrentSignee());
        sign.sendReminder(file, reversed.get(0), false, done);
        assertEquals("done", done.result);

        binder.declineSignatureFile(file, "wrong terms", done);
        assertTrue(file.isDeclined());
        Outcome<Void> refused = new Outcome<>();
        binder.submitSignatureFile(file, null, false, refused);
        assertEquals("a declined file takes no signature", "error 403", refused.result);

        sign.resetSignatureStatus(file, done);
        assertFalse(file.mySignee().isSubmitted());
        sign.markAsCompleted(file, done);
        assertTrue(file.isFinished());
        sign.reopenSignatureFile(file, false, 0, done);
        assertEquals(20, file.getSignStatus());
        assertEquals("done", done.result);
    }
}
