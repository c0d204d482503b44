/*
 * Inflates the example layout and measures it at an exact width of 300 pixels with an unspecified
 * height, so the image's height can come only from its own measuring.
 */
package com.mivorio.prayer.of.the.muslims;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void heightFollowsThePictureRatio() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.aspect_ratio_example, null);
        root.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The example picture is 40 x 20.
        View image = root.findViewById(R.id.image);
        assertEquals(300, image.getMeasuredWidth());
        // 300 wide at the picture's ratio gives 300 × 20 / 40 = 150.
        assertEquals(150, image.getMeasuredHeight());
    }
}
