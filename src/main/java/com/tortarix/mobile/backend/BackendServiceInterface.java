package com.tortarix.mobile.backend;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the bound BackendService offers its clients, in the style of an AIDL interface.
 */
public interface BackendServiceInterface extends IInterface {

    /**
     * The latest location as JSON text, or null while no fix is known.
     */
    String getLatestLocation() throws RemoteException;
}
