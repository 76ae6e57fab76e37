/*
 * Talks to the server over HTTP: it fetches the unit's signal database by serial and estimates the
 * offset between server time and the device clock. checkConnection runs the time sync unless the
 * local database is in use, then notifies eventHandler, which must be set beforehand and is
 * cleared by release. Both requests block the calling thread, and their failures are printed
 * rather than thrown, so callers see only a null result or an unchanged timeOffset.
 */
package com.dralelix.xee.sdk;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

enum ServerClient {
    INSTANCE;
    UpdateCallback eventHandler;

    final void checkConnection() {
        if (SdkState.INSTANCE.useLocalDb == false) {
            syncTime();
        }
        // Runs whether or not the sync succeeded; eventHandler must be set at this point,
        // otherwise this line throws NullPointerException.
        this.eventHandler.notifyUpdate();

    }

    /**
     * Drops the handler once the handshake goes on; the next switch of ListenerRouter sets it again.
     */
    final void release() {
        this.eventHandler = null;
    }

    final String fetchUnitInfo() {
        String unitInfo = null;
        DefaultHttpClient httpclient = null;
        HttpGet httpget = null;
        HttpResponse response = null;
        HttpEntity entity = null;
        int status;
        try {
            httpclient = new DefaultHttpClient();
            httpget = new HttpGet();
            // If the resulting text is not a valid URI, URISyntaxException is caught below and the
            // method returns null.
            httpget.setURI(new URI(EnvironmentConfig.cardDbUrl + SdkState.INSTANCE.canConfig.serial));
            response = httpclient.execute(httpget);
            status = response.getStatusLine().getStatusCode();
            // Only status 200 yields a body; any other status leaves unitInfo null, which
            // loadDatabase reports to listeners as error 426.
            switch (status) {
                case 200:
                    entity = response.getEntity();
                    if (entity != null) {
                        unitInfo = EntityUtils.toString(entity);
                    }
                    break;

            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return unitInfo;
    }

    final void syncTime() {
        HttpClient httpclient = new DefaultHttpClient();
        // The serial is encrypted, Base64-encoded, URL-encoded and then sent as the serialCode
        // query parameter.
        byte[] plaintext = FirmwareSource.encryptSerial(SdkState.INSTANCE.canConfig.serial);
        String encoded = Base64.encodeToString(plaintext, Base64.DEFAULT);
        String encodedUrl = null;
        try {
            encodedUrl = URLEncoder.encode(encoded, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (encodedUrl == null)
            return;
        encodedUrl = "?serialCode=" + encodedUrl;
        HttpGet httpget = new HttpGet(EnvironmentConfig.timeSyncUrl + encodedUrl);
        try {
            // Local time is taken before the request is sent, so the round-trip delay is folded
            // into the offset.
            long startingTime = System.currentTimeMillis();
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();

            if (entity != null && status == 200) {
                InputStream instream = entity.getContent();
                String result = FirmwareSource.readStream(instream);
                instream.close();

                // Base64.decode throws IllegalArgumentException on bad input, and Long.parseLong
                // throws NumberFormatException, its subclass, so both land in the one catch below
                // and leave timeOffset unchanged.
                byte[] server = Base64.decode(result, Base64.DEFAULT);
                String serverString = new String(server, "UTF-8");
                // The decoded body must be whole seconds; any other body keeps the current offset.
                long parsedTime = Long.parseLong(serverString) * 1000;
                // Example: a body decoding to "1000" with the request started at local 400000 ms
                // gives 1000 * 1000 - 400000 = 600000 ms.
                SdkState.INSTANCE.timeOffset = parsedTime - startingTime;
            }
        } catch (UnknownHostException e) {
            // no connection to the server: keep the current offset
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // not Base64, or not a number
            e.printStackTrace();
        } finally {
            // Shuts down the client's connections whether the request succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
