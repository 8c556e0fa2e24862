package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.GameServer;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google+ sign-in: the current person is the stand-in server's signed-in player.
 */
public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final PeopleApi PeopleApi = new PeopleApi();

	public static final class PeopleApi {
		public Person getCurrentPerson(GoogleApiClient client) {
			String id = GameServer.getPlayerId();
			return client.isConnected() && id != null ? new Person(id, GameServer.getPlayerName()) : null;
		}
	}
}
