/*
 * Defines the cache service's remote calls and carries them over Binder. Stub.asInterface turns a
 * binder into an ICacheService: the local implementation when it lives in this process, otherwise
 * a Proxy. Each Proxy method writes the interface token and its arguments into a pooled Parcel,
 * sends a blocking transaction under a numbered code, and reads back an exception marker and any
 * result. Stub.onTransact matches the code, checks the token, reads the arguments in the same
 * order, calls the implementation and writes the reply. registerCallback sends a
 * CacheServiceCallback binder the other way.
 */
package com.talrerel.osmose.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the cache service. Stub serves calls inside the service, and Proxy packs
 * calls from other processes into parcels.
 */
public interface ICacheService extends IInterface
{
    /**
     * Abstract because a service must subclass it and supply the twelve interface methods; Stub
     * itself adds only asInterface, asBinder and onTransact.
     */
    abstract class Stub extends Binder implements ICacheService
    {
        /**
         * Both sides must use the same descriptor. Proxy writes it with writeInterfaceToken and
         * Stub checks it with enforceInterface, so changing it breaks existing clients.
         */
        private static final String DESCRIPTOR = "com.talrerel.osmose.android.ICacheService";

        /**
         * Attaching itself lets queryLocalInterface return this object to callers in the same
         * process, so those calls skip parcelling.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * A null binder gives null. A binder in the same process returns the local object; any
         * other binder is wrapped in a Proxy.
         */
        public static ICacheService asInterface(IBinder obj)
        {
            // Stays null when obj is null.
            ICacheService cacheService = null;

            if (obj != null)
            {
                // queryLocalInterface returns non-null only for a binder object in this process
                // that attached an interface under this descriptor.
                IInterface service = obj.queryLocalInterface(DESCRIPTOR);
                if (service == null || !(service instanceof ICacheService))
                {
                    // A binder from another process, or a local one of another type, is wrapped so
                    // that its calls become transactions.
                    cacheService = new ICacheService.Stub.Proxy(obj);
                }
                else
                {
                    // Callers in the same process get the implementation itself and call it
                    // directly on their own thread.
                    cacheService = (ICacheService)service;
                }
            }

            return cacheService;
        }

        /**
         * The Stub is itself the Binder, so it returns this rather than a wrapper.
         */
        @Override
        public IBinder asBinder() {return this;}

        /**
         * Runs on the service side for each incoming call; calls from another process arrive on a
         * binder thread. Each case checks the token, reads the arguments in the order Proxy wrote
         * them, calls the implementation, then writes the marker and any result. The reply goes
         * back when this returns.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Every known code counts as handled; only the default case takes Binder's answer.
            boolean ret = true;
            switch (code)
            {
                // Answers a descriptor query and does not check the interface token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_registerCallback:
                {
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Read from the position right after the token, where Proxy wrote it with
                    // writeStrongBinder.
                    IBinder binder = data.readStrongBinder();
                    CacheServiceCallback callback;
                    if (binder == null)
                    {
                        callback = null;
                    }
                    else
                    {
                        // This name must equal the callback interface's descriptor for the
                        // in-process lookup to succeed; otherwise the callback is wrapped in a
                        // Proxy.
                        IInterface local = binder.queryLocalInterface("com.talrerel.osmose.android.ICacheServiceCallback");
                        callback = local != null && local instanceof CacheServiceCallback
                                ? (CacheServiceCallback) local
                                : new CacheServiceCallback.Stub.Proxy(binder);
                    }
                    // The implementation receives null when the client registered null. A client
                    // in another process arrives as a Proxy, so calling back on it is itself a
                    // transaction that may throw RemoteException.
                    this.registerCallback(callback);
                    // The no-exception marker is written before any result, because Proxy calls
                    // readException first and then reads the values in the same order.
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_clearCache:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token, and the reply carries only the marker.
                    this.clearCache();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setCacheDirectory:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The directory string is passed on as read, null included.
                    this.setCacheDirectory(data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_isCacheReady:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The implementation runs before anything is written to reply, so if it
                    // throws, no marker or value is left half-written.
                    boolean cacheReady = this.isCacheReady();
                    reply.writeNoException();
                    // Booleans travel as an int of 1 or 0, and Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(cacheReady ? 1 : 0);
                    break;
                }
                case TRANSACTION_isLoaded:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as isCacheReady: the marker, then 1 or 0.
                    boolean loaded = this.isLoaded();
                    reply.writeNoException();
                    reply.writeInt(loaded ? 1 : 0);
                    break;
                }
                case TRANSACTION_getCacheSize:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int cacheSize = this.getCacheSize();
                    reply.writeNoException();
                    // Sizes travel as a plain 32-bit int, so the implementation's value arrives
                    // unchanged.
                    reply.writeInt(cacheSize);
                    break;
                }
                case TRANSACTION_getEntryCount:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getEntryCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_getCachePath:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String cachePath = this.getCachePath();
                    reply.writeNoException();
                    // A null path is written as a null string, and Proxy's readString returns null
                    // for it.
                    reply.writeString(cachePath);
                    break;
                }
                case TRANSACTION_getCacheVersion:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String cacheVersion = this.getCacheVersion();
                    reply.writeNoException();
                    // Version and name use the same marker-then-string layout as getCachePath.
                    reply.writeString(cacheVersion);
                    break;
                }
                case TRANSACTION_getCacheName:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String cacheName = this.getCacheName();
                    reply.writeNoException();
                    reply.writeString(cacheName);
                    break;
                }
                case TRANSACTION_hasEntry:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The key is read before the lookup, from the single slot Proxy wrote after
                    // the token.
                    boolean hasEntry = this.hasEntry(data.readString());
                    reply.writeNoException();
                    reply.writeInt(hasEntry ? 1 : 0);
                    break;
                }
                case TRANSACTION_setEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag arrives as an int, and any nonzero value enables.
                    this.setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                }
                default:
                {
                    // Unknown codes go to Binder, which handles its own system codes.
                    ret = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return ret;
        }

        /**
         * Each method writes the token and then its arguments, in the order onTransact reads them.
         * It waits for the reply and rethrows any remote exception through readException.
         */
        private static final class Proxy implements ICacheService
        {
            /**
             * Binder of the service in the other process; every method sends its transaction
             * through it.
             */
            private IBinder remote;

            /**
             * Built only by asInterface, since the class is private to Stub.
             */
            Proxy(IBinder remote) {this.remote = remote;}

            /**
             * Returns the remote binder, so passing this Proxy onward hands over the service's
             * binder, not a new one.
             */
            @Override
            public final IBinder asBinder() {return this.remote;}

            @Override
            public final void registerCallback(CacheServiceCallback cb) throws RemoteException
            {
                // Both parcels come from Parcel's shared pool, which is why each method recycles
                // them.
                Parcel data = Parcel.obtain();
                // reply is obtained even for void methods, because readException needs it to
                // report a failure on the service side.
                Parcel reply = Parcel.obtain();

                try
                {
                    // The token goes first, because Stub's enforceInterface reads it before any
                    // argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback travels as a null binder, and Stub turns it back into null.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Flags of 0 make this a blocking two-way call that waits for the reply
                    // parcel.
                    this.remote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply, such as a
                    // SecurityException from a token mismatch.
                    reply.readException();
                }
                finally
                {
                    // Recycling happens in finally, so both parcels return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    // data is recycled after reply, and neither parcel may be used once this
                    // finally block has run.
                    data.recycle();
                }
            }

            @Override
            public final void clearCache() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the token, since clearCache has no arguments and no result.
                    this.remote.transact(TRANSACTION_clearCache, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setCacheDirectory(String dir) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The directory follows the token as the only argument.
                    data.writeString(dir);
                    this.remote.transact(TRANSACTION_setCacheDirectory, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isCacheReady() throws RemoteException
            {
                // This false is never returned after a failure, because transact or readException
                // throws first; it only gives the variable a value for the compiler.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isCacheReady, data, reply, 0);
                    reply.readException();
                    // The value is read only after readException, matching Stub's order of marker,
                    // then result.
                    int i = reply.readInt();
                    result = i != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final boolean isLoaded() throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isLoaded, data, reply, 0);
                    // Same exchange as isCacheReady, under its own code.
                    reply.readException();
                    int i = reply.readInt();
                    result = i != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final int getCacheSize() throws RemoteException
            {
                // Starts at 0 for the same reason as the boolean results; a successful call always
                // overwrites it.
                int result = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getCacheSize, data, reply, 0);
                    reply.readException();
                    // The size is the only value after the marker.
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final int getEntryCount() throws RemoteException
            {
                int result = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getEntryCount, data, reply, 0);
                    reply.readException();
                    // The entry count comes back as the single int after the marker.
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final String getCachePath() throws RemoteException
            {
                String result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getCachePath, data, reply, 0);
                    reply.readException();
                    // May be null if the service returned null.
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final String getCacheVersion() throws RemoteException
            {
                String result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getCacheVersion, data, reply, 0);
                    reply.readException();
                    // Read the same way as the cache path.
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final String getCacheName() throws RemoteException
            {
                String result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // getCacheName travels as code 10, from FIRST_CALL_TRANSACTION + 9.
                    this.remote.transact(TRANSACTION_getCacheName, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final boolean hasEntry(String key) throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null key is written as a null string and read back as null by Stub.
                    data.writeString(key);
                    // hasEntry travels as code 11, from FIRST_CALL_TRANSACTION + 10.
                    this.remote.transact(TRANSACTION_hasEntry, data, reply, 0);
                    reply.readException();
                    int i = reply.readInt();
                    result = i != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final void setEnabled(boolean enable) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // true becomes 1 and false becomes 0, the int Stub reads back for setEnabled.
                    data.writeInt(enable ? 1 : 0);
                    this.remote.transact(TRANSACTION_setEnabled, data, reply, 0);
                    // setEnabled returns nothing, so only the marker is read.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * These codes are the wire protocol, so both processes must agree on them. Inserting or
         * reordering entries shifts every later code. For example, FIRST_CALL_TRANSACTION is 1, so
         * setEnabled is 1 + 11 = 12.
         */
        static final int TRANSACTION_registerCallback   = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * Stub and Proxy both use these constants, so each call's code matches within one build;
         * clearCache, for example, is 1 + 1 = 2.
         */
        static final int TRANSACTION_clearCache         = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setCacheDirectory  = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isCacheReady       = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isLoaded           = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCacheSize       = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getEntryCount      = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getCachePath       = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getCacheVersion    = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getCacheName       = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_hasEntry           = IBinder.FIRST_CALL_TRANSACTION + 10;
        /**
         * setEnabled is last, so a method added after it would take FIRST_CALL_TRANSACTION + 12
         * without moving any existing code.
         */
        static final int TRANSACTION_setEnabled         = IBinder.FIRST_CALL_TRANSACTION + 11;
    }

    /**
     * Every method declares RemoteException because calls may cross into another process.
     */
    void registerCallback(CacheServiceCallback callback) throws RemoteException;
    void clearCache()           throws RemoteException;
    /**
     * The directory is sent as given, with no check on the client side.
     */
    void setCacheDirectory(String dir) throws RemoteException;
    boolean isCacheReady()      throws RemoteException;
    boolean isLoaded()          throws RemoteException;
    int getCacheSize()          throws RemoteException;
    int getEntryCount()         throws RemoteException;
    String getCachePath()       throws RemoteException;
    String getCacheVersion()    throws RemoteException;
    String getCacheName()       throws RemoteException;
    boolean hasEntry(String key)    throws RemoteException;
    void setEnabled(boolean enable) throws RemoteException;
}
