package com.ibm.cic.common.core.preferences;

public class CicCommonSettings {

	/**
	 * The system property cic.beta, or "" when it is not set.
	 */
	public static String getBetaProperty() {
		return System.getProperty("cic.beta", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
