package me.sowas.ban;

import java.util.ArrayList;
import java.util.List;

/**
 * The units that /tban accepts, by their short names s, m, h and d.
 */
public enum BanUnit {

	SECOND("s", "Sekunde(n)", 1),
	MINUTE("m", "Minute(n)", 60),
	HOUR("h", "Stunde(n)", 3600),
	DAY("d", "Tag(e)", 86400);

	private final String shortcut;
	private final String name;
	private final int toSecond;

	BanUnit(String shortcut, String name, int toSecond) {
		this.shortcut = shortcut;
		this.name = name;
		this.toSecond = toSecond;
	}

	public String getName() {
		return name;
	}

	public int getToSecond() {
		return toSecond;
	}

	public static List<String> getUnitsAsString() {
		List<String> units = new ArrayList<>();
		for (BanUnit unit : values()) {
			units.add(unit.shortcut);
		}
		return units;
	}

	/**
	 * The short name is matched in either case, so "H" gives HOUR.
	 */
	public static BanUnit getUnit(String unit) {
		for (BanUnit banUnit : values()) {
			if (banUnit.shortcut.equalsIgnoreCase(unit)) {
				return banUnit;
			}
		}
		return null;
	}
}
