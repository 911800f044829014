package com.calnorio.calnorio;

public final class R {
    private R() {}
}
