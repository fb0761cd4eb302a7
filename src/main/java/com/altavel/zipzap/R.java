package com.altavel.zipzap;

public final class R {
    private R() {}
}
