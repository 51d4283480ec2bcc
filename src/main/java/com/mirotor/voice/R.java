package com.mirotor.voice;

public final class R {
	private R() {
	}
}
