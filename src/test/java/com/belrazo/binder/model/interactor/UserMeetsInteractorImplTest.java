/*
 * Checks the meets interactor through scheduling, listing by time range, updating, deleting and an
 * invitee's answers. topicsOn lists the names of the meets retrieved for one day from a given
 * start, so one assertion compares what a day holds. The second test has the organizer invite a
 * registered account, then signs in as that account. It watches the RSVP changes through a
 * push-based and a polling status interactor that share one callback, then sets and clears a
 * reminder.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserMeetsInteractorImplTest {
    private static final long HOUR = 3600000L;
    /**
     * HOUR is 3,600,000 ms, so DAY is 86,400,000 ms.
     */
    private static final long DAY = 24 * HOUR;

    private static List<String> topicsOn(UserMeetsInteractorImpl meets, long day) {
        Outcome<Collection<UserBinder>> listed = new Outcome<>();
        // The window runs from day to day + DAY; with day = 100 * DAY that is 8,640,000,000 to
        // 8,726,400,000 ms.
        meets.retrieveMeetList(day, day + DAY, listed);
        List<String> topics = new ArrayList<>();
        for (UserBinder meet : listed.value) {
            topics.add(meet.getName());
        }
        return topics;
    }

    @Test
    public void scheduledMeetsAreListedInTheirTimeRange() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "john.b@example.com", "John", "Backus", "fortran");
        UserMeetsInteractorImpl meets = new UserMeetsInteractorImpl();
        long monday = 100 * DAY;
        Outcome<UserBinder> review = new Outcome<>();
        meets.scheduleMeet("Review", monday + 9 * HOUR, monday + 10 * HOUR, "UTC", review);
        Outcome<UserBinder> retro = new Outcome<>();
        // Retro starts 9 hours into the next day, outside the window that topicsOn(meets, monday)
        // asks for, so only Review is listed at first.
        meets.scheduleMeet("Retro", monday + DAY + 9 * HOUR, monday + DAY + 10 * HOUR, "UTC", retro);

        assertEquals(List.of("Review"), topicsOn(meets, monday));
        assertEquals(monday + 9 * HOUR, review.value.getScheduledStartTime());

        Outcome<UserBinder> moved = new Outcome<>();
        // Moving Retro to 11 to 12 hours into monday brings it into the window, listed after
        // Review, which starts at 9 hours.
        meets.updateMeet(retro.value, "Retro", monday + 11 * HOUR, monday + 12 * HOUR, "UTC", null,
                null, null, null, null, null, null, null, null, moved);
        assertEquals("done", moved.result);
        assertEquals(List.of("Review", "Retro"), topicsOn(meets, monday));

        meets.deleteMeet(review.value, new Outcome<>());
        assertEquals(List.of("Retro"), topicsOn(meets, monday));
    }

    @Test
    public void anInviteeAnswersTheMeetAndSetsAReminder() {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.signIn(app, "barbara@example.com", "Barbara", "Liskov", "clu");
        // A second account is registered so it can be invited by email and later sign in.
        new LoginInteractorImpl().register("fran@example.com", "Frances", "Allen", "ptran", "UTC", new Outcome<>());
        long day = 200 * DAY;
        Outcome<UserBinder> planned = new Outcome<>();
        new UserMeetsInteractorImpl().scheduleMeet("Compilers", day + 9 * HOUR, day + 10 * HOUR, "UTC", planned);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(List.of("fran@example.com"));
        Outcome<Void> invited = new Outcome<>();
        new UserMeetsInteractorImpl().inviteToMeet(planned.value, "Compilers", invitees, invited);
        assertEquals("done", invited.result);

        ExampleApp.signIn(app, "fran@example.com", "Frances", "Allen", "ptran");
        UserMeetsInteractorImpl meets = new UserMeetsInteractorImpl();
        Outcome<Collection<UserBinder>> listed = new Outcome<>();
        meets.retrieveMeetList(day, day + DAY, listed);
        UserBinder meet = listed.value.iterator().next();
        assertEquals("Compilers", meet.getName());
        List<String> statuses = new ArrayList<>();
        MeetStatusInteractor.OnMeetStatusCallback seen = new MeetStatusInteractor.OnMeetStatusCallback() {
            public void onUserNotJoin(int rsvp, long updatedTime) {
                statuses.add("not joined " + rsvp);
            }

            public void onMeetEnded() {
                statuses.add("ended");
            }

            public void onUserDeclined() {
                statuses.add("declined");
            }

            public void onUserJoined() {
                statuses.add("joined");
            }

            public void onRSVPStatusChanged(int rsvp) {
                statuses.add("rsvp " + rsvp);
            }
        };
        MeetStatusInteractorImpl pushed = new MeetStatusInteractorImpl();
        // The push-based interactor is subscribed before accepting, so the list starts with not
        // joined 0 and then gets rsvp 10; accepting also sets the meet's answer to 10.
        pushed.init(meet.getSessionKey(), seen);
        pushed.subscribe();
        meets.acceptMeet(meet, new Outcome<>());
        assertEquals(10, meet.getRSVPStatus());
        MultiMeetStatusInteractorImpl polled = new MultiMeetStatusInteractorImpl(null);
        polled.init(meet.getSessionKey(), seen);
        // After the polling interactor subscribes, the expected list goes on with not joined 10.
        // After the decline it holds rsvp 20 and declined twice, with both interactors writing to
        // the same callback.
        polled.subscribe();
        meets.declineMeet(meet, new Outcome<>());
        // Each idle runs the main looper's queued and delayed work for two seconds. The second
        // idle comes after unsubscribe, so the final assertion also shows no entries added after
        // it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        polled.unsubscribe();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("not joined 0", "rsvp 10", "not joined 10", "rsvp 20", "declined", "declined"), statuses);

        // A reminder of 15 minutes (900,000 ms) is stored on the meet; deleting it sets the
        // interval to -1.
        meets.createMeetReminder(meet, 15 * 60000L, new Outcome<>());
        assertEquals(15 * 60000L, meet.getUserReminderInterval());
        meets.deleteMeetReminder(meet, new Outcome<>());
        assertEquals(-1, meet.getUserReminderInterval());
    }
}
