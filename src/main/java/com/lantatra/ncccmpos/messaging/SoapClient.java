/*
 * Sends one message to the web service as a SOAP 1.1 call and hands the reply text back to the
 * message for parsing. On failure it instead stores a negative ResponseCode and fixed error texts
 * in the message. Endpoint and action are both the configured namespace followed by
 * mPOSWebService.
 */
package com.lantatra.ncccmpos.messaging;

import com.lantatra.ncccmpos.AppMain;
import com.lantatra.ncccmpos.AppUtils;
import com.lantatra.ncccmpos.R;

import java.io.IOException;
import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapClient {
    /**
     * Overwritten on every execute call from the config_namespace string resource.
     */
    private String namespace = "";
    private String endpointUrl = "";
    private String soapAction = "";

    public class SoapResult {
    }

    /**
     * Returns an empty SoapResult, which is null only if reading the namespace resource fails;
     * callers read the outcome from the message.
     */
    public SoapResult execute(final MposMessage message) {

        SoapResult result = null;
        try {

            namespace = AppMain.getAppContext().getString(R.string.config_namespace);
            endpointUrl = namespace + "mPOSWebService";
            soapAction = namespace + "mPOSWebService";

            result = new SoapResult();

            SoapObject request = new SoapObject(namespace, "sendReceive");
            request.addProperty("arg0", message.buildRequestXml());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Selects ksoap2's .NET-style encoding for the request.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE transportSE = new HttpTransportSE(endpointUrl);
            transportSE.call(soapAction, envelope);

            // The cast expects a plain value reply; any other type lands in the generic catch with
            // code -4.
            SoapPrimitive retSoap = (SoapPrimitive) envelope.getResponse();
            String recv = retSoap.toString();
            int len = 1000;
            int i = 0;
            // Log the response in chunks of 1000 characters
            while (i<recv.length()){
                // Example: a 2500-character reply logs ranges 0-1000, 1000-2000 and 2000-2500.
                int max = recv.length();
                if(i+len<max)
                    max = i+len;
                AppUtils.logDebug("recv:"+recv.substring(i,max));
                i+=len;
            }
            message.parseResponse(retSoap.toString());


        } catch (SSLHandshakeException e) {
            // Caught before IOException, its superclass, so handshake failures get code -1 rather
            // than -3.
            AppUtils.logDebug(e);
            message.putValue("ResponseCode", "-1");
            message.putValue("ResponseMsg", "連線錯誤");
            message.putValue("ReturnMsg", "憑證錯誤");
        } catch (java.io.IOException e) {
            AppUtils.logDebug(e);
            message.putValue("ResponseCode", "-3");
            message.putValue("ResponseMsg", "連線錯誤");
            message.putValue("ReturnMsg", "連線逾時 或 無法連線到網路");
        } catch (Exception e) {
            AppUtils.logDebug(e);
            // A CertPathValidatorException thrown directly gives -2; every other failure gives -4
            // with its message appended.
            if (e instanceof CertPathValidatorException) {
                message.putValue("ResponseCode", "-2");
                message.putValue("ResponseMsg", "連線錯誤");
                message.putValue("ReturnMsg", "憑證錯誤");
            } else {
                message.putValue("ResponseCode", "-4");
                message.putValue("ResponseMsg", "連線錯誤");
                message.putValue("ReturnMsg", "其它錯誤:" + e.getLocalizedMessage());
            }
        }
        return result;
    }


}
