/*
 * Collects the problems found in a set of command-line options before they are used. check adds a
 * message when a condition fails, nested validates a part of the options under a label (skipped
 * when that part is absent), and include adds the problems of another validator, combining
 * its value into this one only when both are valid. apply hands the value on when no problem was
 * found and otherwise throws one UserFacingException that lists every problem.
 */
package com.torronix.develocity.artifactcache.obfuscated.validation;

import com.torronix.develocity.artifactcache.cli.exception.UserFacingException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public final class OptionValidator<T> {

    private final T value;
    private final List<String> problems;

    private OptionValidator(T value, List<String> problems) {
        this.value = value;
        this.problems = problems;
    }

    public static <T> OptionValidator<T> of(T value) {
        return new OptionValidator<>(value, new ArrayList<>());
    }

    public OptionValidator<T> check(Predicate<T> condition, Function<T, String> message) {
        if (!condition.test(value)) {
            problems.add(message.apply(value));
        }
        return this;
    }

    /**
     * Problems of the nested part are prefixed with the label, as in "imageNamesData: ...".
     */
    public <U> OptionValidator<T> nested(Function<T, U> part, String label, UnaryOperator<OptionValidator<U>> validation) {
        U partValue = part.apply(value);
        if (partValue != null) {
            validation.apply(OptionValidator.of(partValue)).problems
                .forEach(problem -> problems.add(label + ": " + problem));
        }
        return this;
    }

    public <U> OptionValidator<T> include(OptionValidator<U> other, BiConsumer<T, U> combiner) {
        if (problems.isEmpty() && other.problems.isEmpty()) {
            combiner.accept(value, other.value);
        }
        problems.addAll(other.problems);
        return this;
    }

    public List<String> getProblems() {
        return List.copyOf(problems);
    }

    public void apply(Consumer<T> action) {
        if (!problems.isEmpty()) {
            throw new UserFacingException("Invalid command-line options", String.join("\n", problems), null);
        }
        action.accept(value);
    }
}
