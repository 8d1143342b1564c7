package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserCapInteractorImplTest {

    @Test
    public void capsOfMeAndOfABindersOwnerReadBackAfterAFetch() throws Exception {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "cap.owner@example.com", "Cap", "Owner", "pw");
        CoreServer.getInstance().put(sdk.getUserId(), "", new JSONObject()
                .put("user_cap", new JSONObject().put("max_meet_users", 100)));
        Outcome<UserBinder> binder = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Capped", binder);
        String boardId = binder.value.getBinderId();
        sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "cap.guest@example.com", "Cap", "Guest", "pw");
        CoreServer.getInstance().put(sdk.getUserId(), "", new JSONObject()
                .put("user_cap", new JSONObject().put("max_meet_users", 4)));
        UserCapInteractorImpl caps = UserCapInteractorImpl.getInstance();
        int mine = UserCapInteractor.USER_CAP_TYPE_MYSELF;
        int owner = UserCapInteractor.USER_CAP_TYPE_MEET_OWNER;

        caps.fetchUserCap(new Outcome<>());
        caps.fetchSessionOwnerCap(boardId, null, true, new Outcome<>());

        assertEquals(4, caps.getValue(mine, "max_meet_users", -1));
        assertEquals(100, caps.getValue(owner, "max_meet_users", -1));
    }
}
