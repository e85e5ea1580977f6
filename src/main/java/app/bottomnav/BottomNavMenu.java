/*
 * Extends the Material navigation menu so one class serves two menu shapes, chosen by the mode
 * passed at construction. With mode 0 it acts as a bottom navigation menu: adding a sixth item
 * throws, each added item is made exclusively checkable, and submenus are rejected. Any other mode
 * leaves item creation to the parent. In those modes a submenu is built by adding a plain item and
 * attaching a NavigationSubMenu to it.
 */
package app.bottomnav;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.SubMenuBuilder;

import com.google.android.material.internal.NavigationMenu;
import com.google.android.material.internal.NavigationSubMenu;

/**
 * 导航菜单：模式 0 为底部导航菜单（最多 5 项，不支持子菜单），其它模式支持子菜单
 */
public class BottomNavMenu extends NavigationMenu {

    /**
     * 底部导航最多数据项
     */
    private static final int MAX_ITEM_COUNT = 5;

    /**
     * Fixed at construction; 0 selects the bottom-navigation rules and every other value the
     * unrestricted menu.
     */
    public final int mode;

    public BottomNavMenu(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public MenuItem addInternal(int group, int id, int categoryOrder, CharSequence title) {
        switch (mode) {
            case 0:
                {
                    // The check runs before the add, so with 5 items present size()+1 is 6 and the
                    // call throws without changing the menu.
                    if (size() + 1 > MAX_ITEM_COUNT) {
                        throw new IllegalArgumentException("Maximum number of items supported by "
                                + "BottomNavigationView is " + MAX_ITEM_COUNT + ". Limit can be checked with "
                                + "BottomNavigationView#getMaxItemCount()");
                    }
                    // Change notifications are paused around the add and the checkable change, so
                    // listeners are told once, after the item is already exclusive.
                    stopDispatchingItemsChanged();
                    MenuItem item = super.addInternal(group, id, categoryOrder, title);
                    ((MenuItemImpl) item).setExclusiveCheckable(true);
                    startDispatchingItemsChanged();
                    return item;
                }
            default:
                return super.addInternal(group, id, categoryOrder, title);
        }
    }

    @Override
    public SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException(
                        "BottomNavigationView does not support submenus"
                );
            default:
                {
                    // In non-zero modes this calls the addInternal above, which takes its default
                    // branch, so no item limit applies to submenu headers.
                    MenuItemImpl item = (MenuItemImpl) addInternal(group, id, categoryOrder, title);
                    SubMenuBuilder subMenu = new NavigationSubMenu(getContext(), this, item);
                    item.setSubMenu(subMenu);
                    subMenu.setHeaderTitle(item.getTitle());
                    return subMenu;
                }
        }
    }

}
