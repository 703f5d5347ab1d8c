package com.lantatra.ncccmpos;

/** Menu pages (MainMenuFragment2, OtherMenuFragment): taps a grid item by its label. */
public class MenuSteps {
    public static void menu(AppHarness app, Class<?> page, String label) throws Exception {
        // Waiting for the page first keeps the tap off the previous page's grid.
        app.waitForPage(page);
        app.clickItem(label);
    }
}
