package net.lemonsoft.lemonbubble;

/**
 * Stand-in for the LemonBubble library: the app only calls forceHide, and never shows a bubble,
 * so there is nothing on screen to hide.
 */
public class LemonBubble {
    public static void forceHide() {
    }
}
