package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes registry changes through Windows' own reg command, found on PATH.
 */
public class PlatformOperationsProvider implements IPlatformOperationsProvider {

	private static final int KEY_WOW64_32KEY = 512;
	private static final int KEY_WOW64_64KEY = 256;

	private static final PlatformOperationsProvider provider = new PlatformOperationsProvider();

	public static IPlatformOperationsProvider getProvider() {
		return provider;
	}

	// On Windows only an administrator's "net session" succeeds.
	public static boolean isAdministrator() {
		return run(Arrays.asList("net", "session")) == 0; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isWindowsVista() {
		return "Windows Vista".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isWindows2008Server() {
		return System.getProperty("os.name", "").startsWith("Windows Server 2008"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static boolean isWindows7() {
		return "Windows 7".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean regWrite(String keyOrValueName, String value, String type) {
		return regWrite(keyOrValueName, value, type, 0);
	}

	public boolean regWrite(String keyOrValueName, String value, String type, int accessMask) {
		int i = keyOrValueName.lastIndexOf('\\');
		return regWrite(keyOrValueName.substring(0, i), keyOrValueName.substring(i + 1), value, type, accessMask);
	}

	public boolean regWrite(String key, String valueName, String value, String type) {
		return regWrite(key, valueName, value, type, 0);
	}

	public boolean regWrite(String key, String valueName, String value, String type, int accessMask) {
		List<String> command = reg("add", key, valueName, "/ve", accessMask); //$NON-NLS-1$ //$NON-NLS-2$
		command.addAll(Arrays.asList("/t", type == null ? "REG_SZ" : type, "/d", value, "/f")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return run(command) == 0;
	}

	public boolean regDelete(String keyOrValueName) {
		return regDelete(keyOrValueName, 0);
	}

	public boolean regDelete(String keyOrValueName, int accessMask) {
		int i = keyOrValueName.lastIndexOf('\\');
		return regDelete(keyOrValueName.substring(0, i), keyOrValueName.substring(i + 1), accessMask);
	}

	public boolean regDelete(String key, String valueName) {
		return regDelete(key, valueName, 0);
	}

	/**
	 * An empty value name deletes the key with all it holds. An entry that is already absent
	 * counts as deleted.
	 */
	public boolean regDelete(String key, String valueName, int accessMask) {
		List<String> command = reg("delete", key, valueName, null, accessMask); //$NON-NLS-1$
		command.add("/f"); //$NON-NLS-1$
		int exitCode = run(command);
		return exitCode == 0 || exitCode > 0 && run(reg("query", key, valueName, null, accessMask)) == 1; //$NON-NLS-1$
	}

	// reg <command> <key>, then /v <valueName> (or defaultValue for an empty name) and the view
	private static List<String> reg(String command, String key, String valueName, String defaultValue, int accessMask) {
		List<String> args = new ArrayList<String>(Arrays.asList("reg", command, key)); //$NON-NLS-1$
		if (valueName.length() > 0) {
			args.addAll(Arrays.asList("/v", valueName)); //$NON-NLS-1$
		} else if (defaultValue != null) {
			args.add(defaultValue);
		}
		if (accessMask == KEY_WOW64_32KEY) {
			args.add("/reg:32"); //$NON-NLS-1$
		} else if (accessMask == KEY_WOW64_64KEY) {
			args.add("/reg:64"); //$NON-NLS-1$
		}
		return args;
	}

	// the command's exit code, or -1 when it can't be run
	private static int run(List<String> command) {
		try {
			return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		} catch (Exception e) {
			return -1;
		}
	}
}
