package com.belrazo.binder.ui.annotation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderWorkflow;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.UserBindersInteractorImplTest;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.AnnotationHost;
import com.belrazo.binder.ui.annotation.pageview.widget.MXDDRSpan;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DDRUtilTest {
    private final CoreServer server = CoreServer.getInstance();
    private String binder;

    /** A canvas that keeps the text drawn on it. */
    public static class TextCanvas extends Canvas {
        public final List<String> texts = new ArrayList<>();

        public TextCanvas() {
            super(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.substring(start, end));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y,
                                boolean isRtl, Paint paint) {
            texts.add(new String(text, index, count));
        }
    }

    private static String uuid(int i) {
        return String.format("%08d-0000-0000-0000-000000000000", i);
    }

    private static String tag(int i) {
        return "${" + uuid(i) + "}";
    }

    /** Signs in; the binder gets a workflow step (of the base object type) whose workflow holds the variables. */
    private WorkflowStep step(String email, int type) throws Exception {
        UserBindersInteractorImplTest.signIn(email);
        binder = "binder-" + email;
        server.put(binder, "step", new JSONObject().put("workflow", "flow").put("type", type));
        return new WorkflowStep(binder, "step");
    }

    /** A variable of the workflow, as a form step leaves it; more holds further key, value pairs. */
    private void variable(int i, String label, String type, String source, String value, String customData,
                          Object... more) throws Exception {
        JSONObject v = new JSONObject().put("parent", "flow").put("name", uuid(i)).put("label", label).put("type", type)
                .put("source_name", source).put("string_value", value).put("custom_data", customData);
        for (int k = 0; k < more.length; k += 2) {
            v.put((String) more[k], more[k + 1]);
        }
        server.add(binder, "variables", v);
    }

    /** Sign field "field" of signee "signee" lies on a page whose dynamic-data entry "ddr" holds the value. */
    private void field(String value) throws Exception {
        server.put(binder, "page", new JSONObject().put("ddrs", new JSONArray()
                .put(new JSONObject().put("id", "ddr").put("value", value).put("sequence", 1)).toString()));
        server.put(binder, "field", new JSONObject().put("element_signature_signee", "signee")
                .put("element_current_signature_page", "page"));
    }

    /** Sets the annotation data up as a host app does for the step's signee in the stage. */
    private AnnotationHost host(int stage, WorkflowStep step) {
        AnnotationHost host = new AnnotationHost(stage);
        AnnotationDataMgr data = AnnotationDataMgr.getInstance();
        data.resetSignStatus();
        BinderSignee signee = new BinderSignee();
        signee.setId("signee");
        signee.setObjectId(binder);
        data.setSignee(signee);
        data.setCurrentSignee(signee);
        data.setWorkflowStep(step);
        data.setShowDDR(true);
        data.setResources(host.view.getResources());
        return host;
    }

    @After
    public void signOut() {
        UserBindersInteractorImplTest.leave();
    }

    @Test
    public void aTextFieldShowsItsDynamicDataAsChipsUntilTheValuesAreResolved() throws Exception {
        WorkflowStep step = step("ddr-field@example.com", 0);
        variable(1, "Due date", "form.Date", "Intake", "{\"timestamp\":1709640000000}", "{\"dateFormat\":\"yyyy-MM-DD\"}");
        variable(2, "Amount", "form.Currency", "Quote", "", "");
        field("Due " + tag(1) + " for " + tag(2));
        List<String> shown = new ArrayList<>();
        for (int stage = 1; stage <= 3; stage++) {
            AnnotationHost host = host(stage, step);
            host.view.addSvg("field", 90, "<textArea id=\"ddr\" x=\"20\" y=\"20\" width=\"500\" height=\"40\" placeholder=\"Due\" "
                    + "style=\"font-size:12\"></textArea>", false, null);
            TextCanvas canvas = new TextCanvas();
            host.view.draw(canvas);
            shown.add(String.join("", canvas.texts));
        }
        // Preparing shows every reference as a chip; signing fills in the values and drops the
        // unresolved; the preview keeps a chip for the unresolved.
        assertEquals(Arrays.asList("Due {Intake / Due date} for {Quote / Amount}", "Due 2024-03-05 for",
                "Due 2024-03-05 for {Quote / Amount}"), shown);
    }
}
