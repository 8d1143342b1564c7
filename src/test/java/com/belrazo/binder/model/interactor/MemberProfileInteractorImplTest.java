package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemberProfileInteractorImplTest {

    @Test
    public void anotherMembersProfileListsOnlyTheBindersSharedWithThem() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "dennis@example.com", "Dennis", "Ritchie", "unix");
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.register("brian.k@example.com", "Brian", "Kernighan", "awk", "UTC", new Outcome<>());
        login.register("doug@example.com", "Doug", "McIlroy", "pipes", "UTC", new Outcome<>());
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.init(sdk, null);
        Outcome<UserRelation> brian = new Outcome<>();
        relations.createRelation("brian.k@example.com", null, brian);
        Outcome<UserRelation> doug = new Outcome<>();
        relations.createRelation("doug@example.com", null, doug);

        MemberProfileInteractorImpl profile = new MemberProfileInteractorImpl();
        profile.init(sdk, brian.value);
        Outcome<UserBinder> chat = new Outcome<>();
        profile.startConversation(brian.value, chat);
        profile.startConversation(doug.value, new Outcome<>());
        Outcome<List<UserBinder>> shared = new Outcome<>();
        profile.fetchSharedBinders(shared);

        assertEquals(1, shared.value.size());
        assertEquals(chat.value.getId(), shared.value.get(0).getId());
    }
}
