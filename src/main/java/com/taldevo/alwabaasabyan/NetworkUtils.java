/*
 * Reports whether any network interface other than loopback is up, by walking Java's interface
 * list; a SocketException while listing counts as no network.
 */
package com.taldevo.alwabaasabyan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when no interfaces are found, so the null check
			// yields false.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
