package com.luajavabridge;

/**
 * Calls into the engine's Lua scripts, which live in the native core outside this repository.
 */
public class LuaJavaBridge {
	public static native int callLuaGlobalFunctionWithString(String luaFunctionName, String value);
}
