/*
 * Carries error, progress and completion reports back to a client of the cache service over
 * Binder. An implementation subclasses Stub to handle the four calls, and ICacheService.Stub wraps
 * a callback binder from another process in Proxy. Proxy writes the interface token and then each
 * call's arguments, and sends a blocking transaction through its shared call helper.
 * Stub.onTransact checks the token, reads the arguments back in the same order and invokes the
 * matching method. The descriptor and the four codes must match on both sides.
 */
package com.talrerel.osmose.android;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the cache service reports to its client: errors (the Bundle
 * holds the Throwable under "THROWABLE_KEY"), API and data progress, and completion.
 */
public interface CacheServiceCallback extends IInterface
{
    void onError(Bundle error) throws RemoteException;

    void onApiProgress(String title, int percent) throws RemoteException;

    void onDataProgress(String title, String text, int percent) throws RemoteException;

    void onComplete() throws RemoteException;

    abstract class Stub extends Binder implements CacheServiceCallback
    {
        /**
         * ICacheService.Stub looks up registered callbacks under this same string, so the two must
         * stay equal for an in-process callback to be used directly.
         */
        private static final String DESCRIPTOR = "com.talrerel.osmose.android.ICacheServiceCallback";
        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so onError is 1 and onComplete is 4;
         * sender and receiver must agree on them.
         */
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onApiProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDataProgress = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        @Override
        public IBinder asBinder() {return this;}

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // A descriptor query is answered without reading any token.
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code)
            {
                case TRANSACTION_onError:
                    // The class loader lets the Bundle rebuild the Throwable it holds from this
                    // app's classes.
                    this.onError(data.readBundle(getClass().getClassLoader()));
                    break;
                case TRANSACTION_onApiProgress:
                    // Arguments are read in the order Proxy wrote them: title first, then percent.
                    this.onApiProgress(data.readString(), data.readInt());
                    break;
                case TRANSACTION_onDataProgress:
                    this.onDataProgress(data.readString(), data.readString(), data.readInt());
                    break;
                case TRANSACTION_onComplete:
                    this.onComplete();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // The marker tells Proxy's readException that no exception follows.
            reply.writeNoException();
            return true;
        }

        /** Packs each call into a parcel for a callback living in another process. */
        public static final class Proxy implements CacheServiceCallback
        {
            private final IBinder remote;

            public Proxy(IBinder remote) {this.remote = remote;}

            @Override
            public IBinder asBinder() {return this.remote;}

            @Override
            public void onError(Bundle error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeBundle(error);
                call(TRANSACTION_onError, data);
            }

            @Override
            public void onApiProgress(String title, int percent) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(title);
                data.writeInt(percent);
                call(TRANSACTION_onApiProgress, data);
            }

            @Override
            public void onDataProgress(String title, String text, int percent) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(title);
                data.writeString(text);
                data.writeInt(percent);
                call(TRANSACTION_onDataProgress, data);
            }

            @Override
            public void onComplete() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_onComplete, data);
            }

            /**
             * Every Proxy method ends here with a blocking call using flags 0. Both parcels are
             * recycled even when transact or readException throws, so callers must not touch data
             * afterwards.
             */
            private void call(int code, Parcel data) throws RemoteException
            {
                Parcel reply = Parcel.obtain();
                try
                {
                    // Throws RemoteException, for example when the process holding the callback
                    // has died.
                    this.remote.transact(code, data, reply, 0);
                    // Rethrows any exception the receiving side wrote in place of the no-exception
                    // marker.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
