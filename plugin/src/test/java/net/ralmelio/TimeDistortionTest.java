package net.ralmelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-in loaded by its plugin.yml through the stand-in server, as the start loads it. */
public class TimeDistortionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;
	private TimeDistortion plugin;
	/**
	 * Filled by the handler below; tests match entries by their exact text.
	 */
	private final List<String> log = new ArrayList<>();
	/**
	 * Logger.getLogger returns one shared instance per name, so this is the logger the plug-in
	 * gets when its plugin.yml name is TimeDistortion.
	 */
	private final Logger logger = Logger.getLogger("TimeDistortion");
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			// Stored as level and message, e.g. "INFO TimeDistortion successfully started".
			log.add(record.getLevel() + " " + record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@Before
	public void listen() {
		// Keeps captured records off the console while a test runs.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
	}

	@After
	public void stopListening() {
		logger.removeHandler(handler);
		// The named logger outlives the test, so its normal routing is restored.
		logger.setUseParentHandlers(true);
	}

	private File configFile() {
		// JavaPlugin.init makes the data folder the plug-in's name under the plugins folder, and
		// the temporary root is used as that plugins folder.
		return new File(folder.getRoot(), "TimeDistortion/config.yml");
	}

	/** Starts a server over the given config.yml, or over none. */
	private void start(String config) throws Exception {
		if (config != null) {
			// The data folder does not exist yet on a first start.
			configFile().getParentFile().mkdirs();
			Files.writeString(configFile().toPath(), config);
		}
		// A new server resets every world to time 0 and the scheduler's tick count to 0.
		server = new Server();
		plugin = (TimeDistortion) server.load(getClass().getClassLoader(), folder.getRoot());
	}

	private void ticks(int count) {
		for (int i = 0; i < count; i++)
			server.tick();
	}

	/** The world's time one tick after it is set to the given time. */
	private long after(String world, long time) {
		server.getWorld(world).setTime(time);
		// Server.tick adds 1 to every world before running due tasks, so the result is time + 1
		// plus whatever the plug-in adds. With multiplicator 3 and updates every tick, 0 becomes
		// 3.
		server.tick();
		return server.getWorld(world).getTime();
	}

	private List<String> command(String line) {
		List<String> messages = new ArrayList<>();
		// A method reference serves as the sender because CommandSender has a single method.
		server.dispatch(messages::add, line);
		return messages;
	}

	@Test
	public void enableCopiesTheBundledConfigOnceAndUsesAnEditedOne() throws Exception {
		start(null);
		try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(configFile().toPath()));
		}
		assertTrue(log.contains("INFO TimeDistortion successfully started"));

		String edited = "ticks_between_updates: 1\ndistortions:\n  world:\n    all: {begin: 0, end: 0, multiplicator: 3}\n";
		Files.writeString(configFile().toPath(), edited);
		// A second start must leave the edited file untouched and apply its multiplicator.
		start(null);
		assertEquals(edited, Files.readString(configFile().toPath()));
		assertEquals(3, after("world", 0));
	}

	@Test
	public void distortionSpeedsTimeEveryTicksBetweenUpdates() throws Exception {
		start("ticks_between_updates: 20\ndistortions:\n  world:\n    fast: {begin: 0, end: 1000, multiplicator: 2}\n");
		// The update task has not run yet, so time has only the server's own 19 ticks.
		ticks(19);
		assertEquals(19, server.getWorld("world").getTime());
		// On tick 20, time reaches 20 and the update adds 20 × (2 − 1), giving 40; the nether has
		// no distortion and stays at 20.
		ticks(1);
		assertEquals(40, server.getWorld("world").getTime());
		assertEquals(20, server.getWorld("world_nether").getTime());
	}

	@Test
	public void commandListsEachDistortionUnderBothNames() throws Exception {
		start("ticks_between_updates: 20\ndistortions:\n  world:\n"
				+ "    same: {begin: 0, end: 100, multiplicator: 1}\n"
				+ "    fast: {begin: 200, end: 300, multiplicator: 2}\n"
				+ "    slow: {begin: 20000, end: 400, multiplicator: 0.25}\n");
		List<String> expected = List.of("Time Distortion 0.0.1 (alpha) is currently running",
				"===============================\nworld : world",
				" - same time : from 0 to 100, \n   time flow unchanged",
				" - fast time : from 200 to 300, \n   time flow accelerated 2.0 times (multiplicator:2.0)",
				" - slow time : from 20000 to 400, \n   time flow slowed 4.00 times (multiplicator:0.25)");
		assertEquals(expected, command("timedistortion"));
		// The second name reaches the same command through its plugin.yml alias.
		assertEquals(expected, command("timedistorsion"));
	}

	@Test
	public void badConfigIsReportedAndTheLoadedValuesStayInUse() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard error is swapped only around start, and the finally block restores it even if
		// loading throws.
		System.setErr(new PrintStream(captured, true));
		try {
			start("ticks_between_updates: 20\ndistortions:\n  world:\n    late: {begin: 30000, end: 100, multiplicator: 2}\n");
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().contains("Bad configuration in config.yml (distortions.world.late)"));
		// The begin of 30000 is reported, yet the multiplicator still doubles the 20 ticks to 40.
		ticks(20);
		assertEquals(40, server.getWorld("world").getTime());
	}

	@Test
	public void loadYamlsRereadsTheFileAndSaveYamlsWritesItBack() throws Exception {
		start("ticks_between_updates: 20\ndistortions:\n  world:\n    fast: {begin: 0, end: 100, multiplicator: 2}\n");
		Files.writeString(configFile().toPath(), "ticks_between_updates: 20\ndistortions:\n  world:\n    fast: {begin: 0, end: 100, multiplicator: 3}\n");
		plugin.loadYamls();
		List<String> loaded = command("timedistortion");
		// Index 0 is the banner and index 1 the world line, so index 2 is the first distortion.
		assertTrue(loaded.get(2).contains("accelerated 3.0 times"));

		// Emptying the file shows that saveYamls writes the in-memory values back, since the
		// following reload lists them unchanged.
		Files.writeString(configFile().toPath(), "");
		plugin.saveYamls();
		plugin.loadYamls();
		assertEquals(loaded, command("timedistortion"));
	}

	@Test
	public void windowsHoldTheirBoundsAndWrapPastMidnight() throws Exception {
		start("ticks_between_updates: 1\ndistortions:\n"
				+ "  world:\n    inside: {begin: 100, end: 200, multiplicator: 3}\n"
				+ "  world_nether:\n    wrapping: {begin: 23000, end: 1000, multiplicator: 3}\n"
				+ "  world_the_end:\n    allday: {begin: 5000, end: 5000, multiplicator: 3}\n");
		// Windows are tested on the time after the server's tick. Both 100 and 200 count as inside
		// (+2), 201 is outside, and begin 23000 to end 1000 wraps past 0. Equal begin and end
		// cover the whole day.
		assertEquals(102, after("world", 99));
		assertEquals(202, after("world", 199));
		assertEquals(201, after("world", 200));
		assertEquals(51, after("world", 50));
		assertEquals(23503, after("world_nether", 23500));
		assertEquals(503, after("world_nether", 500));
		assertEquals(5001, after("world_nether", 5000));
		assertEquals(12348, after("world_the_end", 12345));
	}

	@Test
	public void zeroHoldsTimeNegativeIsSkippedAndNoSectionIsLeftAlone() throws Exception {
		start("ticks_between_updates: 1\ndistortions:\n"
				+ "  world:\n    still: {begin: 0, end: 0, multiplicator: 0}\n"
				+ "  world_nether:\n    negative: {begin: 0, end: 0, multiplicator: -1}\n");
		// Multiplicator 0 takes back the server's tick, -1 changes nothing, and the end world has
		// no section.
		assertEquals(500, after("world", 500));
		assertEquals(501, after("world_nether", 500));
		assertEquals(501, after("world_the_end", 500));
	}

	@Test
	public void fractionAddsItsFloorOrCeilingAndDebugLogsEachChange() throws Exception {
		start("ticks_between_updates: 1\ndebug_level: 2\ndistortions:\n"
				+ "  world:\n    faster: {begin: 0, end: 0, multiplicator: 1.5}\n"
				+ "  world_nether:\n    slower: {begin: 0, end: 0, multiplicator: 0.5}\n");
		Set<Long> faster = new HashSet<>(), slower = new HashSet<>();
		World world = server.getWorld("world"), nether = server.getWorld("world_nether");
		for (int i = 0; i < 100; i++) {
			long worldBefore = world.getTime(), netherBefore = nether.getTime();
			server.tick();
			faster.add(world.getTime() - worldBefore);
			slower.add(nether.getTime() - netherBefore);
		}
		assertEquals(Set.of(1L, 2L), faster);
		assertEquals(Set.of(0L, 1L), slower);
		// One debug line per world per tick: 2 worlds × 100 ticks; the prefix also matches
		// "world_nether".
		assertEquals(200, log.stream().filter(line -> line.startsWith("INFO INFO : world")).count());
	}
}
