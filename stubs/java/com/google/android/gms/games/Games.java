package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;

/**
 * Stand-in for the Google Play games API, on the stand-in GameServer. The leaderboard and
 * achievement screens are intents for the host to show.
 */
public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final PlayersApi Players = new PlayersApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final Achievements Achievements = new Achievements();

	public static PendingResult<Status> signOut(GoogleApiClient client) {
		GameServer.signOut();
		return new PendingResult<Status>(new Status(0));
	}

	public static final class PlayersApi {
		public String getCurrentPlayerId(GoogleApiClient client) {
			return GameServer.getPlayerId();
		}

		public Player getCurrentPlayer(GoogleApiClient client) {
			return new Player(GameServer.getPlayerName());
		}
	}

	public static final class LeaderboardsApi {
		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}

		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			GameServer.submitScore(leaderboardId, score);
		}
	}
}
