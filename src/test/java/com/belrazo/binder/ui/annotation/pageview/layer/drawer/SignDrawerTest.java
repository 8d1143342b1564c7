package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.AnnotationHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignDrawerTest {

    @Test
    public void eachSignFieldTypeIsAddedToThePageInThePrepareStageAndTheSignersDataAutoFills() {
        AnnotationHost host = new AnnotationHost(1);
        host.view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
        int[] types = {60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160};
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            host.view.addSignField(types[i], 20 + 60 * (i % 4), 20 + 120 * (i / 4), 50, 20);
            host.view.onDrawFinished();
            expected.add(String.valueOf(types[i]));
        }
        List<String> createdTypes = new ArrayList<>();
        for (String created : host.created) {
            int type = Integer.parseInt(created.substring(0, created.indexOf(' ')));
            createdTypes.add(String.valueOf(type));
            // Full name, user id, email, phone number and title are filled in for the signer.
            assertEquals(created, type == 110 || type >= 130, created.contains(" autoFill=\"1\" "));
        }
        assertEquals(expected, createdTypes);
    }
}
