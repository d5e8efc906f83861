/*
 * Tests how KGWindowManager handles windows shown through KGTools.showKGView. A back press closes
 * only a cancelable top window, and closeWindowsByGroup closes every window with the given group
 * name. The show helper builds a KGViewGroup with a group and a cancelable flag, shows it, and
 * checks that it was attached. Each test closes its remaining windows at the end, so the manager
 * ends with nothing to consume.
 */
package com.lorlabex.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorlabex.tools.widget.KGViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** KGWindowManager's back-press and close-by-group rules. */
@RunWith(RobolectricTestRunner.class)
public class KGWindowManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // showKGView attaches windows through the current activity, so it is set before any window
        // is shown.
        KGTools.setCurrentActivity(activity);
    }

    private KGViewGroup show(String group, boolean cancelable) {
        KGViewGroup view = new KGViewGroup(activity);
        view.setWindowGroup(group);
        view.setCancelable(cancelable);
        KGTools.showKGView(view);
        assertNotNull(view.getParent());
        return view;
    }

    @Test
    public void backPressClosesOnlyCancelableTopWindow() {
        // With no window shown, a back press is not consumed.
        assertFalse(KGWindowManager.isConsumeBackPressed());

        KGViewGroup embedded = new KGViewGroup(activity);
        // This view is not registered as a window, so nesting it inside "fixed" must not make it
        // count as the top window.
        embedded.setIsAddToWindowManager(false);
        KGViewGroup fixed = show(null, false);
        fixed.addView(embedded);
        // The back press is consumed while a window is shown, even though the non-cancelable
        // window stays open.
        assertTrue(KGWindowManager.isConsumeBackPressed());
        assertNotNull(fixed.getParent());

        KGViewGroup top = show(null, true);
        // The cancelable window on top is closed, and the fixed window below it stays.
        assertTrue(KGWindowManager.isConsumeBackPressed());
        assertNull(top.getParent());
        assertNotNull(fixed.getParent());

        fixed.closeCurrentWindow();
        // After the last window closes, a back press is not consumed.
        assertFalse(KGWindowManager.isConsumeBackPressed());
    }

    @Test
    public void closeWindowsByGroupClosesOnlyThatGroup() {
        KGViewGroup a = show("notice", true);
        KGViewGroup b = show("notice", true);
        KGViewGroup other = show("pay", true);
        // Both windows in "notice" close whatever their order in the stack, and the "pay" window
        // stays.
        KGWindowManager.closeWindowsByGroup("notice");
        assertNull(a.getParent());
        assertNull(b.getParent());
        assertNotNull(other.getParent());
        other.closeCurrentWindow();
        assertFalse(KGWindowManager.isConsumeBackPressed());
    }
}
