/*
 * Holds a package name, a display name and a price kept as text, set once by the constructor and
 * only read afterwards.
 */
package com.mellevia.bruel.igag;

public class Purchase {
	private String packageName;
	private String name;
	private String price;

	public Purchase(String packageName, String name, String price) {
		this.packageName = packageName;
		this.name = name;
		this.price = price;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}
}
