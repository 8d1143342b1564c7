/*
 * Checks that status and out-of-office changes made through PresenceManager reach the self
 * listener and a later query for the signed-in user. The query helper turns the callback API into
 * a return value. The test steps through setting a status, turning out-of-office on, and turning
 * it off again.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresenceManagerTest {

    /** The presence the manager reports for the user. */
    private static PresenceInteractor.PresenceData query(PresenceManager presence, UserObject user) {
        // A list is used because the anonymous callback cannot assign a local variable.
        List<PresenceInteractor.PresenceData> found = new ArrayList<>();
        presence.query(user, new Interactor.Callback<PresenceInteractor.PresenceData>() {
            @Override
            public void onCompleted(PresenceInteractor.PresenceData data) {
                found.add(data);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // Throws if onCompleted has not run by the time query returns. That includes the onError
        // case, since errors are ignored.
        return found.get(0);
    }

    @Test
    public void statusAndOutOfOfficeReachTheUserAndItsListeners() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "barbara.l@example.com", "Barbara", "Liskov", "clu");
        PresenceManager presence = MEPCoreManager.getInstance().getPresenceManager();
        List<PresenceInteractor.PresenceData> self = new ArrayList<>();
        // Subscribed before updateStatus, so exactly one self event is expected.
        presence.subscribeSelfListener(self::add);
        UserObject me = MyProfileInteractorImpl.getInstance().getCurrentUser();

        presence.updateStatus(100, "Available", "work", "UTC", ExampleApp.print("status"));
        assertEquals(1, self.size());
        assertEquals("Available", self.get(0).title);
        assertEquals(100, query(presence, me).status);

        long now = System.currentTimeMillis();
        // The window runs from one second ago to one hour ahead, so out-of-office is in effect
        // now. The -1 and the zeroed two-element array are passed unchanged.
        presence.turnOnOOO(now - 1000, now + 3600000, -1, "On leave", "", new long[2], ExampleApp.print("ooo"));
        PresenceInteractor.PresenceData away = query(presence, me);
        // While out-of-office is in effect, query reports status 400 instead of the 100 set above,
        // along with the out-of-office message.
        assertEquals(400, away.status);
        assertEquals("On leave", away.message);

        presence.turnOffOOO(ExampleApp.print("ooo off"));
        // After turnOffOOO the earlier status of 100 is reported again.
        assertEquals(100, query(presence, me).status);
    }
}
