/*
 * Reports whether any network interface is up, is not loopback and holds an address. IAP and the
 * banner wrapper consult it, and the tests replace it with ShadowCreativeWrapper to switch the
 * network off.
 */
package com.zenlavex.wrapper;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CreativeWrapper {

	// true when this device has a network interface that is up, not loopback, and has an address
	public static boolean hasInternetAccess(){
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when no interfaces are found, so the null check
			// stops the loop instead of throwing.
			while(interfaces != null && interfaces.hasMoreElements()){
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getInetAddresses().hasMoreElements()){
					return true;
				}
			}
		} catch (SocketException e) {
			// If the interfaces cannot be listed, the device is treated as offline.
			return false;
		}
		return false;
	}
}
