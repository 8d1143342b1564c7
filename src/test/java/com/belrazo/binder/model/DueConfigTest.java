/*
 * Checks that DueConfig sorts by due date with -1 after every set date, and that equality depends
 * on both constructor values.
 */
package com.belrazo.binder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DueConfigTest {

    @Test
    public void anUnsetDueDateSortsLastAndEqualityGoesByDateAndTimeframe() {
        List<DueConfig> dues = new ArrayList<>(List.of(new DueConfig(-1, 0), new DueConfig(300, 0), new DueConfig(100, 10)));
        Collections.sort(dues);
        // A plain numeric order would put -1 first, so the result 100, 300, -1 shows that an unset
        // date sorts as the latest.
        assertEquals(List.of(100L, 300L, -1L), List.of(dues.get(0).getDueDate(), dues.get(1).getDueDate(), dues.get(2).getDueDate()));
        assertEquals(new DueConfig(100, 10), new DueConfig(100, 10));
        assertNotEquals(new DueConfig(100, 10), new DueConfig(100, 0));
        // Equal dates with different second values are still unequal.
        assertNotEquals(new DueConfig(100, 100), new DueConfig(100, 200));
    }
}
