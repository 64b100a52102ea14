/*
 * Records or removes an application's registration values in the Windows registry from the command
 * line, and sets or clears a run-as-administrator compatibility flag for its launcher. main passes
 * the arguments to run. run first calls init, which fetches the shared platform provider and picks
 * an HKLM or HKCU root from the administrator check. That order matters because every registry
 * helper prefixes rootEntry and calls provider. With full arguments, install and uninstall run
 * once against the 32-bit registry view and once against the 64-bit view. Failures surface as
 * CoreException, which main prints before exiting with status 1.
 */
package com.ibm.cic.agent.win32.registerAgent;

import com.ibm.cic.agent.core.commonNativeInstallAdapter.IPlatformOperationsProvider;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider;
import com.ibm.cic.common.core.preferences.CicCommonSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RegisterAgent {

	/**
	 * Value name written as "true" for 64-bit architectures and deleted for any other
	 * architecture.
	 */
	private static final String IS64BIT = "is64bit";  //$NON-NLS-1$
	private static final String USAGE = "Usage: RegisterAgent <phase> <location> <version> <internalVersion>  <launcherPath> <appDataLocation> <arch>"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.ibm.cic.agent.im.win32.registerAgent"; //$NON-NLS-1$
	/**
	 * One of these two prefixes becomes rootEntry, which regWrite and regDelete prepend to every
	 * subkey path.
	 */
	private static final String HKLM_ROOT_ENTRY = "HKLM\\"; //$NON-NLS-1$
	private static final String HKCU_ROOT_ENTRY = "HKCU\\"; //$NON-NLS-1$
	/**
	 * Carries its own HKLM prefix and is passed to the provider directly, so it ignores rootEntry
	 * even for non-administrators.
	 */
	private static final String RUN_AS_ADMIN_PATH = HKLM_ROOT_ENTRY + "Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers"; //$NON-NLS-1$


	/**
	 * Null until init runs, so no registry helper may be called before init.
	 */
	private IPlatformOperationsProvider provider;
	private String rootEntry;
	/**
	 * The default is overwritten by init; setRunAsAdmin acts only while this is true.
	 */
	private boolean isAdmin = true;

	public RegisterAgent() {
	}

	public static void main(String[] args) {
		try {
			new RegisterAgent().run(args);
		} catch (CoreException e) {
			// Only the status message is printed; unchecked exceptions and errors still escape
			// main.
			System.err.println(e.getStatus().getMessage());
			System.exit(1);
		}
	}

	public void run(String[] args) throws CoreException {
		init();

		String phase = ""; //$NON-NLS-1$
		String location = ""; //$NON-NLS-1$
		String version = ""; //$NON-NLS-1$
		String internalVersion = ""; //$NON-NLS-1$
		String imLauncherPath = ""; //$NON-NLS-1$
		String appDataLocation = ""; //$NON-NLS-1$
		String arch = ""; //$NON-NLS-1$

		boolean isRunAdminOnly = false;
		
		// Seven arguments mean full registration and two mean the run-as-admin flag only. Any
		// other count throws from error, so the empty defaults never reach the phase check.
		if (args.length == 7) {
			phase = args[0];
			location = args[1];
			version = args[2];
			internalVersion = args[3];
			imLauncherPath = args[4];
			appDataLocation = args[5];
			arch = args[6];
		} else if (args.length == 2) {
			// only set or clear run-as-admin
			phase = args[0];
			imLauncherPath = args[1];
			isRunAdminOnly = true;
		} else {
			error(USAGE);
		}


		// The phase match is case-sensitive, so "Install" falls through to the usage error. With
		// two arguments, location and the other empty fields are never used because isRunAdminOnly
		// skips install and uninstall.
		if (phase.equals("install")) { //$NON-NLS-1$
			if (!isRunAdminOnly) {
				// write to both the 32-bit and the 64-bit registry views
				install(location, version, internalVersion, imLauncherPath, appDataLocation, arch, getAccessMask32());
				setRunAsAdmin(imLauncherPath, true);
				install(location, version, internalVersion, imLauncherPath, appDataLocation, arch, getAccessMask64());
			}
			setRunAsAdmin(imLauncherPath, true);

		} else if (phase.equals("uninstall")) { //$NON-NLS-1$
			if (!isRunAdminOnly) {
				uninstall(imLauncherPath, getAccessMask32());
				setRunAsAdmin(imLauncherPath, false);
				uninstall(imLauncherPath, getAccessMask64());
			}
			setRunAsAdmin(imLauncherPath, false);

		} else {
			error(USAGE);
		}


	}

	// KEY_WOW64_32KEY
	private int getAccessMask32() {
		// Any mask above zero makes regWrite and regDelete choose the provider overloads that take
		// a view mask.
		return 512;
	}

	// KEY_WOW64_64KEY
	private int getAccessMask64() {
		return 256;
	}


	/**
	 * Writes five string values under one key path, then writes or removes the is64bit entry. The
	 * first failed write throws through error, so the values after it are not written.
	 */
	private void install(String location, String version, String internalVersion, String imLauncherPath, String appDataLocation, 
			String arch, int accessMask) throws CoreException {

		// getBetaProperty returns either an empty string or a value with a leading space. A beta
		// value of "Beta", for example, yields the base name followed by " Beta".
		String rootKey = "SOFTWARE\\IBM\\Installation Manager" + getBetaProperty() + "\\"; //$NON-NLS-1$ //$NON-NLS-2$

		regWrite(rootKey + "location", location, accessMask); //$NON-NLS-1$
		regWrite(rootKey + "version", version, accessMask); //$NON-NLS-1$
		regWrite(rootKey + "internalVersion", internalVersion, accessMask); //$NON-NLS-1$
		regWrite(rootKey + "launcher", imLauncherPath, accessMask); //$NON-NLS-1$
		regWrite(rootKey + "appDataLocation", appDataLocation, accessMask); //$NON-NLS-1$
		
		if (is64bitArch(arch)) {
			regWrite(rootKey + IS64BIT, Boolean.TRUE.toString(), accessMask);
		} else{
			// not 64-bit: remove any existing flag
			regDelete(rootKey + IS64BIT, accessMask);
		}
	}


	/**
	 * Removes the same names that install writes, then the key itself. The first failed delete
	 * throws, which leaves the later entries in place.
	 */
	private void uninstall(String imLauncherPath, int accessMask) throws CoreException {

		String rootKey = "SOFTWARE\\IBM\\Installation Manager" + getBetaProperty() + "\\"; //$NON-NLS-1$ //$NON-NLS-2$

		regDelete(rootKey + "location", accessMask); //$NON-NLS-1$
		regDelete(rootKey + "version", accessMask); //$NON-NLS-1$
		regDelete(rootKey + "internalVersion", accessMask); //$NON-NLS-1$
		regDelete(rootKey + "launcher", accessMask); //$NON-NLS-1$
		regDelete(rootKey + "appDataLocation", accessMask); //$NON-NLS-1$
		regDelete(rootKey + IS64BIT, accessMask);
		
		//delete the rootKey itself.
		regDelete(rootKey, accessMask);

	}


	/**
	 * A positive mask uses the masked overload, and zero or below uses the plain one. If the
	 * running provider lacks the masked overload, the NoSuchMethodError leads to a retry without
	 * the mask. If that overload is missing as well, the method returns without writing or
	 * throwing.
	 */
	private void regWrite(String subKeyOrValueName, String value, int accessMask) throws CoreException  {
		String keyOrValueName = rootEntry + subKeyOrValueName;
		try {			
			boolean success = false;
			if (accessMask > 0) {
				success = provider.regWrite(keyOrValueName, value, null, accessMask);
			} else {
				success = provider.regWrite(keyOrValueName, value, null);
			}
			if (!success) {
				error("Unable to write to registry entry: " + keyOrValueName); //$NON-NLS-1$
			}
		} catch (NoSuchMethodError e) {
			try {
				boolean success = provider.regWrite(keyOrValueName, value, null);
				if (!success) {
					error("Unable to write to registry entry: " + keyOrValueName); //$NON-NLS-1$
				}			
			} catch (NoSuchMethodError e2) {
			}
		}
	}


	/**
	 * Follows the same overload order and fallback as regWrite, but for deletion.
	 */
	private void regDelete(String subKeyOrValueName, int accessMask) throws CoreException  {
		String keyOrValueName = rootEntry + subKeyOrValueName;
		try {
			boolean success = false;
			if (accessMask > 0) {
				success = provider.regDelete(keyOrValueName, accessMask);
			} else {
				success = provider.regDelete(keyOrValueName);
			}
			if (!success) {
				error("Unable to delete registry entry: " + keyOrValueName); //$NON-NLS-1$
			}
		} catch (NoSuchMethodError e) {
			try {
				boolean success = provider.regDelete(keyOrValueName);
				if (!success) {
					error("Unable to delete registry entry: " + keyOrValueName); //$NON-NLS-1$
				}
			} catch (NoSuchMethodError e2) {
			}
		}
	}


	private void init() throws CoreException {
		provider = PlatformOperationsProvider.getProvider();
		if (provider == null) {
			error("Unable to retrieve platform operations provider"); //$NON-NLS-1$
		}
		// isAdministrator may call provider in its fallback branches, so provider must be assigned
		// before this line.
		isAdmin = isAdministrator();
		rootEntry = isAdmin ? HKLM_ROOT_ENTRY : HKCU_ROOT_ENTRY;
	}



	/**
	 * Prefers the provider's static check. If that method or class is missing, it writes and then
	 * deletes a fixed test key under HKCR, and a failed write or a failed delete gives false. Only
	 * a successful static call or both probe steps reaching the end return true.
	 */
	private boolean isAdministrator() {
		try {
			return PlatformOperationsProvider.isAdministrator();
		} catch (NoSuchMethodError e) {
			//Fall back to testing write access to HKCR
			final String TEST_KEY="HKCR\\CLSID\\{59C0D127-E176-4187-B0C1-AB5A20A9B066}\\"; //$NON-NLS-1$	
			if (!provider.regWrite(TEST_KEY, "", null)) { //$NON-NLS-1$
				return false;
			}
			if (!provider.regDelete(TEST_KEY)) {
				return false;
			}
		} catch (NoClassDefFoundError ncfe) {
			//Fall back to testing write access to HKCR
			final String TEST_KEY="HKCR\\CLSID\\{59C0D127-E176-4187-B0C1-AB5A20A9B066}\\"; //$NON-NLS-1$	
			if (!provider.regWrite(TEST_KEY, "", null)) { //$NON-NLS-1$
				return false;
			}
			if (!provider.regDelete(TEST_KEY)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Acts only for administrators on versions reported by isWindowsVistaOrSimilar. It stores the
	 * string RUNASADMIN as a value named by the launcher path in the 64-bit view, or removes that
	 * value. Provider results are ignored, so a failure here never stops run.
	 */
	private void setRunAsAdmin(String launcherPath, boolean enable) {
		if (isAdmin && isWindowsVistaOrSimilar()) {
			try {
				if (enable) {
					// setting HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers/<executablePath>
					// as RUNASADMIN
					provider.regWrite(RUN_AS_ADMIN_PATH, launcherPath, 
						"RUNASADMIN", null, getAccessMask64()); //$NON-NLS-1$
				} else {
					//Remove the value.
					provider.regDelete(RUN_AS_ADMIN_PATH, launcherPath, getAccessMask64());
				}
			} catch (NoSuchMethodError e) {
				try {
					if (enable) {
						// setting HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers/<executablePath>
						// as RUNASADMIN
						provider.regWrite(RUN_AS_ADMIN_PATH, launcherPath, 
								"RUNASADMIN", null); //$NON-NLS-1$
					} else {
						//Remove the value.
						provider.regDelete(RUN_AS_ADMIN_PATH, launcherPath);
					}
				} catch (NoSuchMethodError e2) {
				}
			} catch (NoClassDefFoundError ncfe) {
				//Nothing to do
			}
		}
	}

	/**
	 * Returns whether the current operating system is a version of Windows Vista or
	 * similar(Windows Server 2008, Windows 7).
	 * 
	 * @return <code>true</code> if the operating system is Windows Vista or
	 *         similar<code>false</code> otherwise
	 */
	private boolean isWindowsVistaOrSimilar() {
		// Stays false when neither the combined check nor the three separate checks can be called.
		boolean result = false;
		try {
			// try the newer method first
			result = com.ibm.cic.agent.core.commonNativeInstallAdapter.api.PlatformOperationsProvider.isWindowsVistaOrSimilar();
		} catch (NoSuchMethodError | NoClassDefFoundError e) {
			try {
				// Fallback for providers without the combined check or its class. Missing methods
				// leave the result false.
				result = PlatformOperationsProvider.isWindowsVista() || PlatformOperationsProvider.isWindows2008Server() || PlatformOperationsProvider.isWindows7();
			} catch (NoSuchMethodError e2) {
//			something went wrong, just return false
			}
		}
		return result;
	}

	/**
	 * Any Throwable from the settings lookup leaves the result empty, so the key falls back to the
	 * base name without a suffix.
	 */
	private String getBetaProperty() {
		String result = ""; //$NON-NLS-1$
		try {
			result = CicCommonSettings.getBetaProperty();
			if (result.length()>0)
				result = " " + result;	           //$NON-NLS-1$
		} catch (Throwable e) {
		}
		return result;
	}
	
	/**
	 * Always throws, so callers never run the code that follows a call to error.
	 */
	private void error(String msg) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, msg);
		throw new CoreException(status);		
	}
	
	
//	Set of <String> containing the names of the known 64 bit architectures
	
	private static final Set arch64 = new HashSet(Arrays.asList(new String[] {
		    "ia64", //$NON-NLS-1$
		    "PA_RISC64", //$NON-NLS-1$
		    "ppc64", //$NON-NLS-1$
		    "s390x", //$NON-NLS-1$
		    "sparc64", //$NON-NLS-1$
		    "sparcv9", //$NON-NLS-1$
		    "x86_64" }));   //$NON-NLS-1$

	/**
	 * Exact, case-sensitive lookup in arch64: "x86_64" gives true, while "X86_64" or "x86" give
	 * false, and so does the empty string used in run-as-admin-only mode.
	 */
	private boolean is64bitArch(String arch) {		
		return arch64.contains(arch);
	}
	

}
