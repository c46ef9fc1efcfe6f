package cn.uc.paysdk;

/**
 * The SDK's one listener, handed to every module when it is registered.
 */
public class SdkListener {

    private static final SdkListener instance = new SdkListener();

    private SdkListener() {
    }

    public static SdkListener getSdkListener() {
        return instance;
    }
}
