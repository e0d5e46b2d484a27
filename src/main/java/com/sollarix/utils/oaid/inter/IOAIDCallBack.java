/*
 * Written in the form the AIDL compiler generates for the Honor ID OAID callback interface.
 */
package com.sollarix.utils.oaid.inter;

/**
 * Binder interface with two calls, callback and init: Stub decodes them when they arrive in this
 * process and Proxy encodes them for a remote binder, so both must agree on the descriptor, the
 * argument order and the transaction codes below.
 */
public interface IOAIDCallBack extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.sollarix.utils.oaid.inter.IOAIDCallBack {
        /**
         * Interface token written first into every Proxy parcel and checked by enforceInterface in
         * onTransact; a parcel carrying a different string is rejected by that check.
         */
        private static final java.lang.String DESCRIPTOR = "com.hihonor.cloudservice.oaid.IOAIDCallBack";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering the descriptor makes queryLocalInterface return this object, so
            // asInterface hands same-process callers the object itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IOAIDCallBack interface, generating a proxy if needed.
         */
        public static com.sollarix.utils.oaid.inter.IOAIDCallBack asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process answers with its local object; a binder from another
            // process gives null here and is wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.sollarix.utils.oaid.inter.IOAIDCallBack) {
                return (com.sollarix.utils.oaid.inter.IOAIDCallBack) iin;
            }
            return new com.sollarix.utils.oaid.inter.IOAIDCallBack.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                // Arguments are read in the order Proxy.callback wrote them: the int, then a 0/1
                // presence flag, then the Bundle only when the flag is non-zero.
                case TRANSACTION_callback: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    android.os.Bundle _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.callback(_arg0, _arg1);
                    // Marks the reply as exception-free for the caller's readException.
                    reply.writeNoException();
                    return true;
                }
                // Six values in Proxy.init's order: int, long, boolean sent as an int, float,
                // double, String; reading them in any other order would misparse the parcel.
                case TRANSACTION_init: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    long _arg1;
                    _arg1 = data.readLong();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    float _arg3;
                    _arg3 = data.readFloat();
                    double _arg4;
                    _arg4 = data.readDouble();
                    java.lang.String _arg5;
                    _arg5 = data.readString();
                    this.init(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                // Unknown codes go to Binder's own handling, which returns false for codes it does
                // not know.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: each method becomes a synchronous transact on mRemote, since the flags
         * argument is 0.
         */
        private static class Proxy implements com.sollarix.utils.oaid.inter.IOAIDCallBack {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void callback(int retCode, android.os.Bundle extras) throws android.os.RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(retCode);
                    // A null Bundle is sent as a single 0 so Stub rebuilds null rather than an
                    // empty Bundle; for a real Bundle the 1 precedes the Bundle's own data.
                    if ((extras != null)) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_callback, _data, _reply, 0);
                    // Rethrows here any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void init(int resultCode, long venusVersionCode, boolean isEnableOAID, float zone, double latitude, java.lang.String longtitude) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resultCode);
                    _data.writeLong(venusVersionCode);
                    // The flag travels as int 1 or 0; Stub reads any non-zero int as true.
                    _data.writeInt(((isEnableOAID) ? (1) : (0)));
                    _data.writeFloat(zone);
                    _data.writeDouble(latitude);
                    _data.writeString(longtitude);
                    mRemote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION in declaration order; both ends must use the same
         * numbers, so reordering or inserting methods changes what each code means.
         */
        static final int TRANSACTION_callback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_init = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void callback(int retCode, android.os.Bundle extras) throws android.os.RemoteException;

    public void init(int resultCode, long venusVersionCode, boolean isEnableOAID, float zone, double latitude, java.lang.String longtitude) throws android.os.RemoteException;
}
