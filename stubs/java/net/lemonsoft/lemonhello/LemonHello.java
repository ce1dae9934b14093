package net.lemonsoft.lemonhello;

/**
 * Stand-in for the LemonHello dialog library: a warning dialog built on AlertDialog.
 */
public class LemonHello {
    public static LemonHelloInfo getWarningHello(String title, String content) {
        return new LemonHelloInfo(title, content);
    }
}
