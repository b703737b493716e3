package Main;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: starts the game's MIDlet once per JVM, as the host
 * starts it, on the 240x320 device without a window, then loads the test class through the
 * MIDlet's own class loader, so that the test sees the same classes and statics as the game and
 * the game finds its resources.
 */
public final class MidletRunner extends BlockJUnit4ClassRunner
{
	private static final String[] JUNIT = {"org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters", "Main.MidletRunner", "jdk.internal.reflect.MethodAccessorImpl"};
	private static MIDletClassLoader loader;

	public MidletRunner(final Class<?> test) throws Exception
	{
		super(load(test));
	}

	private static synchronized Class<?> load(final Class<?> test) throws Exception
	{
		if (loader == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "Main.GameMidlet"});
			MIDlet midlet;
			long end = System.currentTimeMillis() + 20000;
			while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end)
			{
				Thread.sleep(20);
			}
			loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
			// JUnit's own classes stay with the runner's class loader, and so does the base of the JDK's
			// generated reflection accessors (the loader leaves only its old name, sun.reflect., to the parent).
			for (int i = 0; i < JUNIT.length; i++)
			{
				loader.disableClassPreporcessing(JUNIT[i]);
			}
			loader.addURL(new File(test.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI().toURL());
		}
		return loader.loadClass(test.getName());
	}
}
