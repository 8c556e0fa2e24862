package stubs;

import com.luajavabridge.LuaJavaBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's Lua: each call is recorded in Engine.
 */
@Implements(LuaJavaBridge.class)
public class ShadowLuaJavaBridge {
	@Implementation
	protected static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Engine.record("callLuaGlobalFunctionWithString", luaFunctionName, value);
		return 0;
	}
}
