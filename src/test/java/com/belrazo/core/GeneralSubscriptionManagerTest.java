/*
 * Checks that the general subscription manager fetches only general cards, and only from channels
 * the user is subscribed to. The test posts a general card and a plain message to a new binder,
 * turns subscriptions on for the org, subscribes the user, refreshes the org and then fetches.
 * Outcomes are read right after each call, so the test expects callbacks to have run by the time
 * the call returns.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeneralSubscriptionManagerTest {

    @Test
    public void onlyTheGeneralCardsOfSubscribedChannelsAreFetched() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "channel@example.com", "Chan", "Nel", "pw");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("Channels", "pro", new Outcome<>());
        Outcome<UserBinder> channel = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("News", channel);
        String boardId = channel.value.getBinderId();
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(new BinderObject(boardId), null);
        // The rich text is a JSON string whose card has type "general"; the fetched feed must
        // carry it unchanged.
        String card = "{\"card\":{\"type\":\"general\",\"title\":\"Launch\"}}";
        feeds.forwardTextMessage("Launch", card, null, null, null, new Outcome<>());
        // A plain message in the same binder, which the fetch must leave out.
        feeds.sendTextMessage("plain news", null, null, null, null, false, null, new Outcome<>());
        // The org turns channel subscriptions on and the user is subscribed to the channel.
        CoreServer server = CoreServer.getInstance();
        server.put(profile.getOrgId(), "", new JSONObject().put("group_caps", "{\"enable_channel_subscription\":true}"));
        server.add(SdkFactory.getBinderSdk().getUserId(), "subscription_boards",
                new JSONObject().put("board_id", boardId).put("is_subscription", true));
        // Refreshing after the server changes lets the manager see that channel subscriptions are
        // enabled.
        MEPCoreManager.getInstance().getGroupManager().refreshGroupObject(profile.getOrgId());

        Outcome<List<BinderFeed>> fetched = new Outcome<>();
        MEPCoreManager.getInstance().getGeneralSubscriptionMgr().fetchFeeds(fetched);

        // One feed is expected: the card, not the plain message.
        assertEquals(1, fetched.value.size());
        assertEquals(card, fetched.value.get(0).getBinderComment().getRichText());
    }
}
