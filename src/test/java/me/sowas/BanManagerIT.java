/*
 * Integration tests that copy the built plugin jar, found through the system property plugin.jar,
 * into a temporary plugins folder, start the proxy of the proxy package on it, and drive it with
 * console lines through run, which captures standard output. A second JDBC connection to the same
 * database seeds and reads BannedPlayers directly through insert and rows. The Order annotations
 * put the start test first and the shutdown test last, because "end" disables the plugin for
 * everything after it. Unannotated tests get JUnit's middle default order, so they run between
 * those two.
 */
package me.sowas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import proxy.StandInProxy;

/**
 * Runs the packaged plugin jar in the stand-in proxy, against the database that .ci/run sets up
 * with the defaults of ban.yml. Each test starts from an empty table and uses its own names.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BanManagerIT {

	/**
	 * System.out is redirected into this buffer, and the proxy prints console and player messages
	 * to System.out, so all of them land here.
	 */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Static, so all tests share one folder and the ban.yml written on enable stays there.
	 */
	@TempDir
	static File plugins;
	private static StandInProxy proxy;
	private static Connection db;
	/**
	 * The enable messages are kept apart because run resets the buffer.
	 */
	private static String startOutput;

	@BeforeAll
	static void start() throws Exception {
		// The jar must be in the folder before start, since detectPlugins scans the folder only
		// once.
		Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.toPath().resolve("BanManager.jar"));
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/database", "username", "1234");
		// Dropping the table lets the first test prove that the plugin creates it itself.
		db.createStatement().execute("DROP TABLE IF EXISTS BannedPlayers");
		// The redirect has to happen before start so that the enable messages reach startOutput.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		proxy = StandInProxy.start(plugins);
		startOutput = out.toString(StandardCharsets.UTF_8);
	}

	@BeforeEach
	void emptyTable() throws Exception {
		// The table outlives each test, so it is emptied first and rows from earlier tests cannot
		// leak in.
		db.createStatement().execute("DELETE FROM BannedPlayers");
	}

	/** Runs the lines in the proxy and returns what the console and the players were sent. */
	private static String run(String... lines) {
		// After the reset the result holds only the output of these lines.
		out.reset();
		for (String line : lines) {
			proxy.run(line);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void assertShows(String output, String... parts) {
		for (String part : parts) {
			assertTrue(output.contains(part), "missing \"" + part + "\" in:\n" + output);
		}
	}

	/** The rows of that name as {UUID, Ende, Grund, Gebanntvon}. */
	private static List<String[]> rows(String name) throws Exception {
		PreparedStatement query = db.prepareStatement("SELECT UUID, Ende, Grund, Gebanntvon FROM BannedPlayers WHERE Spielername = ?");
		query.setString(1, name);
		ResultSet rs = query.executeQuery();
		List<String[]> rows = new ArrayList<>();
		while (rs.next()) {
			// Ende is read as text, so a permanent ban compares as "-1".
			rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) });
		}
		return rows;
	}

	private static void insert(String name, String uuid, long end, String reason) throws Exception {
		PreparedStatement insert = db.prepareStatement("INSERT INTO BannedPlayers (Spielername, UUID, Ende, Grund, Gebanntvon) VALUES (?, ?, ?, ?, 'Console')");
		insert.setString(1, name);
		insert.setString(2, uuid);
		insert.setLong(3, end);
		insert.setString(4, reason);
		insert.executeUpdate();
	}

	private static String uuid(String name) {
		// This is the same name-based UUID that the proxy gives a joined player, so it equals what
		// the plugin stores for that player.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static void assertEndsIn(long millis, String[] row) {
		// row[1] is the Ende timestamp, and subtracting now gives the milliseconds left.
		long end = Long.parseLong(row[1]) - System.currentTimeMillis();
		// A 5-second tolerance covers the time between the ban and this check: for "2 m" the
		// expected value is 120000, and an Ende 119200 ms ahead passes.
		assertTrue(Math.abs(end - millis) < 5000, "Ende is " + end + " ms ahead, not " + millis);
	}

	@Test
	@Order(1)
	void enableWritesBanYmlCreatesTheTableAndRegistersTheCommands() throws Exception {
		// The exact lines and their order are compared, so any change to how ban.yml is written
		// fails here.
		assertEquals(List.of("username: username", "database: database", "host: localhost", "port: '3306'", "password: '1234'"),
				Files.readAllLines(new File(plugins, "ban.yml").toPath()));
		assertShows(startOutput, "wurde gestartet", "MySQL-Verbindung wurde aufgebaut");
		assertTrue(db.getMetaData().getTables(null, null, "BannedPlayers", null).next());
		List<String> commands = new ArrayList<>();
		proxy.getPluginManager().getCommands().forEach(command -> commands.add(command.getKey()));
		assertTrue(commands.containsAll(List.of("ban", "tban", "unban", "check")), commands.toString());
	}

	@Test
	void tempBanKicksAnOnlinePlayerAndMarksAnOfflineName() throws Exception {
		// Olaf holds only server.tban, and Tim holds no permission.
		run("join Tim", "join Olaf server.tban");
		String output = run("as Olaf tban Tim 3 h Hacking", "as Olaf tban Otto 2 m Spam");
		// Tim's 3 hours already show as 2 hours 59 minutes because time has passed since the ban.
		// The broadcast for the offline name Otto has double spaces around its separators, unlike
		// the one for Tim.
		assertShows(output, "[Tim] kicked: §4Du wurdest vom Server gesperrt", "§cGrund: §eHacking", "§e2 §7Stunde(n)§f, §e59 §7Minute(n)", "temporäre",
				"[Olaf] §4[BanManager] §r§4§lTBAN§r §7| §8Olaf §7§l> §r§8Tim §7| §8Hacking §7| §c§l3 Stunde(n)",
				"[Olaf] §4[BanManager] §r§4§lTBAN§r  §7|  §8Olaf §7§l> §r§8Otto  §7|  §8Spam  §7|  §c§l2 Minute(n)");
		// The kick took Tim out of the proxy's player map.
		assertNull(proxy.getPlayer("Tim"));
		String[] tim = rows("Tim").get(0);
		assertEquals(List.of(uuid("Tim"), "Hacking", "Olaf"), List.of(tim[0], tim[2], tim[3]));
		// 3 * 3600_000 = 10800000 ms.
		assertEndsIn(3 * 3600_000, tim);
		String[] otto = rows("Otto").get(0);
		// A ban on an offline name stores this fixed text in the UUID column instead of a UUID.
		assertEquals("OFFLINE ALS GEBANNT", otto[0]);
		assertEndsIn(120_000, otto);
	}

	@Test
	void banIsPermanent() throws Exception {
		run("join Bernd", "join Berta");
		// The console bans, so the admin reads "Console". Paul never joined, so his ban is by
		// name.
		String output = run("ban Bernd Cheats", "ban Paul Spam");
		assertShows(output, "[Bernd] kicked:", "§cGrund: §eCheats", "§4PERMANENT", "permanente",
				"[Berta] §4[BanManager] §r§4§lBAN§r §7| §8Console §7§l> §r§8Bernd §7| §8Cheats");
		assertEquals(List.of(uuid("Bernd"), "-1", "Cheats", "Console"), List.of(rows("Bernd").get(0)));
		assertEquals(List.of("OFFLINE ALS GEBANNT", "-1", "Spam", "Console"), List.of(rows("Paul").get(0)));
	}

	@Test
	void unbanDeletesTheRowsAndTellsEveryone() throws Exception {
		// A name ban row and a UUID row for the same name, both of which unban must remove.
		insert("Uwe", "OFFLINE ALS GEBANNT", -1, "Spam");
		insert("Uwe", uuid("Uwe"), -1, "Spam");
		run("join Ulla server.unban");
		assertShows(run("as Ulla unban Uwe"), "[Ulla] §4[BanManager] §r§4§lUNBAN§r §7| §8Ulla §7§l> §r§8Uwe");
		assertTrue(rows("Uwe").isEmpty());
		// Once the rows are gone, a second unban finds nothing.
		assertShows(run("unban Uwe"), "§cDieser Spieler ist nicht gebannt!");
	}

	@Test
	void checkShowsTheBan() {
		// Chris is offline, so this is a name ban, and check looks bans up by name.
		run("join Carl server.check", "ban Chris Cheats");
		assertShows(run("as Carl check Chris"), "[Carl] §4[BanManager] §r§cGrund: §eCheats", "§cGebannt von: §eConsole", "§cDauer: §e§4PERMANENT");
		assertShows(run("check Niemand"), "§cDieser Spieler ist nicht gebannt!");
	}

	@Test
	void joinKicksBannedPlayersTurnsNameBansIntoUuidBansAndDropsExpiredBans() throws Exception {
		run("tban Jan 1 d Spam");
		long end = Long.parseLong(rows("Jan").get(0)[1]);
		// Joining turns the name row into a UUID row and keeps its end within 2 seconds.
		assertShows(run("join Jan"), "[Jan] kicked:", "§cGrund: §eSpam");
		String[] jan = rows("Jan").get(0);
		assertEquals(List.of(uuid("Jan"), "Spam", "Console"), List.of(jan[0], jan[2], jan[3]));
		assertTrue(Math.abs(Long.parseLong(jan[1]) - end) < 2000);
		// The second join is refused by the UUID row.
		assertShows(run("join Jan"), "[Jan] kicked:", "§cGrund: §eSpam", "temporäre");
		assertNull(proxy.getPlayer("Jan"));

		// Ende lies one second in the past.
		insert("Eva", uuid("Eva"), System.currentTimeMillis() - 1000, "Alt");
		// An expired ban lets the player stay online and removes the row.
		assertFalse(run("join Eva").contains("kicked"));
		assertNotNull(proxy.getPlayer("Eva"));
		assertTrue(rows("Eva").isEmpty());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void disablePrintsTheStopMessage() {
		// This runs last because "end" disables the plugin.
		assertShows(run("end"), "§aPlugin: BanManager (v7.1.1) wurde gestoppt.");
	}

	@Test
	void tempBanRefusals() throws Exception {
		// Rita joins without permissions, and Rolf is banned first for the duplicate case.
		run("tban Rolf 3 h Spam", "join Rita");
		assertShows(run("tban Rolf 3"), "§c/tban <Spieler> <Zahlenwert> <Einheit> <Grund>");
		assertShows(run("tban Rudi drei h Spam"), "§cBitte gib einen gültigen Zahlenwert an!");
		// A value of 500 with unit h is refused as too large.
		assertShows(run("tban Rudi 500 h Spam"), "§cDiese Zahl ist zu groß!");
		// w is none of s, m, h or d.
		assertShows(run("tban Rudi 3 w Spam"), "§cDiese Einheit existiert nicht! > (s,m,h,d)");
		assertShows(run("tban Rolf 3 h Spam"), "§cDieser Spieler wurde bereits gebannt!");
		assertShows(run("as Rita tban Rudi 3 h Spam"), "[Rita] §4[BanManager] §r§cDazu hast du keine Rechte.");
		// Only the first tban wrote a row; every refused command wrote none.
		assertEquals(1, rows("Rolf").size());
		assertTrue(rows("Rudi").isEmpty());
	}

	@Test
	void banAndCheckRefusals() throws Exception {
		run("ban Xaver Spam", "join Nina");
		// One argument falls short of the two that /ban needs.
		assertShows(run("ban Xaver"), "§c/ban <Spieler> <Grund>");
		assertShows(run("ban Xaver Spam"), "§cDieser Spieler wurde bereits gebannt!");
		assertShows(run("as Nina ban Yves Spam"), "[Nina] §4[BanManager] §r§cDazu hast du keine Rechte.");
		// /check takes exactly one name, so two are refused.
		assertShows(run("check Xaver Yves"), "§c/check <Spieler>");
		assertShows(run("as Nina check Xaver"), "[Nina] §4[BanManager] §r§cDazu hast du keine Rechte.");
		assertEquals(1, rows("Xaver").size());
		assertTrue(rows("Yves").isEmpty());
	}

	@Test
	void unitInUpperCase() throws Exception {
		// The unit H matches case-insensitively, as hours.
		assertShows(run("join Hans", "tban Hugo 2 H Spam"), "§c§l2 Stunde(n)");
		assertEndsIn(2 * 3600_000, rows("Hugo").get(0));
	}

	@Test
	void timeLeftIsSplitIntoWeeksDaysHoursMinutesAndSeconds() throws Exception {
		// 90061500 ms = 86400000 (1 day) + 3600000 (1 h) + 60000 (1 min) + 1000 (1 s) + 500, and
		// the spare 500 ms keeps the seconds at 1 while the check runs.
		insert("Tara", uuid("Tara"), System.currentTimeMillis() + 90_061_500, "Spam");
		assertShows(run("check Tara"), "§e0 §7Woche(n)§f, §e1 §7Tag(e)§f, §e1 §7Stunde(n)§f, §e1 §7Minute(n)§f, §e1 §7Sekunde(n)");
	}

	@Test
	void reasonWithQuoteIsStoredAndShownIntact() throws Exception {
		// In Java source, \\s is a backslash and an s, so the reason holds a quote and a
		// backslash, which must survive the trip through the database unchanged.
		run("ban Quinn O'Neil\\s");
		assertEquals("O'Neil\\s", rows("Quinn").get(0)[2]);
		assertShows(run("check Quinn"), "§cGrund: §eO'Neil\\s");
	}
}
