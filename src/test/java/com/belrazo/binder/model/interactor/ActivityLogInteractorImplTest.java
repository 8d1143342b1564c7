/*
 * Signs in a user and posts one activity log entry through the ActivityLogInteractorImpl
 * singleton, expecting its Outcome to report "done".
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
public class ActivityLogInteractorImplTest {

    @Test
    public void anActivityIsPosted() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "activity@example.com", "Act", "Ivity", "pw");
        Outcome<Void> posted = new Outcome<>();
        // The outcome is checked right after the call, so the post has finished its callback by
        // the time it returns.
        ActivityLogInteractorImpl.getInstance().postActivityLog("BINDER", "TRANSACTION_CREATED", "", null, "7", posted);
        assertEquals("done", posted.result);
    }
}
