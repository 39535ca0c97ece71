// Stand-in for Forge's event bus: static @SubscribeEvent methods by parameter type, and listeners.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class IEventBus {
    private final Set<Class<?>> registered = ConcurrentHashMap.newKeySet();
    private final List<Method> subscribers = new CopyOnWriteArrayList<>();
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    /** A class registered twice is subscribed once, as on Forge's bus. */
    public void register(Class<?> target) {
        if (!registered.add(target)) return;
        for (Method method : target.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) { method.setAccessible(true); subscribers.add(method); }
        }
    }

    public boolean isRegistered(Class<?> target) { return registered.contains(target); }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) { listeners.add((Consumer<Event>) listener); }

    /**
     * Runs subscribers in registration order, then listeners, with no priorities, and returns
     * nothing; Forge orders by EventPriority and reports cancellation.
     */
    public void post(Event event) {
        for (Method method : subscribers) {
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try { method.invoke(null, event); }
            catch (InvocationTargetException e) { throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause()); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
        for (Consumer<Event> listener : listeners) {
            // A listener's event type is not kept at run time: a listener for another type fails its
            // cast in the lambda itself, the frame right above this one.
            try { listener.accept(event); }
            catch (ClassCastException e) { if (!e.getStackTrace()[0].getClassName().equals(IEventBus.class.getName()) && !e.getStackTrace()[0].getClassName().contains("$$Lambda")) throw e; }
        }
    }
}
