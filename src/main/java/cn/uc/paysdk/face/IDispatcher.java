package cn.uc.paysdk.face;

import android.content.Context;

import cn.uc.paysdk.SdkListener;

import java.util.Map;

/**
 * A module's entry: DexLoader registers it with the map of every command to its dispatcher.
 */
public interface IDispatcher {

    void register(Context context, String version, SdkListener listener, Map<Commands, IDispatcher> dispatchers);
}
