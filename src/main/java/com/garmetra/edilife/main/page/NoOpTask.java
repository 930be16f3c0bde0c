/*
 * Offers a single static execute method whose body does nothing.
 */
package com.garmetra.edilife.main.page;

public final class NoOpTask {

    public static void execute() {
    }
}
