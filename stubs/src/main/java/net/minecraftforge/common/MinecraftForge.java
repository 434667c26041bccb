// Stand-in for Forge 47's MinecraftForge.EVENT_BUS: static @SubscribeEvent methods of registered classes get the events whose type they take.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    public static class EventBus {
        private final List<Method> listeners = new CopyOnWriteArrayList<>();

        public void register(Class<?> subscriber) {
            for (Method method : subscriber.getMethods()) {
                // Forge throws on a @SubscribeEvent method without exactly one parameter; this
                // stub skips it silently, and register takes only classes, not instances.
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 1 && !listeners.contains(method)) {
                    listeners.add(method);
                }
            }
        }

        public void post(Object event) {
            for (Method method : listeners) {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(null, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
