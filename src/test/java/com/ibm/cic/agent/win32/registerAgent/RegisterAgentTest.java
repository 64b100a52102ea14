package com.ibm.cic.agent.win32.registerAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs RegisterAgent against stubs/reg and stubs/net, which the build puts first on PATH, and
 * reads what it wrote from the stand-in's store, REG_STORE.
 */
public class RegisterAgentTest {

	private static final Path STORE = Paths.get(System.getenv("REG_STORE")); //$NON-NLS-1$
	private static final String LAYERS = "HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers"; //$NON-NLS-1$
	private static final String LAUNCHER = "C:\\Agent dir\\launcher.exe"; //$NON-NLS-1$
	private static final String[] VIEWS = { "32", "64" }; //$NON-NLS-1$ //$NON-NLS-2$

	private String osName;

	@Before
	public void setUp() throws Exception {
		Files.deleteIfExists(STORE);
		// the JDK's process launcher reads os.name once and refuses a Windows name; Redirect.DISCARD
		// would become a file named NUL
		Class.forName("java.lang.ProcessImpl"); //$NON-NLS-1$
		Class.forName("java.lang.ProcessBuilder$Redirect"); //$NON-NLS-1$
		osName = System.setProperty("os.name", "Windows 7"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@After
	public void tearDown() {
		System.setProperty("os.name", osName); //$NON-NLS-1$
		System.clearProperty("cic.beta"); //$NON-NLS-1$
	}

	private static String[] args(String phase, String arch) {
		return new String[] { phase, "C:\\Agent dir", "1.0.0", "1.0.0.20260101", LAUNCHER, "C:\\ProgramData\\Agent", arch }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static void run(String... args) throws CoreException {
		new RegisterAgent().run(args);
	}

	// view, key, value name, type, data
	private static List<String[]> store() throws Exception {
		List<String[]> lines = new ArrayList<String[]>();
		if (Files.exists(STORE)) {
			for (String line : Files.readAllLines(STORE)) {
				lines.add(line.split("\t", -1)); //$NON-NLS-1$
			}
		}
		return lines;
	}

	private static String value(String view, String key, String name) throws Exception {
		for (String[] line : store()) {
			if (line[0].equals(view) && line[1].equals(key) && line[2].equals(name)) {
				return line[4];
			}
		}
		return null;
	}

	// the key that holds the location value
	private static String agentKey(String view) throws Exception {
		for (String[] line : store()) {
			if (line[0].equals(view) && line[2].equals("location")) { //$NON-NLS-1$
				return line[1];
			}
		}
		return null;
	}

	@Test
	public void installAsAdministrator() throws Exception {
		run(args("install", "x86_64")); //$NON-NLS-1$ //$NON-NLS-2$
		String key = agentKey("64"); //$NON-NLS-1$
		assertTrue(key, key.startsWith("HKLM\\SOFTWARE\\")); //$NON-NLS-1$
		for (String view : VIEWS) {
			assertEquals("C:\\Agent dir", value(view, key, "location")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("1.0.0", value(view, key, "version")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("1.0.0.20260101", value(view, key, "internalVersion")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(LAUNCHER, value(view, key, "launcher")); //$NON-NLS-1$
			assertEquals("C:\\ProgramData\\Agent", value(view, key, "appDataLocation")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("true", value(view, key, "is64bit")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertEquals("RUNASADMIN", value("64", LAYERS, LAUNCHER)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void uninstallRemovesKeyFromBothViewsAndRunAsAdmin() throws Exception {
		run(args("install", "x86_64")); //$NON-NLS-1$ //$NON-NLS-2$
		run(args("uninstall", "x86_64")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(value("64", LAYERS, LAUNCHER)); //$NON-NLS-1$
		assertNull(agentKey("32")); //$NON-NLS-1$
		assertTrue(store().isEmpty());
	}

	@Test
	public void twoArgumentsSetAndClearOnlyRunAsAdmin() throws Exception {
		run("install", LAUNCHER); //$NON-NLS-1$
		assertEquals("RUNASADMIN", value("64", LAYERS, LAUNCHER)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, store().size());
		run("uninstall", LAUNCHER); //$NON-NLS-1$
		assertTrue(store().isEmpty());
	}

	@Test
	public void standardUserWritesUnderHkcuWithoutRunAsAdmin() throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		command.add("-cp"); //$NON-NLS-1$
		command.add(System.getProperty("java.class.path")); //$NON-NLS-1$
		command.add(RegisterAgent.class.getName());
		command.addAll(List.of(args("install", "x86_64"))); //$NON-NLS-1$ //$NON-NLS-2$
		ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
		builder.environment().put("STUB_ADMIN", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, builder.start().waitFor());
		String key = agentKey("32"); //$NON-NLS-1$
		assertTrue(key, key.startsWith("HKCU\\SOFTWARE\\")); //$NON-NLS-1$
		assertEquals(LAUNCHER, value("64", key, "launcher")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(value("64", LAYERS, LAUNCHER)); //$NON-NLS-1$
	}

	@Test
	public void betaSuffixOnKey() throws Exception {
		System.setProperty("cic.beta", "beta"); //$NON-NLS-1$ //$NON-NLS-2$
		run(args("install", "x86_64")); //$NON-NLS-1$ //$NON-NLS-2$
		String key = agentKey("64"); //$NON-NLS-1$
		assertTrue(key, key.endsWith(" beta")); //$NON-NLS-1$
		for (String[] line : store()) {
			assertFalse(line[1].equals(key.substring(0, key.length() - 5)));
		}
	}

	@Test
	public void wrongArgumentCountOrPhaseIsUsageError() throws Exception {
		String[][] calls = { { "install", "a", "b" }, args("register", "x86_64") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for (String[] call : calls) {
			try {
				run(call);
				fail();
			} catch (CoreException e) {
				assertTrue(e.getStatus().getMessage().startsWith("Usage: RegisterAgent <phase>")); //$NON-NLS-1$
			}
		}
		assertTrue(store().isEmpty());
	}

	@Test
	public void notSixtyFourBitRemovesIs64bit() throws Exception {
		run(args("install", "x86")); //$NON-NLS-1$ //$NON-NLS-2$
		String key = agentKey("32"); //$NON-NLS-1$
		assertEquals("1.0.0", value("32", key, "version")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNull(value("32", key, "is64bit")); //$NON-NLS-1$ //$NON-NLS-2$
		run(args("install", "x86_64")); //$NON-NLS-1$ //$NON-NLS-2$
		run(args("install", "x86")); //$NON-NLS-1$ //$NON-NLS-2$
		for (String view : VIEWS) {
			assertNull(value(view, key, "is64bit")); //$NON-NLS-1$
		}
	}

	@Test
	public void noRunAsAdminBeforeVista() throws Exception {
		System.setProperty("os.name", "Linux"); //$NON-NLS-1$ //$NON-NLS-2$
		run(args("install", "x86_64")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("true", value("64", agentKey("64"), "is64bit")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertNull(value("64", LAYERS, LAUNCHER)); //$NON-NLS-1$
	}
}
