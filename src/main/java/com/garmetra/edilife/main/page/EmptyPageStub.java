/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.garmetra.edilife.main.page;

public final class EmptyPageStub {}
