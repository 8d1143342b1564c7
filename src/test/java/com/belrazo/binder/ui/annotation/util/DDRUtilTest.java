/*
 * Tests DDRUtil's handling of dynamic-data references, written as "${uuid}" tags, in field text.
 * It covers key extraction, length counting, BBCode decoding, the display text for each value type
 * and sign stage, and the MXDDRSpan chips put on a TextView. The helpers seed the CoreServer
 * singleton in a fixed order: step() signs in and sets the binder, variable() adds workflow
 * variables, field() stores the page entry, and host() configures the AnnotationDataMgr singleton.
 * TextCanvas captures drawn text so the tests can compare strings instead of pixels.
 */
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
    /**
     * The binder data written by every helper goes here and is read back through the code under
     * test.
     */
    private final CoreServer server = CoreServer.getInstance();
    /**
     * step() sets this, and variable(), field() and host() all use it, so step() must run first in
     * each test.
     */
    private String binder;

    /** A canvas that keeps the text drawn on it. */
    public static class TextCanvas extends Canvas {
        public final List<String> texts = new ArrayList<>();

        public TextCanvas() {
            // The bitmap gives the Canvas a real target, because the super constructor needs one
            // even though drawing is intercepted.
            super(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            // Keeps only the start to end slice, which is the part a real canvas would draw.
            texts.add(text.substring(start, end));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y,
                                boolean isRtl, Paint paint) {
            // Keeps count characters from index, and ignores the context range that only affects
            // shaping.
            texts.add(new String(text, index, count));
        }
    }

    /**
     * Zero-pads i into the first group, so uuid(1) is "00000001-0000-0000-0000-000000000000", a
     * string in UUID form that the util accepts as a reference.
     */
    private static String uuid(int i) {
        return String.format("%08d-0000-0000-0000-000000000000", i);
    }

    private static String tag(int i) {
        return "${" + uuid(i) + "}";
    }

    /** Signs in; the binder gets a workflow step (of the base object type) whose workflow holds the variables. */
    private WorkflowStep step(String email, int type) throws Exception {
        UserBindersInteractorImplTest.signIn(email);
        // Deriving the binder id from the email keeps each test's binder separate.
        binder = "binder-" + email;
        server.put(binder, "step", new JSONObject().put("workflow", "flow").put("type", type));
        return new WorkflowStep(binder, "step");
    }

    /** A variable of the workflow, as a form step leaves it; more holds further key, value pairs. */
    private void variable(int i, String label, String type, String source, String value, String customData,
                          Object... more) throws Exception {
        // The parent "flow" ties the variable to the step's workflow, and naming it uuid(i) is
        // what lets tag(i) refer to it.
        JSONObject v = new JSONObject().put("parent", "flow").put("name", uuid(i)).put("label", label).put("type", type)
                .put("source_name", source).put("string_value", value).put("custom_data", customData);
        // The extra items are read as key and value pairs, so more must hold an even count, or
        // more[k + 1] runs past the end and throws.
        for (int k = 0; k < more.length; k += 2) {
            v.put((String) more[k], more[k + 1]);
        }
        server.add(binder, "variables", v);
    }

    /** Sign field "field" of signee "signee" lies on a page whose dynamic-data entry "ddr" holds the value. */
    private void field(String value) throws Exception {
        // The ddrs list is stored as a JSON string rather than as an array, and its entry id "ddr"
        // is the id the text areas and lookups below use.
        server.put(binder, "page", new JSONObject().put("ddrs", new JSONArray()
                .put(new JSONObject().put("id", "ddr").put("value", value).put("sequence", 1)).toString()));
        // The signee id "signee" matches the one host() registers, which links the field's page to
        // the current signee.
        server.put(binder, "field", new JSONObject().put("element_signature_signee", "signee")
                .put("element_current_signature_page", "page"));
    }

    /** Sets the annotation data up as a host app does for the step's signee in the stage. */
    private AnnotationHost host(int stage, WorkflowStep step) {
        AnnotationHost host = new AnnotationHost(stage);
        AnnotationDataMgr data = AnnotationDataMgr.getInstance();
        // Sign state is cleared first because the data manager is a singleton and each loop
        // iteration builds a fresh host.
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
        // Runs after each test so the signed-in user does not carry into the next one.
        UserBindersInteractorImplTest.leave();
    }

    @Test
    public void aTextFieldShowsItsDynamicDataAsChipsUntilTheValuesAreResolved() throws Exception {
        WorkflowStep step = step("ddr-field@example.com", 0);
        // Variable 1 has a timestamp and a date format, so it can resolve. Variable 2 has an empty
        // value and stays unresolved.
        variable(1, "Due date", "form.Date", "Intake", "{\"timestamp\":1709640000000}", "{\"dateFormat\":\"yyyy-MM-DD\"}");
        variable(2, "Amount", "form.Currency", "Quote", "", "");
        field("Due " + tag(1) + " for " + tag(2));
        List<String> shown = new ArrayList<>();
        // Each stage gets its own host and canvas, and the drawn pieces of each are joined into
        // one string.
        for (int stage = 1; stage <= 3; stage++) {
            AnnotationHost host = host(stage, step);
            // The text area's id "ddr" matches the page entry stored by field(), which is where
            // its content comes from.
            host.view.addSvg("field", 90, "<textArea id=\"ddr\" x=\"20\" y=\"20\" width=\"500\" height=\"40\" placeholder=\"Due\" "
                    + "style=\"font-size:12\"></textArea>", false, null);
            TextCanvas canvas = new TextCanvas();
            host.view.draw(canvas);
            shown.add(String.join("", canvas.texts));
        }
        // Assigning shows every reference as a chip; signing fills in the resolved values and drops
        // the rest; the preview keeps a chip for the unresolved.
        assertEquals(Arrays.asList("Due {Intake / Due date} for {Quote / Amount}", "Due 2024-03-05 for",
                "Due 2024-03-05 for {Quote / Amount}"), shown);
    }

    @Test
    public void onlyUuidTagsCountAsReferencesNorTowardsTheLengthAndEscapesDecodeOnce() {
        String json = "${" + uuid(1) + "|json}";
        // Keys come back in order with duplicates kept and a "|json" suffix kept in the key.
        // "${name}" and a tag whose first group is one digit short are not treated as references.
        assertEquals(Arrays.asList(uuid(1), uuid(1) + "|json", uuid(1)),
                DDRUtil.getDDRKeys(tag(1) + json + "${name}${" + uuid(1).substring(1) + "}" + tag(1)));
        // "ab" plus two uuid tags counts as 2 characters, so it does not exceed 2. Tags, including
        // the "|json" form, add nothing to the count.
        assertFalse(DDRUtil.isContentExceedsMaxCount("ab" + tag(1) + json, 2));
        // "${x}" is not a uuid tag, so all 6 characters count and the text exceeds 5.
        assertTrue(DDRUtil.isContentExceedsMaxCount("ab${x}", 5));
        // Each escape is decoded once: "&amp;lt;" becomes "&lt;" and is not decoded a second time
        // into "<".
        assertEquals("[v2] &lt; <b>", DDRUtil.decodeBBCode("&#91;v2&#93; &amp;lt; &lt;b&gt;"));
    }

    @Test
    public void displayContentFillsResolvedValuesAndMarksUnresolvedOnesForStaffButHidesThemFromClients() throws Exception {
        WorkflowStep step = step("ddr-display@example.com", 4);
        variable(1, "Name", "string", "Form", "Ada", "");
        // The brackets and ampersand in the source name come back escaped inside the curtain
        // markup, and parent_source_name fills commonText2.
        variable(2, "Amount", "form.Currency", "Quote [v2] & co", "", "", "parent_source_name", "Deal");
        // Because the source is deleted, this chip has empty texts and "..." in place of its
        // label.
        variable(3, "Gone", "string", "Old", "", "", "is_source_deleted", true);
        variable(4, "Plan", "string", "Main", "Gold", "", "is_main_flow_ddr", true);
        // The content mixes a resolved tag, the same tag with "|json", an unresolved tag, a
        // deleted-source tag, an unknown uuid tag(9) and a non-uuid "${x}".
        String content = tag(1) + "=${" + uuid(1) + "|json}|" + tag(2) + "|" + tag(3) + "|" + tag(9) + "|${x}";
        // A base object of type 4 quotes the values; an unknown variable leaves its tag.
        assertEquals("\u201cAda\u201d=\u201cAda\u201d|[curtain bgColor=1 textColor=2 commonText= Quote &#91;v2&#93; &amp; co "
                        + "commonText2= Deal]Amount[/curtain]|[curtain bgColor=1 textColor=2 commonText=  commonText2= ]...[/curtain]|"
                        + tag(9) + "|${x}", DDRUtil.getDisplayContent(content, false, step, 1, 2, null, true));
        // With the second argument set to true, this content comes back as an empty string.
        assertEquals("", DDRUtil.getDisplayContent(content, true, step, 1, 2, null, true));
        // Without conversion only main-flow values are filled in.
        assertEquals("[curtain bgColor=1 textColor=2 commonText= Form commonText2= ]Name[/curtain] \u201cGold\u201d",
                DDRUtil.getDisplayContent(tag(1) + " " + tag(4), false, step, 1, 2, null, false));
    }

    @Test
    public void valuesAreWrittenAsTheirTypeAsks() throws Exception {
        WorkflowStep step = step("ddr-types@example.com", 0);
        variable(1, "", "form.Date", "", "{\"timestamp\":1709640000000}", "{\"dateFormat\":\"ll\"}");
        // A date with no custom data keeps its raw JSON value, as the second field of the expected
        // string shows.
        variable(2, "", "form.Date", "", "{\"timestamp\":1709640000000}", "");
        variable(3, "", "form.PhoneNumber", "", "{\"number\":\"+1\",\"phoneNumber\":\"555 0100\"}", "");
        variable(4, "", "form.Currency", "", "{\"amount\":\"12.50\",\"currency\":\"USD\"}", "");
        variable(5, "", "form.Address.countryCode", "", "FR", "");
        variable(6, "", "string", "", "secret", "{\"isProtected\":true}");
        // A timestamp of 0 counts as empty and shows as "-".
        variable(7, "", "form.Date", "", "{\"timestamp\":0}", "{\"dateFormat\":\"ll\"}");
        StringBuilder content = new StringBuilder();
        // Building "tag|tag|...|" puts each value between bars, and the trailing bar stays at the
        // end of the expected string.
        for (int i = 1; i <= 7; i++) {
            content.append(tag(i)).append('|');
        }
        // A protected value is blanked; an empty one shows as "-".
        assertEquals("Mar 05, 2024|{\"timestamp\":1709640000000}|1# 555 0100|12.50|France||-|",
                DDRUtil.getDisplayContent(content.toString(), true, new BinderWorkflow(binder, "flow"), step, 0, 0, null, true));
    }

    @Test
    public void theSignStageDecidesWhetherAFieldShowsItsDraftContentValuesOrChips() throws Exception {
        WorkflowStep step = step("ddr-stages@example.com", 0);
        variable(1, "Name", "string", "Form", "Ada", "");
        variable(2, "Amount", "string", "Quote", "", "");
        field("Hi " + tag(1) + " " + tag(2));
        // The returned host is not used. The call is made to put the data manager into stage 2 for
        // the signee.
        host(2, step);
        assertEquals(Collections.singletonMap("typed", Collections.emptyList()),
                DDRUtil.getDDRLabelForEsign("ddr", "Label", "field", "", "typed"));
        assertEquals(Collections.singletonMap("Hi Ada ", Collections.emptyList()),
                DDRUtil.getDDRLabelForEsign("ddr", "Label", "field", "", null));
        assertEquals(Collections.singletonMap("Label", Collections.emptyList()),
                DDRUtil.getDDRLabelForEsign("other", "Label", "field", "", null));
        // The string "null" is treated like a missing value, so the page content is returned.
        assertEquals("Hi Ada ", DDRUtil.getDDRValue("ddr", "null", "field"));
        assertEquals("mine", DDRUtil.getDDRValue("ddr", "mine", "field"));
        AnnotationDataMgr.getInstance().setSignStage(3);
        // At stage 3 a signed value wins over a typed one.
        assertEquals(Collections.singletonMap("signed", Collections.emptyList()),
                DDRUtil.getDDRLabelForEsign("ddr", "Label", "field", "signed", "typed"));
        Map<String, List<com.belrazo.binder.model.interactor.Variables>> preview =
                DDRUtil.getDDRLabelForEsign("ddr", "Label", "field", "", null);
        // The preview keeps the unresolved tag in the key and lists its variable in the map's
        // value.
        assertEquals("Hi Ada " + tag(2), preview.keySet().iterator().next());
        assertEquals("Amount", preview.values().iterator().next().get(0).getLabel());
        // A host that hides dynamic data drops every reference.
        AnnotationDataMgr.getInstance().setShowDDR(false);
        assertEquals(Collections.singletonMap("Hi  ", Collections.emptyList()),
                DDRUtil.getDDRLabelForEsign("ddr", "Label", "field", "", null));
        // An empty current value also falls back to the page content, with the references dropped.
        assertEquals("Hi  ", DDRUtil.getDDRValue("ddr", "", "field"));
    }

    @Test
    public void aTextViewGetsAChipOverEachUnresolvedTagThatFitsItsWidth() throws Exception {
        WorkflowStep step = step("ddr-view@example.com", 0);
        variable(1, "Name", "string", "Form", "Ada", "");
        // The parent source "Deal" appears first in the wide chip's text.
        variable(2, "Amount", "string", "Quote", "", "", "parent_source_name", "Deal");
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        List<String> shown = new ArrayList<>();
        // The same content is rendered at a wide width and at a 20-pixel width to compare how the
        // chip text fits.
        for (int width : new int[]{2000, 20}) {
            DDRUtil.getDisplayContent(tag(1) + " " + tag(2) + tag(2), false, new BinderWorkflow(binder, "flow"), step, 1, 2, null,
                    true, view, width, null, 40f);
            Spanned text = (Spanned) view.getText();
            // The resolved name is written inline, and the unresolved tag stays in the text under
            // its span.
            assertTrue(text.toString(), text.toString().startsWith("Ada " + tag(2)));
            MXDDRSpan[] spans = text.getSpans(0, text.length(), MXDDRSpan.class);
            // The tag appears twice, so there are two chips, one over each occurrence.
            assertEquals(2, spans.length);
            Paint paint = new Paint();
            TextCanvas canvas = new TextCanvas();
            // getSize runs before draw, as layout would call it, so the span draws within the
            // width it has measured.
            spans[1].getSize(paint, text, text.getSpanStart(spans[1]), text.getSpanEnd(spans[1]), null);
            spans[1].draw(canvas, text, text.getSpanStart(spans[1]), text.getSpanEnd(spans[1]), 0, 0, 20, 40, paint);
            shown.addAll(canvas.texts);
        }
        // A narrow chip cuts the label and leaves the sources out.
        assertEquals("{Deal / Quote / Amount}", shown.get(0));
        assertTrue(shown.get(1), shown.get(1).endsWith("...}") && !shown.get(1).contains("Quote"));
    }
}
