/*
 * Keeps a disconnected flag, which setDisconnected can only turn on. It also defines a broadcast
 * template whose run calls beforeBroadcast first and then delivers to each recipient in turn.
 */
package com.taldelor.service;

import android.os.RemoteException;

import com.taldelor.set.Globals;

public abstract class ServiceConnectionState {
	boolean disconnected = false;
	
	public void setDisconnected() {
        disconnected = true;
    }
	
	public boolean isDisconnected() {
		return disconnected;
	}
	
	abstract class StateBroadcastTask implements Runnable {

        protected abstract Iterable<RemoteMessage> recipients();

        protected abstract void deliver(RemoteMessage deliverable) throws RemoteException;

        protected abstract void beforeBroadcast();

        @Override
        public final void run() {
            if (isDisconnected()) {
                Globals.logWarn(this, "Ignoring message, Service is disconnected");
            }

            beforeBroadcast();

            // A RemoteException from one recipient is logged and the loop carries on, so one
            // failing recipient does not stop delivery to the rest.
            for (RemoteMessage deliverable : recipients()) {
                try {
                    deliver(deliverable);
                } catch (RemoteException e) {
                    Globals.logError(this, "Error while broadcasting service state", e);
                }
            }
        }
    }
}
