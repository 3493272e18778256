/*
 * Checks that ICacheService and CacheServiceCallback calls survive marshalling through their
 * generated stubs and proxies. remote() wraps a local binder so that queryLocalInterface yields
 * null, which makes asInterface build a proxy instead of returning the stub, and every call then
 * goes through transact. The test calls the service through that proxy and checks its return
 * values and the order of its recorded side effects. It then sends each callback method through a
 * proxy over the client stub and checks the strings they produce, including an exception carried
 * in a Bundle.
 */
package com.talrerel.osmose.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICacheServiceTest {

    /** A binder of another process: calls reach the service only as parcels. */
    private static Binder remote(Binder local) {
        return new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the parcels to the real stub's transact, which unmarshals them and
                // dispatches to the matching method.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test public void syncCallsAndProgressCrossTheBinderInParcels() throws Exception {
        final List<String> calls = new ArrayList<>();
        // One-slot array so the anonymous stub can keep the callback it was given for the identity
        // check at the end.
        final CacheServiceCallback[] registered = new CacheServiceCallback[1];
        ICacheService.Stub service = new ICacheService.Stub() {
            @Override public void registerCallback(CacheServiceCallback callback) { registered[0] = callback; }
            @Override public void clearCache() { calls.add("unregister"); }
            @Override public void setCacheDirectory(String dir) { calls.add("download " + dir); }
            @Override public boolean isCacheReady() { return true; }
            @Override public boolean isLoaded() { return false; }
            @Override public int getCacheSize() { return 40; }
            @Override public int getEntryCount() { return 25; }
            @Override public String getCachePath() { return "Downloading"; }
            @Override public String getCacheVersion() { return "2.3 MB / 5.0 MB"; }
            @Override public String getCacheName() { return "ALL"; }
            @Override public boolean hasEntry(String key) { return key.equals("FORCE_UPDATE"); }
            @Override public void setEnabled(boolean enable) { calls.add("stop " + enable); }
        };
        ICacheService proxy = ICacheService.Stub.asInterface(remote(service));

        final List<String> reports = new ArrayList<>();
        CacheServiceCallback.Stub client = new CacheServiceCallback.Stub() {
            @Override public void onError(Bundle error) { reports.add("error " + error.getSerializable("THROWABLE_KEY")); }
            @Override public void onApiProgress(String title, int percent) { reports.add(title + " " + percent); }
            @Override public void onDataProgress(String title, String text, int percent) { reports.add(title + " " + text + " " + percent); }
            @Override public void onComplete() { reports.add("complete"); }
        };
        // The client stub crosses as a binder, and because it lives in this process the service
        // receives that same object, which the final identity check relies on.
        proxy.registerCallback(client);
        proxy.setCacheDirectory("FORCE_UPDATE");
        assertTrue(proxy.isCacheReady());
        assertEquals(40, proxy.getCacheSize());
        assertEquals("2.3 MB / 5.0 MB", proxy.getCacheVersion());
        assertTrue(proxy.hasEntry("FORCE_UPDATE"));
        proxy.setEnabled(true);
        proxy.clearCache();
        // Only the three void calls record entries, in call order, each with the label its stub
        // method adds.
        assertEquals("[download FORCE_UPDATE, stop true, unregister]", calls.toString());

        // Built directly as a Proxy over remote(client), so each callback is marshalled into a
        // parcel rather than called on the stub.
        CacheServiceCallback toClient = new CacheServiceCallback.Stub.Proxy(remote(client));
        toClient.onApiProgress("Sync", 40);
        toClient.onDataProgress("Files", "1.0 MB / 2.0 MB", 50);
        Bundle error = new Bundle();
        // The exception travels as a Serializable inside the Bundle, and its toString gives the
        // class name and message expected below.
        error.putSerializable("THROWABLE_KEY", new IllegalStateException("offline"));
        toClient.onError(error);
        toClient.onComplete();
        assertEquals("[Sync 40, Files 1.0 MB / 2.0 MB 50, error java.lang.IllegalStateException: offline, complete]", reports.toString());
        assertTrue(registered[0] == client);
    }
}
