package com.lantatra.ncccmpos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.Map;

/** Menu pages (MainMenuFragment2, OtherMenuFragment): taps a grid item by its label, scrolled into view or not. */
public class MenuSteps {
    public static void menu(AppHarness app, Class<?> page, String label) throws Exception {
        app.waitForPage(page);
        app.waitFor("menu item " + label, () -> {
            GridView grid = grid(AppMain.getCurrentActivity().getWindow().getDecorView());
            for (int i = 0; grid != null && i < grid.getCount(); i++) {
                if (((Map<?, ?>) grid.getItemAtPosition(i)).containsValue(label)) {
                    grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
                    return true;
                }
            }
            return false;
        });
    }

    private static GridView grid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
