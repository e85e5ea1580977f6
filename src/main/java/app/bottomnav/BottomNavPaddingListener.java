/*
 * Turns system window insets into padding on a bottom navigation view. The bottom inset adds to
 * the bottom padding, and the left and right insets go onto start and end according to layout
 * direction.
 */
package app.bottomnav;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.ViewUtils;

/**
 * 底部导航，用来根据系统窗口边衬设置底部和左右内边距
 */
public class BottomNavPaddingListener implements ViewUtils.OnApplyWindowInsetsListener {

    public BottomNavPaddingListener(BottomNavigationView v) {
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets, ViewUtils.RelativePadding padding) {
        padding.bottom += insets.getSystemWindowInsetBottom();
        boolean isRtl = v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int startPadding = insets.getSystemWindowInsetLeft();
        int endPadding = insets.getSystemWindowInsetRight();
        // In RTL layouts start is the right edge; for example, a left inset of 0 and a right inset
        // of 48 add 48 to start.
        padding.start += isRtl ? endPadding : startPadding;
        padding.end += isRtl ? startPadding : endPadding;
        v.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom);
        // The insets are returned as received, without being consumed.
        return insets;
    }

}
