package com.calnorio.attribution;

public final class R {
    private R() {}
}
