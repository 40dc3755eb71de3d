/*
 * Starts TerMidlet in MicroEmulator's headless host with a three-byte file placed ahead of the
 * compiled classes, then expects the emulator to end the MIDlet and fall back to its Launcher.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.junit.Test;

public class BrokenArchiveTest {
	@Test
	public void brokenArchiveEndsTheMidlet() throws Exception {
		File dir = Files.createTempDirectory("broken").toFile();
		Files.write(new File(dir, "500.d").toPath(), new byte[] {3, 1, 0});
		// MicroEmulator's own class loader reads the MIDlet and its resources, the broken archive first
		Headless.main(new String[] {"--appclasspath", dir + File.pathSeparator + "target/classes", "TerMidlet"});
		// Polls at most 100 times, 50 ms apart, so the MIDlet has about five seconds to end.
		for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++)
			Thread.sleep(50);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
