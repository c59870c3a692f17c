// Stand-in for Forge's ForgeConfigSpec: commented values kept in a TOML file through night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Reads the file and writes it back with every value and its comment: a missing or mistyped value
     * becomes its default, a number out of its range the nearest bound.
     */
    public void load(Path file) {
        Config.setInsertionOrderPreserved(true);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).build()) {
            config.load();
            for (ConfigValue<?> value : values) {
                value.value = value.correct.apply(config.get(value.path));
                config.set(value.path, value.value);
                config.setComment(value.path, value.comment);
            }
            config.save();
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(key(name), comment, defaultValue,
                    o -> defaultValue.getClass().isInstance(o) ? o : defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), comment, defaultValue,
                    o -> o instanceof Integer i ? Math.max(min, Math.min(max, i)) : defaultValue));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final UnaryOperator<Object> correct;
        private volatile Object value;

        ConfigValue(List<String> path, String comment, T defaultValue, UnaryOperator<Object> correct) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.correct = correct;
        }

        /** The loaded value, or the default before the file is loaded. */
        @SuppressWarnings("unchecked")
        public T get() {
            Object v = value;
            return v == null ? defaultValue : (T) v;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, o -> o instanceof Boolean ? o : defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, UnaryOperator<Object> correct) {
            super(path, comment, defaultValue, correct);
        }
    }
}
