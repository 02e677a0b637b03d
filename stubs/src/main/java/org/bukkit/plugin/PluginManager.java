package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Stand-in of the server API: keeps listeners and hands each event to their @EventHandler methods. */
public final class PluginManager {
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(new Object[]{ listener, m });
        }
    }

    /** Called by the stand-in server. */
    public void callEvent(Object event) throws ReflectiveOperationException {
        // Handlers run in registration order with priority ignored, and their exceptions
        // propagate; Bukkit sorts by priority and logs handler errors.
        for (Object[] h : handlers) {
            Method m = (Method) h[1];
            if (m.getParameterTypes()[0].isInstance(event)) m.invoke(h[0], event);
        }
    }
}
