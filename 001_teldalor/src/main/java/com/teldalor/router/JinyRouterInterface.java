/*
 * Defines a three-call Binder interface for asking whether routing is enabled and reading the
 * current route and the route map. A service subclasses Stub, whose onTransact reads each
 * transaction code, runs the matching method and writes the result to the reply Parcel. Clients
 * call asInterface, which returns the local object within the same process and otherwise a Proxy
 * that writes each call into a Parcel and sends it through transact. Proxy and Stub must agree on
 * the descriptor, the transaction codes and the order in which values are written and read.
 */
package com.teldalor.router;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface JinyRouterInterface extends IInterface {
    boolean isEnabled() throws RemoteException;

    String getRoute() throws RemoteException;

    Map getRoutes() throws RemoteException;

    public abstract static class Stub extends Binder implements JinyRouterInterface {

        /**
         * Written as the interface token by Proxy and checked by enforceInterface in Stub, so both
         * sides must use this exact string.
         */
        private static final String DESCRIPTOR = "com.teldalor.router.JinyRouterInterface";
        /**
         * Transaction codes; Proxy and Stub must use the same number for each method.
         */
        private static final int TRANSACTION_isEnabled = 1;
        private static final int TRANSACTION_getRoute = 2;
        private static final int TRANSACTION_getRoutes = 3;

        /**
         * queryLocalInterface returns non-null only within the same process, so a remote binder is
         * wrapped in a Proxy.
         */
        public static JinyRouterInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof JinyRouterInterface) ? (JinyRouterInterface) iin : new Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's interface query with the descriptor and checks no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isEnabled();
                    reply.writeNoException();
                    // A boolean is sent as an int, 1 or 0, which Proxy turns back with 0 !=
                    // readInt().
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getRoute: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getRoute();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getRoutes: {
                    data.enforceInterface(DESCRIPTOR);
                    Map _result = this.getRoutes();
                    reply.writeNoException();
                    // The map's values must be types a Parcel can write, and Proxy reads them back
                    // with readHashMap.
                    reply.writeMap(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements JinyRouterInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Each proxy call obtains two Parcels, writes the token, sends with flags 0 so the
             * call waits for the reply, rethrows any remote exception through readException and
             * recycles both Parcels in finally.
             */
            public boolean isEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isEnabled, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public String getRoute() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getRoute, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public Map getRoutes() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getRoutes, _data, _reply, 0);
                    _reply.readException();
                    // The Proxy class's class loader is used to rebuild any custom Parcelable
                    // values in the map.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }

    }

}
