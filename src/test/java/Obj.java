/*
 * Wraps one game object and reads, writes and calls its members by name through reflection,
 * searching its class first and then each superclass, with access checks turned off. Game builds
 * on it, and tests also wrap units, lists and the MIDlet with it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** An object of the game, whose classes the emulator loads, read and driven by reflection. */
class Obj {
    final Object target;

    Obj(Object target) {
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) throws Exception {
        return (T) field(name).get(target);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(target, value);
    }

    int i(String name) throws Exception {
        // Number covers byte, short and int fields alike.
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) throws Exception {
        return (Boolean) get(name);
    }

    /** Calls the method with that name and number of arguments, wrapping byte and int arguments. */
    Object call(String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins, own class before
                // superclasses; overloads with the same count are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows what the game method threw instead of the reflection wrapper,
                        // so tests see the game's own exception or error.
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw (Error) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Field field(String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
