/*
 * Hosts BaseFragment screens: commitFragment records the fragment class in AppMain, reschedules
 * logout, hands the fragment its state, then swaps it into a container. Back presses go to the
 * fragment in frag_main rather than default handling.
 */
package com.lantatra.ncccmpos;

import android.os.Bundle;

public abstract class FragmentHostActivity extends androidx.fragment.app.FragmentActivity {
	public abstract int getContainerId();

	protected void openFragment(int layoutContainerId, BaseFragment fragment, Object input) {
		commitFragment(true, layoutContainerId, fragment, input);
	}

	/**
	 * Returns early while finishing so nothing is committed on a closing activity. setState
	 * receives getContainerId() while the replace uses layoutContainerId; the tag is the
	 * fragment's class name.
	 */
	protected void commitFragment(boolean addToBackStack, int layoutContainerId, BaseFragment fragment, Object input) {
		if (isFinishing()) {
			return;
		}


		AppMain.currentFragmentClass = fragment.getClass(); // set current fragment.
		Helper.logDebug("AppMain.updateLoginTimer();");
		AppMain.scheduleLogout();
		fragment.setState(getContainerId(), input);


		androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(layoutContainerId, fragment, fragment.getClass().getName());

		if (addToBackStack)
			transaction.addToBackStack(null);

		transaction.commit();
	}

	protected void clearBackStack() {
		int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
		// The bound is the count read once before popping; each call with a null name and the
		// inclusive flag asks for the whole stack to be popped.
		for (int i = 0; i < backStackCount; i++) {
			getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void onBackPressed() {
		Helper.logDebug("onBackPressed");
		// Let fragment be aware of the back press event.
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frag_main);
		// super.onBackPressed is never called, so leaving a screen depends entirely on the
		// fragment's goBack.
		fragment.goBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
