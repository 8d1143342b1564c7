/*
 * Runs the annotation view's Sign tool under sign stages 1, 2 and 4 of AnnotationHost. The tests
 * add every field type and check which ones carry the auto-fill flag, let only the current
 * signee's field open the signature editor, and fill new fields from page-control answers, a date
 * picker, a saved signature and typed text. Field types are plain numbers and come back as the
 * prefix of each created or updated record. The last two tests sign in and set up signees through
 * the shared AnnotationDataMgr singleton, and the @After hook signs out after each test.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImplTest;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.AnnotationHost;
import com.belrazo.binder.ui.annotation.pageview.control.DateSelectCallback;
import com.belrazo.binder.ui.page.image.ImagePageContainerTest;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SignDrawerTest {

    @Test
    public void eachSignFieldTypeIsAddedToThePageInThePrepareStageAndTheSignersDataAutoFills() {
        AnnotationHost host = new AnnotationHost(1);
        host.view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
        // Eleven types, 60 to 160 in steps of 10.
        int[] types = {60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160};
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Fields go four to a row, 60 apart in x and 120 apart in y, each 50 x 20; e.g. i = 5
            // gives (80, 140).
            host.view.addSignField(types[i], 20 + 60 * (i % 4), 20 + 120 * (i / 4), 50, 20);
            host.view.onDrawFinished();
            expected.add(String.valueOf(types[i]));
        }
        List<String> createdTypes = new ArrayList<>();
        for (String created : host.created) {
            // The type is the number before the first space of the "type svgTag" record.
            int type = Integer.parseInt(created.substring(0, created.indexOf(' ')));
            createdTypes.add(String.valueOf(type));
            // Full name, user id, email, phone number and title are filled in for the signer.
            assertEquals(created, type == 110 || type >= 130, created.contains(" autoFill=\"1\" "));
        }
        // One element per field is created, in the order the fields were added.
        assertEquals(expected, createdTypes);
    }

    @After
    public void signOut() {
        UserBindersInteractorImplTest.leave();
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static void tap(AnnotationHost host, float x, float y) {
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        host.touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void onlyTheSignersOwnFieldIsSignedInTheSignStage() throws JSONException {
        UserBindersInteractorImplTest.signIn("sign-stage@example.com");
        String binderId = UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), "Contract").getBinderId();
        BinderPage page = new BinderPage();
        page.setId("page-1");
        page.setObjectId(binderId);
        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        profile.init(page, null);
        AnnotationHost host = new AnnotationHost(2);
        // The host constructor resets AnnotationDataMgr, so the sign status and signees are set
        // only after the host exists.
        AnnotationDataMgr.getInstance().resetSignStatus();
        CoreServer server = CoreServer.getInstance();
        // Two signees, each given one signature field of type 60 sized 166 x 72, at x = 100 and x
        // = 400; only the first is made the current signee.
        for (int i = 0; i < 2; i++) {
            BinderSignee signee = new BinderSignee();
            signee.setId(server.add(binderId, "signees", new JSONObject()));
            signee.setObjectId(binderId);
            AnnotationDataMgr.getInstance().setSignee(signee);
            if (i == 0) {
                AnnotationDataMgr.getInstance().setCurrentSignee(signee);
            }
            BinderPageElement field = new BinderPageElement();
            // The field's id is the id the server returns for an element whose parent is the page.
            field.setId(server.add(binderId, "elements", new JSONObject().put("parent", page.getId())));
            field.setObjectId(binderId);
            profile.assignSignatureElementTo(field, signee, null);
            host.view.addSvg(field.getId(), 60, "<image x=\"" + (100 + 300 * i) + "\" y=\"100\" width=\"166\" height=\"72\" />", false, null);
        }
        host.view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);

        // (483, 136) falls inside the second signee's field (400..566 by 100..172), so no
        // signature editor opens.
        tap(host, 483, 136);
        assertFalse(host.calls.contains("editSignature"));
        // (183, 136) falls inside the current signee's field (100..266 by 100..172), which opens
        // the editor.
        tap(host, 183, 136);
        assertTrue(host.calls.contains("editSignature"));
        host.view.onSignatureSaved("/sdcard/my-signature.png");
        // Committing the selected field sends an update, not a create, of type 60 that names the
        // saved file.
        host.view.doneSelectedElement();
        assertTrue(last(host.updated), last(host.updated).startsWith("60 <image")
                && last(host.updated).contains("my-signature.png"));
    }

    @Test
    public void signingNowFillsEachFieldFromTheSignersDataAndChoices() throws Exception {
        UserBindersInteractorImplTest.signIn("sign-now@example.com");
        AnnotationHost host = new AnnotationHost(4);
        // The full-name field, type 110, takes its text from this answer.
        host.answers.put("getFullName", "Grace Hopper");
        host.view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);

        host.view.addSignField(110, 20, 20, 200, 30);
        host.view.onDrawFinished();
        assertTrue(last(host.created), last(host.created).contains(">Grace Hopper<"));

        host.view.addSignField(100, 20, 80, 30, 30);
        host.view.onDrawFinished();
        // The checkbox field, type 100, is created with value 1.
        assertTrue(last(host.created), last(host.created).contains("sign-checkbox-value=\"1\""));

        // The date comes from the host's picker, written in the format the field asks for.
        host.view.addSignField(80, 20, 140, 200, 30);
        // Index 0 of the picker's arguments is the callback and index 2 is the date format; the
        // test formats the epoch with that format and the default locale and expects the same text
        // in the field.
        Object[] picker = host.arguments.get("selectDate");
        String date = new SimpleDateFormat((String) picker[2], Locale.getDefault()).format(new Date(0));
        ((DateSelectCallback) picker[0]).onDateSelected(date);
        host.view.onDrawFinished();
        assertTrue(last(host.created), last(host.created).contains(">" + date + "<"));

        // Without a saved signature the editor opens; the saved one fills the field.
        host.view.addSignField(60, 20, 200, 166, 72);
        // No signature has been saved yet, so adding a signature field opens the editor; the saved
        // file then fills it.
        assertTrue(host.calls.contains("editSignature"));
        host.view.onSignatureSaved("/sdcard/now.png");
        host.view.onDrawFinished();
        // Four created so far: name, checkbox, date and signature.
        assertEquals(4, host.created.size());
        assertTrue(last(host.created), last(host.created).startsWith("60 ") && last(host.created).contains("now.png"));

        // A text field opens its editor: what is typed fills it.
        AnnotationDataMgr.getInstance().setResources(host.view.getResources());
        host.view.addSignField(90, 20, 300, 200, 30);
        // The text field's editor is the EditText found among the view's children.
        EditText editor = ImagePageContainerTest.child(host.view, EditText.class);
        editor.setText("Ada");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(last(host.created), last(host.created).startsWith("90 ") && last(host.created).contains(">Ada<"));
    }
}
