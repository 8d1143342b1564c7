package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserMeetsInteractorImplTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private static List<String> topicsOn(UserMeetsInteractorImpl meets, long day) {
        Outcome<Collection<UserBinder>> listed = new Outcome<>();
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
        meets.scheduleMeet("Retro", monday + DAY + 9 * HOUR, monday + DAY + 10 * HOUR, "UTC", retro);

        assertEquals(List.of("Review"), topicsOn(meets, monday));
        assertEquals(monday + 9 * HOUR, review.value.getScheduledStartTime());

        Outcome<UserBinder> moved = new Outcome<>();
        meets.updateMeet(retro.value, "Retro", monday + 11 * HOUR, monday + 12 * HOUR, "UTC", null,
                null, null, null, null, null, null, null, null, moved);
        assertEquals("done", moved.result);
        assertEquals(List.of("Review", "Retro"), topicsOn(meets, monday));

        meets.deleteMeet(review.value, new Outcome<>());
        assertEquals(List.of("Retro"), topicsOn(meets, monday));
    }
}
