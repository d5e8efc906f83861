/*
 * Builds one real activity under Robolectric and registers it with KGTools before every test, then
 * creates each view, calls show() and checks its layout, text and taps. Whether a view is still on
 * screen is judged only by getParent(): non-null while attached, null once it has closed. Taps are
 * recorded into plain lists by the listeners the test passes in, so each assertion shows which
 * listener ran and which did not.
 */
package com.lorlabex.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlabex.common.view.impl.KGHintViewImpl;
import com.lorlabex.common.view.impl.KGLoadingImpl;
import com.lorlabex.common.view.impl.KGPayChannelView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The hint dialog, the loading view and the pay channel picker, on a 640x360 landscape screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class CommonViewTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Every view in these tests is built only after this activity is registered as current
        // with KGTools.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
    }

    @Test
    public void loadingViewIsTheConfiguredImplScaledByItsDesign() {
        // The density is mdpi, so pixel widths equal dp. With argument 0 the first child is 80 px
        // wide, and with argument 1 it is 160 px, twice as much.
        KGLoadingView view = KGLoadingView.create(0f);
        assertTrue(view instanceof KGLoadingImpl);
        // 640x360 against the 1280x720 design (not the 1136x640 of the other views).
        assertEquals(0.5f, ((KGLoading) view).currentScale(), 1e-4f);
        assertEquals(80, view.getChildAt(0).getLayoutParams().width);
        assertEquals(160, KGLoadingView.create(1f).getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void hintViewShowsTextAndButtonsAndClosesOnlyOnItsOwnViews() {
        List<String> taps = new ArrayList<>();
        // Both listeners append to the same list, so after one click the list shows which listener
        // ran and that the other did not.
        KGHintView two = new KGHintViewImpl().setTitle("Title").setMessage("Message")
                .setFirstButton("OK", v -> taps.add("first"))
                .setSecondButton("Cancel", v -> taps.add("second"));
        two.show();
        assertNotNull(two.getParent());
        assertEquals("Title", two.tv_title.getText().toString());
        assertEquals("Message", two.tv_message.getText().toString());
        // Two buttons were set, so the button row holds two children.
        assertEquals(2, two.rl_btns.getChildCount());
        assertEquals("Cancel", two.tv_second.getText().toString());
        // A back press is consumed but does not close the dialog.
        assertTrue(KGWindowManager.isConsumeBackPressed());
        assertNotNull(two.getParent());
        // Clicking the second button runs only its own listener and also detaches the dialog.
        two.tv_second.performClick();
        assertEquals(Arrays.asList("second"), taps);
        assertNull(two.getParent());

        // A null listener is accepted, and the single button still closes the dialog when clicked.
        KGHintView one = new KGHintViewImpl().setMessage("Only").setFirstButton("OK", null);
        one.show();
        assertEquals(1, one.rl_btns.getChildCount());
        one.tv_first.performClick();
        assertNull(one.getParent());

        // With no buttons at all, the close icon is the way to dismiss the dialog.
        KGHintView closable = new KGHintViewImpl().setMessage("x");
        closable.show();
        closable.iv_close.performClick();
        assertNull(closable.getParent());
    }

    @Test
    public void payChannelViewPutsWechatFirstReportsTapsAndClosesOnBackdrop() {
        List<String> picked = new ArrayList<>();
        // Three channels go in but only two tiles come out: wechat is moved to the front, alipay
        // follows, and card gets no tile.
        KGPayChannelView view = new KGPayChannelView()
                .setPayChannel(Arrays.asList("alipay", "card", "wechat"))
                .setOnClickItemListener(picked::add);
        view.show();
        LinearLayout panel = (LinearLayout) view.getChildAt(1);
        assertEquals(2, panel.getChildCount());
        assertEquals(UIUtil.getString(activity, "kg_common__wechat_zh"), label(panel, 0));
        assertEquals(UIUtil.getString(activity, "kg_common__alipay"), label(panel, 1));
        // The listener receives the channel name, not the tile label, and picking a tile leaves
        // the view open.
        panel.getChildAt(1).performClick();
        assertEquals(Arrays.asList("alipay"), picked);
        assertNotNull(view.getParent());
        // A click on the view itself, outside the panel, closes it.
        view.performClick();
        assertNull(view.getParent());
    }

    /**
     * Each tile is a LinearLayout whose second child is the label TextView.
     */
    private static String label(LinearLayout panel, int tile) {
        return ((TextView) ((LinearLayout) panel.getChildAt(tile)).getChildAt(1)).getText().toString();
    }
}
