/*
 * Inflates the landing layout and, one second after the view is created, posts event code 4 for
 * this screen to ActivityEventBus from the main handler. Going back lets the base class act first
 * and then posts event code 3.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LandingFragment extends BaseFragment<Void> {
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.landing_0, container, false);

        AppMain.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityEventBus.getInstance().notifyListeners(screenId, LandingFragment.class, 4, null);
            }
        }, 1000);

        return rootView;
    }

    @Override
    public void goBack() {
        super.goBack();
        ActivityEventBus.getInstance().notifyListeners(screenId, LandingFragment.class, 3, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
