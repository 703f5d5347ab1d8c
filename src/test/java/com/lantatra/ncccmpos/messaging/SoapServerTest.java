/*
 * Sends a login message through SoapClient while no SOAP server answers, and checks that the
 * message comes back with ResponseCode "-3". It then checks that starting a new key exchange ends
 * the previous exchange's worker thread. The test runs on a bare Application, so AppMain's static
 * context and DeviceManager are set up by hand before any message is built.
 */
package com.lantatra.ncccmpos.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.lantatra.ncccmpos.AppMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import app.worker.DeviceManager;

// SoapClient's connection-error branch: no server listens at config_namespace.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoapServerTest {
    @Test
    public void unreachableServerGivesConnectionError() throws Exception {
        Field context = AppMain.class.getDeclaredField("appContext"); // AppMain.onCreate, which sets it, never returns
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        KeyExchangeManager keys = KeyExchangeManager.newInstance();
        keys.encryptedMskString = keys.ksn4MskString = keys.encryptedCskString = keys.ksn4CskString = "00";
        MposMessage m = new MposMessage(keys);
        m.addField("TransactionCode", "OP_LOGIN_U080");
        m.addField("UserPassword", "pass1234");
        new SoapClient().execute(m);
        // execute writes the reply code into the same message it sent, so the connection failure
        // is read back from m.
        assertEquals("-3", m.getValue("ResponseCode"));

        // no reader answers: a new exchange ends the old one, whose worker waits for a reply
        KeyExchangeManager.newInstance().stop();
        // join waits at most 2000 ms, so a worker that never ends fails the isAlive check below
        // instead of hanging the test.
        keys.worker.join(2000);
        assertFalse(keys.worker.isAlive());
    }
}
