/*
 * Robolectric tests for BottomNavMenu's two modes and for BottomNavPaddingListener. The listener
 * must add system-window insets on top of the view's own relative padding, swapping left and right
 * when the layout is right-to-left. Views are built under a MaterialComponents theme wrapper.
 */
package app.bottomnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Insets;
import android.view.ContextThemeWrapper;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomNavTest {
    /**
     * Material views need a MaterialComponents theme, which the bare application context would not
     * supply.
     */
    final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            net.ye219.ReceivingAssistant.R.style.Theme_MaterialComponents_Light);

    @Test
    public void bottomModeTakesFiveItemsAndNoSubmenu() {
        // Mode 0 caps the menu at five items. The sixth add throws IllegalArgumentException, any
        // submenu throws UnsupportedOperationException, and the size stays 5 after both rejected
        // calls.
        BottomNavMenu tabs = new BottomNavMenu(context, 0);
        for (int i = 1; i <= 5; i++) {
            tabs.add("Tab " + i);
        }
        assertThrows(IllegalArgumentException.class, () -> tabs.add("Tab 6"));
        assertThrows(UnsupportedOperationException.class, () -> tabs.addSubMenu("More"));
        assertEquals(5, tabs.size());
    }

    @Test
    public void otherModesPutSubmenusUnderTheItemsTitle() {
        // Mode 1 has no five-item cap. The submenu lands as the seventh item (index 6), and its
        // header title is the title it was added with.
        BottomNavMenu drawer = new BottomNavMenu(context, 1);
        for (int i = 1; i <= 6; i++) {
            drawer.add("Item " + i);
        }
        SubMenu more = drawer.addSubMenu("More");
        more.add("Settings");
        assertEquals(7, drawer.size());
        assertEquals(more, drawer.getItem(6).getSubMenu());
        assertEquals("More", ((androidx.appcompat.view.menu.SubMenuBuilder) more).getHeaderTitle());
    }

    View padded(boolean rtl) {
        // Overriding getLayoutDirection forces LTR or RTL without a parent view or locale setup.
        BottomNavigationView bar = new BottomNavigationView(context) {
            @Override
            public int getLayoutDirection() {
                return rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR;
            }
        };
        // Relative padding: 4 at start and 4 at end, none at top or bottom.
        bar.setPaddingRelative(4, 0, 4, 0);
        ViewUtils.doOnApplyWindowInsets(bar, new BottomNavPaddingListener(bar));
        // Insets are left 10, top 0, right 20, bottom 30.
        bar.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 0, 20, 30)).build());
        return bar;
    }

    @Test
    public void insetsAreAddedToThePaddingStartAndEndSwappedForRtl() {
        View ltr = padded(false);
        // In LTR, start is the left side: 4+10=14. End is the right side: 4+20=24. Bottom is
        // 0+30=30.
        assertEquals(14, ltr.getPaddingStart());
        assertEquals(24, ltr.getPaddingEnd());
        assertEquals(30, ltr.getPaddingBottom());
        View rtl = padded(true);
        // In RTL, start is the right side, so start becomes 4+20=24 and end becomes 4+10=14.
        assertEquals(24, rtl.getPaddingStart());
        assertEquals(14, rtl.getPaddingEnd());
    }
}
