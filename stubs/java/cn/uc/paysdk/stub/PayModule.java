/*
 * Stand-in for the payment module that ships as a jar beside the SDK (outside code, not to be had
 * here). It has only what DexLoader calls: the static getInstance() and register(), whose values it
 * keeps. It takes no payment.
 */
package cn.uc.paysdk.stub;

import android.content.Context;

import cn.uc.paysdk.SdkListener;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;

import java.util.Map;

public class PayModule implements IDispatcher {

    private static final PayModule instance = new PayModule();

    public Context context;
    public String version;
    public SdkListener listener;
    public Map<Commands, IDispatcher> dispatchers;

    public static PayModule getInstance() {
        return instance;
    }

    @Override
    public void register(Context context, String version, SdkListener listener, Map<Commands, IDispatcher> dispatchers) {
        this.context = context;
        this.version = version;
        this.listener = listener;
        this.dispatchers = dispatchers;
    }
}
