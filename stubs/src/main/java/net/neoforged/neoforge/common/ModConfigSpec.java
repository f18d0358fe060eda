// Stand-in for the loader's config spec: each value keeps its default until the host sets it,
// and a list drops the elements its validator refuses, as a loaded config is corrected. No file
// is written, so comments go nowhere.
package net.neoforged.neoforge.common;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class ModConfigSpec {
    private ModConfigSpec() {
    }

    public static final class Builder {
        public Builder comment(String comment) {
            return this;
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return new ConfigValue<>(defaultValue, list -> list.stream().filter(elementValidator).toList());
        }

        /**
         * Here and in the int overload the minimum and maximum are ignored, so set keeps any
         * number, whereas the loader's spec corrects a loaded value that falls outside its range.
         */
        public DoubleValue defineInRange(String path, double defaultValue, double minimum, double maximum) {
            return new DoubleValue(defaultValue);
        }

        public IntValue defineInRange(String path, int defaultValue, int minimum, int maximum) {
            return new IntValue(defaultValue);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final UnaryOperator<T> corrector;
        private T value;

        ConfigValue(T defaultValue, UnaryOperator<T> corrector) {
            this.corrector = corrector;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = corrector.apply(value);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) {
            super(defaultValue, UnaryOperator.identity());
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) {
            super(defaultValue, UnaryOperator.identity());
        }
    }
}
