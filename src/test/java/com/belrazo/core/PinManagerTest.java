/*
 * Checks pin bookkeeping for one binder. A PinManager is built on the SDK and a freshly created
 * binder's id. It reports pins to a subscribed listener, and retrieve lists them. Pinning and then
 * unpinning one comment must show the same objects in the created and deleted events and in
 * retrieve.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.PinObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinManagerTest {

    @Test
    public void aPinnedItemIsListedUntilUnpinned() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "pins@example.com", "Pin", "Ner", "pw");
        Outcome<UserBinder> binder = new Outcome<>();
        // The Outcome is filled before the call returns, since its value supplies the binder id on
        // the next line.
        new UserBindersInteractorImpl().createBinder("Pinned", binder);
        PinManager pins = new PinManager(SdkFactory.getBinderSdk(), binder.value.getBinderId());
        List<PinObject> created = new ArrayList<>();
        List<PinObject> deleted = new ArrayList<>();
        // Subscribed before anything is pinned, so the creation event is captured.
        pins.subscribe(new MXObjectsListener<PinObject>() {
            public void onCreated(List<PinObject> objects) {
                created.addAll(objects);
            }

            public void onUpdated(List<PinObject> objects) {
            }

            public void onDeleted(List<PinObject> objects) {
                deleted.addAll(objects);
            }
        });

        pins.updatePinStatus(PinManager.MX_ITEM_TYPE_COMMENT, "comment-1", true, new Outcome<>());
        // The listener's created list must equal retrieve exactly, so one pin appears as one
        // object in each.
        assertEquals(created, pins.retrieve());
        Outcome<Void> unpinned = new Outcome<>();
        pins.updatePinStatus(PinManager.MX_ITEM_TYPE_COMMENT, "comment-1", false, unpinned);
        assertEquals("done", unpinned.result);
        // Unpinning reports as deleted the same objects that were reported as created.
        assertEquals(created, deleted);
        // retrieve is empty after the only pin is removed.
        assertEquals(0, pins.retrieve().size());
    }
}
