package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Google Play games achievement, as the stand-in GameServer keeps it.
 */
public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String id;
	private final String name;
	private final String description;
	private final int type;
	private final int totalSteps;
	private int state = STATE_REVEALED;
	private int currentSteps = 0;
	private long lastUpdatedTimestamp = 0;

	public Achievement(String id, String name, String description, int type, int totalSteps) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.totalSteps = totalSteps;
	}

	synchronized void unlock() {
		state = STATE_UNLOCKED;
		lastUpdatedTimestamp = System.currentTimeMillis();
	}

	synchronized void increment(int steps) {
		currentSteps = Math.min(totalSteps, currentSteps + steps);
		if (currentSteps == totalSteps) {
			state = STATE_UNLOCKED;
		}
		lastUpdatedTimestamp = System.currentTimeMillis();
	}

	public String getAchievementId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public int getType() { return type; }
	public synchronized int getState() { return state; }
	public synchronized int getCurrentSteps() { return currentSteps; }
	public int getTotalSteps() { return totalSteps; }
	public synchronized long getLastUpdatedTimestamp() { return lastUpdatedTimestamp; }
}
