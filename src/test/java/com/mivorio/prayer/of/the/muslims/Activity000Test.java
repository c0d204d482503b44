/*
 * Builds the launcher with Robolectric and checks that its list has one row for each entry in
 * SCREENS and that row 2 shows the Audio360952 title. It then clicks that row and reads the
 * activity it started from the shadow.
 */
package com.mivorio.prayer.of.the.muslims;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(Activity000.SCREENS.length, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio360952_activity_title), list.getItemAtPosition(2));

        list.performItemClick(null, 2, 2);
        assertEquals(Audio360952.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
