package com.selsavio.cordage.notificationcenter;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delivers posted notifications to the observers registered for their name. An observer is a
 * target object and the name of one of its methods, taking a Notification or nothing; it can be
 * limited to notifications about one object. Priority observers are called before the others.
 * Observers are called on the posting thread, in the order they were added, and are held until
 * removed.
 */
public class NotificationCenter
{
	private static final Logger log = Logger.getLogger(NotificationCenter.class);

	/**
	 * Created lazily and replaced only inside the two synchronized static methods, which share the
	 * class lock.
	 */
	@Nullable
	private static NotificationCenter instance;

	private final List<Observer> priorityObservers = new ArrayList<Observer>();
	private final List<Observer> observers = new ArrayList<Observer>();

	/**
	 * The center the program posts through; a plain local one until another is set.
	 */
	@NotNull
	public static synchronized NotificationCenter defaultCenter()
	{
		if (instance == null)
			instance = new NotificationCenter();
		return instance;
	}

	/**
	 * Makes the given center the default one. Observers already registered with the previous
	 * default center move to the new one.
	 */
	public static synchronized void setNotificationCenterInstance(@NotNull NotificationCenter center)
	{
		NotificationCenter previous = instance;
		// Copying the observers keeps registrations made before the switch working. The previous
		// center keeps its own lists, so posting through it still reaches them.
		if (previous != null && previous != center) {
			// Both centers are locked while copying, so neither list changes in the middle of the
			// copy.
			synchronized (previous) {
				synchronized (center) {
					center.priorityObservers.addAll(previous.priorityObservers);
					center.observers.addAll(previous.observers);
				}
			}
		}
		instance = center;
	}

	/**
	 * Calls target.methodName when a notification named notificationName is posted, about the
	 * given object or, when it is null, about any object.
	 */
	public void addObserver(@NotNull Object target, @NotNull String methodName, @NotNull String notificationName, @Nullable Object object)
	{
		synchronized (this) {
			// Adding the same registration twice makes it be called twice for each post.
			observers.add(new Observer(target, methodName, notificationName, object));
		}
	}

	/**
	 * Like addObserver, but called before the observers added with addObserver.
	 */
	public void addPriorityObserver(@NotNull Object target, @NotNull String methodName, @NotNull String notificationName, @Nullable Object object)
	{
		synchronized (this) {
			priorityObservers.add(new Observer(target, methodName, notificationName, object));
		}
	}

	/**
	 * Removes every registration of the target.
	 */
	public void removeObserver(@NotNull Object target)
	{
		removeObserver(target, null, null);
	}

	/**
	 * Removes the target's registrations for the given notification name and object; a null name
	 * or object matches any.
	 */
	public void removeObserver(@NotNull Object target, @Nullable String notificationName, @Nullable Object object)
	{
		synchronized (this) {
			removeFrom(priorityObservers, target, notificationName, object);
			removeFrom(observers, target, notificationName, object);
		}
	}

	private static void removeFrom(@NotNull List<Observer> list, @NotNull Object target, @Nullable String notificationName, @Nullable Object object)
	{
		// Walks backwards so that removing an entry doesn't shift the ones still to be checked.
		for (int i = list.size() - 1; i >= 0; i--) {
			Observer o = list.get(i);
			// Target and object compare by identity; the name compares by equals.
			if (o.target == target
			    && (notificationName == null || notificationName.equals(o.notificationName))
			    && (object == null || object == o.object))
				list.remove(i);
		}
	}

	public void postNotification(@NotNull String name, @Nullable Object object)
	{
		postNotification(new Notification(name, object, null));
	}

	public void postNotification(@NotNull String name, @Nullable Object object, @Nullable ImmutableMap<String, ?> userInfo)
	{
		// The raw cast lets a map of any value type be stored as ImmutableMap<String, Object>.
		postNotification(new Notification(name, object, (ImmutableMap)userInfo));
	}

	/**
	 * Calls the observers of the notification on this thread.
	 */
	public void postNotification(@NotNull Notification aNotification)
	{
		// Observers are collected under the lock and called outside it, so an observer can add,
		// remove or post without deadlock or a concurrent-modification error. An observer removed
		// during the post is still called.
		List<Observer> toCall = new ArrayList<Observer>();
		synchronized (this) {
			collect(priorityObservers, aNotification, toCall);
			collect(observers, aNotification, toCall);
		}
		for (Observer o : toCall) {
			o.call(aNotification);
		}
	}

	private static void collect(@NotNull List<Observer> list, @NotNull Notification aNotification, @NotNull List<Observer> into)
	{
		for (Observer o : list) {
			// An observer with a null object matches every notification of its name. Otherwise the
			// object must be the same instance.
			if (o.notificationName.equals(aNotification.getName())
			    && (o.object == null || o.object == aNotification.getObject()))
				into.add(o);
		}
	}

	/**
	 * Posts a notification meant for every node of the network; here it is posted locally.
	 */
	public void postNetworkNotification(@NotNull Notification aNotification)
	{
		// Here the notification is only posted on this node.
		postNotification(aNotification);
	}

	public void postNetworkNotification(String aName, Object anObject)
	{
		postNetworkNotification(new Notification(aName, anObject, null));
	}

	public void postNetworkNotification(String aName, Object anObject, ImmutableMap<String, ?> userInfo)
	{
		postNetworkNotification(new Notification(aName, anObject, (ImmutableMap)userInfo));
	}

	/**
	 * One registration: the method to call on the target.
	 */
	private static class Observer
	{
		@NotNull final Object target;
		@NotNull final String methodName;
		@NotNull final String notificationName;
		@Nullable final Object object;
		@Nullable private Method method;
		private boolean takesNotification;

		Observer(@NotNull Object target, @NotNull String methodName, @NotNull String notificationName, @Nullable Object object)
		{
			this.target = target;
			this.methodName = methodName;
			this.notificationName = notificationName;
			this.object = object;
		}

		/**
		 * Resolved on the first call and cached. Synchronized so two posting threads don't resolve
		 * it at the same time.
		 */
		private synchronized Method findMethod()
		{
			if (method != null)
				return method;
			for (Class<?> c = target.getClass(); c != null && method == null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (!m.getName().equals(methodName))
						continue;
					Class<?>[] params = m.getParameterTypes();
					// Within one class, a method taking a Notification or a supertype of it wins
					// over one taking no arguments. The first class up the chain with any match
					// ends the search, so a subclass method wins over a superclass one.
					if (params.length == 1 && (Notification.class.isAssignableFrom(params[0]) || params[0].isAssignableFrom(Notification.class))) {
						method = m;
						takesNotification = true;
						break;
					}
					if (params.length == 0 && method == null) {
						method = m;
						takesNotification = false;
					}
				}
			}
			// A missing method shows up only when a post reaches the observer, not when it is
			// added. call logs it, and the lookup is retried on every later post.
			if (method == null)
				throw new IllegalStateException("No method " + methodName + " in " + target.getClass().getName());
			// Lets non-public observer methods be called.
			method.setAccessible(true);
			return method;
		}

		void call(@NotNull Notification aNotification)
		{
			try {
				Method m = findMethod();
				if (takesNotification)
					m.invoke(target, aNotification);
				else
					m.invoke(target);
			} catch (InvocationTargetException e) {
				// The observer's own exception is logged, not rethrown, so the remaining observers
				// are still called.
				log.error("Observer " + target.getClass().getName() + "." + methodName + " failed on " + aNotification, e.getCause());
			} catch (Exception e) {
				log.error("Unable to call observer " + target.getClass().getName() + "." + methodName + " for " + aNotification, e);
			}
		}
	}
}
