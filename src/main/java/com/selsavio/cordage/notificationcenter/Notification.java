package com.selsavio.cordage.notificationcenter;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named message posted through a NotificationCenter, with the object it is about and optional
 * extra values.
 */
public class Notification
{
	protected String name;
	@Nullable
	protected Object object;
	@Nullable
	protected ImmutableMap<String, Object> userInfo;

	/**
	 * For deserialization only.
	 */
	protected Notification()
	{
	}

	/**
	 * The extra values are shared rather than copied, which an ImmutableMap allows.
	 */
	public Notification(@NotNull String name, @Nullable Object object, @Nullable ImmutableMap<String, Object> userInfo)
	{
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	/**
	 * A copy of another notification, with its name, object and extra values.
	 */
	public Notification(@NotNull Notification other)
	{
		// Copies through the getters, so a subclass overriding them decides what the copy holds.
		// The copy is always a plain Notification.
		this(other.getName(), other.getObject(), other.getUserInfo());
	}

	public String getName()
	{
		return name;
	}

	@Nullable
	public Object getObject()
	{
		return object;
	}

	@Nullable
	public ImmutableMap<String, Object> getUserInfo()
	{
		return userInfo;
	}

	/**
	 * True for a notification posted on this node.
	 */
	public boolean isLocal()
	{
		// Always true for this class.
		return true;
	}

	public String toString()
	{
		return String.format("Notification(%s, %s, %s)", name, object, userInfo);
	}

	public boolean equals(@Nullable Object o)
	{
		if (this == o) return true;
		// The class must match exactly, so a subclass instance with the same fields is not equal
		// to a plain Notification.
		if (o == null || getClass() != o.getClass()) return false;
		Notification that = (Notification)o;
		return Objects.equal(name, that.name) && Objects.equal(object, that.object) && Objects.equal(userInfo, that.userInfo);
	}

	public int hashCode()
	{
		return Objects.hashCode(name, object, userInfo);
	}
}
