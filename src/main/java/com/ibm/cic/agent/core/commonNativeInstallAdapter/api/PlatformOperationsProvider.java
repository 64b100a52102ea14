package com.ibm.cic.agent.core.commonNativeInstallAdapter.api;

public class PlatformOperationsProvider {

	/**
	 * Returns whether the operating system is Windows Vista, Windows Server 2008 or Windows 7.
	 */
	public static boolean isWindowsVistaOrSimilar() {
		return com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindowsVista()
				|| com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindows2008Server()
				|| com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider.isWindows7();
	}
}
