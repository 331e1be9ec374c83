// The host platform's stand-in: its forms registry, read from forms.properties. A form id maps to
// its plug-in classes in order; "<form id>.list" to the plug-ins of that bill's list, "<form id>.f7" to those
// of its picker (lookup) list; "<entity id>.op" to the operation plug-ins that run inside its operations;
// "<form id>.report" to a report form's data plug-in.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Forms {

    private static Properties registry;

    private Forms() {
    }

    /** New instances of the plug-in classes registered under the key, in order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> plugins(String key) {
        List<T> plugins = new ArrayList<>();
        for (String name : registry().getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                plugins.add((T) newInstance(name.trim()));
            }
        }
        return plugins;
    }

    /** A new instance of the named class, made with its constructor without arguments. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("class " + className, e);
        }
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try (InputStream in = Forms.class.getResourceAsStream("/forms.properties")) {
                if (in != null) {
                    registry.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }
}
