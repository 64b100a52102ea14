package com.ibm.cic.agent.core.commonNativeInstallAdapter;

/**
 * Registry operations. A keyOrValueName is split at its last backslash into key and value name;
 * an empty value name names the key itself. A null type means REG_SZ. The accessMask selects the
 * registry view (KEY_WOW64_32KEY or KEY_WOW64_64KEY). Each returns true on success.
 */
public interface IPlatformOperationsProvider {

	boolean regWrite(String keyOrValueName, String value, String type);

	boolean regWrite(String keyOrValueName, String value, String type, int accessMask);

	boolean regWrite(String key, String valueName, String value, String type);

	boolean regWrite(String key, String valueName, String value, String type, int accessMask);

	boolean regDelete(String keyOrValueName);

	boolean regDelete(String keyOrValueName, int accessMask);

	boolean regDelete(String key, String valueName);

	boolean regDelete(String key, String valueName, int accessMask);
}
