package com.taltaria.calnorio;

public final class R {
	private R() {
	}
}
