/*
 * Declares a Binder interface for a service with four operations: setting a root directory,
 * starting, asking whether it runs and asking its port. Stub is the receiving side: a service
 * subclasses it, and onTransact unmarshals each numbered call and invokes the matching method.
 * Proxy is the calling side, which writes the interface token and arguments into a parcel, sends
 * it with the call number and reads back an exception marker and then any result. Both sides must
 * agree on the descriptor, the call numbers and the order in which values are written and read.
 */
package com.zalletia.belnenex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
    boolean isRunning();
    int getPort() throws RemoteException;
    void start();
    void setRootDir(String rootDir);
    public static abstract class Stub extends Binder implements RemoteService {
        /**
         * Token written by every Proxy call and checked by Stub for the call range; both ends must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.zalletia.belnenex.IHttpServer";
        /**
         * Call codes 1 to 4 lie inside the Binder user call range, so the token check in
         * onTransact applies to each of them.
         */
        static final int TRANSACTION_GET_PORT = 4;
        static final int TRANSACTION_IS_RUNNING = 3;
        static final int TRANSACTION_SETROOTDIR = 1;
        static final int TRANSACTION_START = 2;
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the query finds the Stub itself and calls go directly to it;
         * otherwise a Proxy wraps the remote binder.
         */
        public static RemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof RemoteService)) {
                return new Proxy(binder);
            }
            return (RemoteService) localInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // A descriptor query is answered with the token so callers can identify the interface.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            int running = 0;
            switch (code) {
                case TRANSACTION_SETROOTDIR:
                    setRootDir(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_START:
                    start();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_IS_RUNNING:
                    // The boolean travels as an int, 1 for running and 0 otherwise, written after
                    // the no-exception marker.
                    if (isRunning()) {
                        running = 1;
                    }
                    reply.writeNoException();
                    reply.writeInt(running);
                    return true;
                case TRANSACTION_GET_PORT:
                    int port = getPort();
                    reply.writeNoException();
                    reply.writeInt(port);
                    return true;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Any failure, remote or local, is caught and reported as false, the same answer as a
             * service that is not running.
             */
            public boolean isRunning() {
                boolean running = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_IS_RUNNING, data, reply, 0);
                    // readException rethrows an exception written by the remote side, so it must
                    // come before reading the result.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        running = true;
                    }
                    reply.recycle();
                    data.recycle();
                    return running;
                } catch(Throwable th) {
                    reply.recycle();
                    data.recycle();
                }
                return false;
            }

            /**
             * Unlike the other calls, a RemoteException reaches the caller here; the parcels are
             * recycled either way, and on success port is the int written after the marker.
             */
            public int getPort() throws RemoteException {
                int port = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_GET_PORT, data, reply, 0);
                    reply.readException();
                    port = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return port;
            }

            /**
             * A failed transaction is only printed; the caller gets no signal.
             */
            public void start() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_START, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setRootDir(String rootDir) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The string follows the token, matching the single readString in onTransact.
                    data.writeString(rootDir);
                    this.mRemote.transact(TRANSACTION_SETROOTDIR, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
