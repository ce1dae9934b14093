package net.lemonsoft.lemonhello;

import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

/**
 * Stand-in for LemonHello's action: a button title and what its tap does.
 */
public class LemonHelloAction {
    private final String title;
    private final LemonHelloActionDelegate delegate;

    public LemonHelloAction(String title, LemonHelloActionDelegate delegate) {
        this.title = title;
        this.delegate = delegate;
    }

    String getTitle() {
        return title;
    }

    LemonHelloActionDelegate getDelegate() {
        return delegate;
    }
}
