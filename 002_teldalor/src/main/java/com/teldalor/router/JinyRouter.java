/*
 * Binder interface in the AIDL style that exposes three queries: an enabled flag, a version string
 * and a route map. Stub.asInterface returns the local object directly when the binder belongs to
 * the same process and implements JinyRouter. Otherwise it wraps the binder in a Proxy that
 * marshals each call into a Parcel transaction.
 */
package com.teldalor.router;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface JinyRouter extends IInterface {
    boolean isEnabled() throws RemoteException;
    String getVersion() throws RemoteException;
    Map getRoutes() throws RemoteException;

    abstract class Stub extends Binder implements JinyRouter {

        public static JinyRouter asInterface(IBinder iBinder) {
            if((iBinder == null)) {
                return null;
            }

            // The same descriptor is written as the interface token in every Proxy call, and the
            // service side must use it too.
            IInterface iinterface = iBinder.queryLocalInterface("com.teldalor.router.JinyRouterInterface");
            return (( (null == iinterface) || !(iinterface instanceof JinyRouter))
                    ? new Proxy(iBinder)
                    : (JinyRouter) iinterface);
        }

        private static class Proxy implements JinyRouter{

            private IBinder remote;
            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.teldalor.router.JinyRouterInterface");
                    // Transaction codes 1, 2 and 3 select isEnabled, getVersion and getRoutes.
                    // Flag 0 makes the call synchronous, so it blocks until the reply arrives.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result is read; after that, a nonzero int means true.
                    reply.readException();
                    result = (0 != reply.readInt());
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;

            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.teldalor.router.JinyRouterInterface");
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public Map getRoutes() throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Map routes;
                try {
                    data.writeInterfaceToken("com.teldalor.router.JinyRouterInterface");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    // Values are unmarshalled with the Proxy's class loader, so any custom types
                    // in the map must be loadable from it.
                    routes = reply.readHashMap(getClass().getClassLoader());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return routes;
            }
        }
    }
}
