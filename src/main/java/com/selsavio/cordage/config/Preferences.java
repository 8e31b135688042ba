package com.selsavio.cordage.config;

public abstract class Preferences
{
	protected static Preferences instance;
	protected byte[] optionsCachedLogo;
	public static Preferences getInstance() { return instance; }
	public Preferences(FileSettings backer) {}
	public void load() {}
	public void load(org.json.JSONObject root) throws org.json.JSONException, java.io.IOException {}
	public Object getValue(RegistryKey key) { return null; }
	public void setValue(RegistryKey key, Object value) {}
}
