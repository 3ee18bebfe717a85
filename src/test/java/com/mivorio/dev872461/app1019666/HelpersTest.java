/*
 * Checks the small helpers the screens build on, each one on its own under Robolectric. These are
 * the time text format, the Blinker's beat on the main looper, the check for whether any named
 * parent screen class exists, and how AspectRatioImageView derives one side from the other and
 * caps it by an ancestor's size.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the screens rest on: time text, the blink beat, Up navigation, the aspect-ratio image. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
    @Test
    public void timeFormat()
    {
        // Minutes have no leading zero and seconds always have two digits. Hours appear only from
        // one hour up, so 3723000 ms reads 1:02:03.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    @Test
    public void blinkerTicksSteadilyUntilStoppedAndStartsOnce()
    {
        AtomicInteger ticks = new AtomicInteger();
        Blinker blinker = new Blinker(ticks::incrementAndGet);
        // Starting twice must not double the beat: over 1000 ms the count reaches 2, one tick
        // every 500 ms.
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        // After stop no tick arrives, and a fresh start ticks again after 500 ms.
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, ticks.get());
    }

    /** A screen whose parent class names are given. */
    public static class Screen extends MivorioActivity
    {
        String[] parents;

        /**
         * Left empty, so the screen needs no layout when it is built directly instead of launched.
         */
        @Override
        protected void setContentView()
        {
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            return parents;
        }
    }

    @Test
    public void parentIsReachableOnlyWhenAClassNamedExists()
    {
        Screen screen = new Screen();
        // A list holding only an unknown class is not reachable. Adding an existing class makes
        // the list reachable, so one existing entry is enough.
        MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
        screen.parents = new String[]{"com.mivorio.dev872461.app1019666.NoSuchParent"};
        assertFalse(checker.isReachable(screen, "material"));
        screen.parents = new String[]{"com.mivorio.dev872461.app1019666.NoSuchParent", Audio579701.class.getName()};
        assertTrue(checker.isReachable(screen, "material"));
    }

    /** Measures an AspectRatioImageView holding a 400 x 100 image, as its parent would. */
    private static AspectRatioImageView measured(AttributeSetBuilder attrs, ViewGroup parent, int widthSpec, int heightSpec)
    {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        GradientDrawable image = new GradientDrawable();
        // A drawable with an intrinsic size of 400 by 100, a ratio of 4 to 1.
        image.setSize(400, 100);
        view.setImageDrawable(image);
        // The view is attached only when a parent is given, so only then does it have ancestors to
        // search while measuring.
        if (parent != null)
            parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageSizesFromTheOtherSideWithinItsAncestor()
    {
        int exactly200 = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        int exactly100 = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        int atMost1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);

        // fromWidth: exactly 200 wide gives 200 / 4 = 50 high. fromHeight: exactly 100 high gives
        // 100 * 4 = 400 wide.
        AspectRatioImageView fromWidth = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "fromWidth"), null, exactly200, atMost1000);
        assertEquals(50, fromWidth.getMeasuredHeight());
        AspectRatioImageView fromHeight = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "fromHeight"), null, atMost1000, exactly100);
        assertEquals(400, fromHeight.getMeasuredWidth());

        // the ancestor two levels up, 160 px wide, caps the width at half of it: 80 px, so 20 px high
        Context context = RuntimeEnvironment.getApplication();
        // The ancestor is never measured or laid out; only its layout params carry the 160 px
        // width.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(160, 1000));
        FrameLayout between = new FrameLayout(context);
        ancestor.addView(between);
        AspectRatioImageView capped = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "fromWidth")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"), between, exactly200, atMost1000);
        assertEquals(20, capped.getMeasuredHeight());

        // in a window, an id that names no ancestor leaves the size uncapped
        ViewGroup content = Robolectric.buildActivity(Activity.class).setup().get().findViewById(android.R.id.content);
        AspectRatioImageView inWindow = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "fromWidth")
                .addAttribute(R.attr.parentId, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5"), content, exactly200, atMost1000);
        assertEquals(50, inWindow.getMeasuredHeight());
    }
}
