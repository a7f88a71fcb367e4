package com.zalvavik.liveplay.component.model;

/**
 * A ratio numerator/denominator, applied to whole numbers.
 */
public class Fraction {
	private int numerator;
	private int denominator;

	public Fraction(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public void setNumerator(int numerator) {
		this.numerator = numerator;
	}

	public void setDenominator(int denominator) {
		this.denominator = denominator;
	}

	/**
	 * value * numerator / denominator, e.g. 2/3 of 300 is 200.
	 */
	public int of(int value) {
		return value * numerator / denominator;
	}

	/**
	 * value * denominator / numerator, e.g. the inverse of 2/3 of 200 is 300.
	 */
	public int inverseOf(int value) {
		return value * denominator / numerator;
	}
}
