package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play games server (a game's server, not to be had here): the signed-in
 * player, each leaderboard's best score, and the achievements that runs and tests define, which
 * unlock and increment change.
 */
public final class GameServer {
	private static String playerId = null;
	private static String playerName = null;
	private static final Map<String, Long> bestScores = new HashMap<>();
	private static final Map<String, Achievement> achievements = new LinkedHashMap<>();

	/** The sign-in screen's part (the host's): signs a player in. */
	public static synchronized void signIn(String id, String displayName) {
		playerId = id;
		playerName = displayName;
	}

	static synchronized void signOut() {
		playerId = null;
		playerName = null;
	}

	public static synchronized String getPlayerId() {
		return playerId;
	}

	public static synchronized String getPlayerName() {
		return playerName;
	}

	static synchronized void submitScore(String leaderboardId, long score) {
		Long best = bestScores.get(leaderboardId);
		if (best == null || score > best) {
			bestScores.put(leaderboardId, score);
		}
	}

	public static synchronized Long getBestScore(String leaderboardId) {
		return bestScores.get(leaderboardId);
	}

	public static synchronized void defineAchievement(String id, String name, String description, int type, int totalSteps) {
		achievements.put(id, new Achievement(id, name, description, type, totalSteps));
	}

	public static synchronized Achievement getAchievement(String id) {
		return achievements.get(id);
	}

	public static synchronized List<Achievement> getAchievements() {
		return new ArrayList<>(achievements.values());
	}
}
