package cn.uc.paysdk.face;

/**
 * The commands that entry.xml maps to modules.
 */
public enum Commands {
    INIT, PAY
}
