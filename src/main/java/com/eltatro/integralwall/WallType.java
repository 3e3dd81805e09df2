/*
 * Two wall kinds, each with a fixed integer code returned by getValue.
 */
package com.eltatro.integralwall;

public enum WallType {
	INTEGRAL_WALL(1), RECOMMENDED_WALL(2);

	private final int value;

	WallType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
