package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GameServer;

/**
 * Stand-in for the Google Play games achievements API, on the stand-in GameServer.
 */
public class Achievements {
	public interface LoadAchievementsResult {
		Status getStatus();

		AchievementBuffer getAchievements();
	}

	public void unlock(GoogleApiClient client, String id) {
		Achievement achievement = GameServer.getAchievement(id);
		if (achievement != null) {
			achievement.unlock();
		}
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		Achievement achievement = GameServer.getAchievement(id);
		if (achievement != null) {
			achievement.increment(numSteps);
		}
	}

	/**
	 * forceReload is ignored here, unlike the real API: the list is always read fresh from
	 * GameServer.
	 */
	public PendingResult<LoadAchievementsResult> load(final GoogleApiClient client, boolean forceReload) {
		final AchievementBuffer buffer = new AchievementBuffer(GameServer.getAchievements());
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
			public Status getStatus() {
				return new Status(client.isConnected() ? 0 : 4);
			}

			public AchievementBuffer getAchievements() {
				return buffer;
			}
		});
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
