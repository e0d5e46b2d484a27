/*
 * Written in the form the AIDL compiler generates for the Honor ID OAID service interface.
 */
package com.sollarix.utils.oaid.inter;

/**
 * Binder interface with one call, getOAID, which hands the service a callback binder; Stub and
 * Proxy share the descriptor and the single transaction code.
 */
public interface IOAIDService extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.sollarix.utils.oaid.inter.IOAIDService {
        /**
         * Interface token checked on receipt; it must match the string the other side writes or
         * expects.
         */
        private static final java.lang.String DESCRIPTOR = "com.hihonor.cloudservice.oaid.IOAIDService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IOAIDService interface, generating a proxy if needed.
         */
        public static com.sollarix.utils.oaid.inter.IOAIDService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Same-process binders return the implementation itself; any other binder is wrapped
            // in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.sollarix.utils.oaid.inter.IOAIDService) {
                return (com.sollarix.utils.oaid.inter.IOAIDService) iin;
            }
            return new com.sollarix.utils.oaid.inter.IOAIDService.Stub.Proxy(obj);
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
                case TRANSACTION_getOAID: {
                    data.enforceInterface(descriptor);
                    com.sollarix.utils.oaid.inter.IOAIDCallBack _arg0;
                    // The callback arrives as a binder; asInterface turns a null binder into a
                    // null callback and a remote one into an IOAIDCallBack proxy, so getOAID can
                    // call back across processes.
                    _arg0 = com.sollarix.utils.oaid.inter.IOAIDCallBack.Stub.asInterface(data.readStrongBinder());
                    this.getOAID(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: getOAID blocks on transact until the service replies, since the flags
         * argument is 0.
         */
        private static class Proxy implements com.sollarix.utils.oaid.inter.IOAIDService {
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
            public void getOAID(com.sollarix.utils.oaid.inter.IOAIDCallBack callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback is passed as its binder so the receiver can call it; a null
                    // callback is written as a null binder, which asInterface turns back into
                    // null.
                    _data.writeStrongBinder(((callback != null) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_getOAID, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Single transaction code; both sides must use the same number.
         */
        static final int TRANSACTION_getOAID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * RemoteException here signals that the transaction itself failed, for example because the
     * remote process died.
     */
    public void getOAID(com.sollarix.utils.oaid.inter.IOAIDCallBack callback) throws android.os.RemoteException;
}
