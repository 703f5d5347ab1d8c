/*
 * Runs a fresh key exchange and waits in the background for it to finish. doInBackground creates a
 * new KeyExchangeManager and checks isComplete once a second for up to 30 checks. On interruption
 * or cancellation it stops the manager and returns false. After the loop it stops a manager that
 * is still incomplete and returns isComplete.
 */
package com.lantatra.ncccmpos;

import android.os.AsyncTask;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;

class UpdateEncryptionTask extends AsyncTask<Object, Object, Boolean> {

	@Override
	protected Boolean doInBackground(Object... params) {

		Helper.logDebug("UpdateEncryptionTask.st");

		KeyExchangeManager keyManager = KeyExchangeManager.newInstance();
		int count = 0;

		while(count < 30) {
			try {
				Helper.logDebug("UpdateEncryptionTask" + count);
				// Each check follows a one-second sleep, so the wait lasts about 30 seconds at
				// most.
				Thread.sleep(1000);
				// Cancellation is checked after each sleep, so a cancel takes effect within about
				// one second.
				if (Thread.currentThread().isInterrupted() || isCancelled() ) {
					if(keyManager != null)
						keyManager.stop();
					return false;
				}
			} catch (InterruptedException e) {
				if(keyManager != null)
					keyManager.stop();
				Helper.logDebug(e);
				return false;
			}

			// A completed exchange exits early. For example, completion seen after the third sleep
			// returns true after about 3 seconds.
			if(keyManager.isComplete()) {
				break;
			}
			count++;
		}

		// Only an incomplete manager is stopped, and a completed one is left as it is.
		if(keyManager != null && !keyManager.isComplete()) {
			keyManager.stop();
		}
		Helper.logDebug("UpdateEncryptionTask.end");
		return keyManager.isComplete();
	}
}
