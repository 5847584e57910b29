package uz.akfadealer.desktop.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

/**
 * Application configuration: a java.util.Properties read and written as UTF-8. I/O failures are
 * thrown as UncheckedIOException.
 */
public class TypedProperties {

    private final Properties properties = new Properties();

    /** Loads a classpath resource, e.g. "default.properties"; a missing resource gives no keys. */
    public static TypedProperties fromResource(String name) {
        TypedProperties result = new TypedProperties();
        // A missing resource gives null here, which leaves the result without keys instead of
        // failing.
        InputStream in = TypedProperties.class.getClassLoader().getResourceAsStream(name);
        if (in != null) {
            result.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return result;
    }

    public static TypedProperties fromFile(File file) {
        TypedProperties result = new TypedProperties();
        try {
            // Unlike fromResource, a missing file fails, thrown as UncheckedIOException.
            result.load(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    private void load(Reader reader) {
        // The reader is closed here even when loading fails, so callers only hand it over.
        try (Reader r = reader) {
            properties.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getStr(String key) {
        return properties.getProperty(key);
    }

    /** The value as an Integer, or null when it is missing or not a number. */
    public Integer getInt(String key) {
        try {
            // A missing key fails with NullPointerException and a bad number with
            // NumberFormatException. Both end as null, and " 42 " gives 42.
            return Integer.valueOf(getStr(key).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean has(String key) {
        return properties.containsKey(key);
    }

    public void add(String key, String value) {
        properties.setProperty(key, value);
    }

    public void delete(String key) {
        properties.remove(key);
    }

    /** A snapshot of the keys, so keys may be deleted while it is iterated. */
    public Set<String> getProperties() {
        // Only keys whose key and value are both Strings are listed. Values put in through add
        // always are.
        return properties.stringPropertyNames();
    }

    public void save(File file) {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            // With a null comment, only the time-stamp line heads the file. The order of the keys
            // in the file is not kept.
            properties.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
