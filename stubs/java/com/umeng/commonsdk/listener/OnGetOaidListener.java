// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
    void onGetOaid(String oaid);
}
