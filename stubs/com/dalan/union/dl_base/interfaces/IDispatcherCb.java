/*
 * Stand-in for the channel SDK's callback type (an outside sign-in service that is not rebuilt
 * here). It carries only the member that the app calls.
 */
package com.dalan.union.dl_base.interfaces;

import org.json.JSONObject;

public interface IDispatcherCb {
    void onFinished(int resultCode, JSONObject jsonData);
}
