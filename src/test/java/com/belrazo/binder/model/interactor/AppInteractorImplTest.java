/*
 * Sends app statistics as a JSON string once while signed in and once after logout, checking that
 * the first reports true and the second fails with 401.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInteractorImplTest {

    @Test
    public void statisticsAreTakenSignedInAndRefusedSignedOut() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "stats@example.com", "Stat", "Istics", "pw");
        Outcome<Boolean> sent = new Outcome<>();
        new AppInteractorImpl().updateAppStatistics("{\"launches\":3}", sent);
        // The logout between the two calls is what makes the second one fail; both outcomes are
        // filled by the time their calls return, so asserting them together at the end works.
        MyProfileInteractorImpl.getInstance().logout(null);
        Outcome<Boolean> refused = new Outcome<>();
        new AppInteractorImpl().updateAppStatistics("{\"launches\":4}", refused);

        assertEquals(Boolean.TRUE, sent.value);
        assertEquals("error 401", refused.result);
    }
}
