// Stand-in for the old fugue Option (com.atlassian.fugue) of the Jira 7 APIs; it is a fugue 4 Maybe so that one
// ApplicationManager stand-in can answer Jira 7 and Jira 8 callers.
package com.atlassian.fugue;

import io.atlassian.fugue.Effect;
import io.atlassian.fugue.Maybe;

import java.util.Iterator;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * equals and hashCode are not overridden, so two options holding equal values are not equal here,
 * unlike fugue's Option, where they are.
 */
public final class Option<A> implements Maybe<A> {

    private final io.atlassian.fugue.Option<A> value;

    private Option(final io.atlassian.fugue.Option<A> value) {
        this.value = value;
    }

    public static <A> Option<A> option(final A a) {
        return new Option<>(io.atlassian.fugue.Option.option(a));
    }

    @Override
    public A get() {
        return value.get();
    }

    @Override
    public <B extends A> A getOrElse(final B other) {
        return value.getOrElse(other);
    }

    @Override
    public A getOr(final Supplier<? extends A> supplier) {
        return value.getOr(supplier);
    }

    @Override
    public A getOrElse(final Supplier<? extends A> supplier) {
        return value.getOrElse(supplier);
    }

    @Override
    public A getOrNull() {
        return value.getOrNull();
    }

    @Override
    public A getOrError(final Supplier<String> message) {
        return value.getOrError(message);
    }

    @Override
    public <X extends Throwable> A getOrThrow(final Supplier<X> exception) throws X {
        return value.getOrThrow(exception);
    }

    @Override
    public boolean isDefined() {
        return value.isDefined();
    }

    @Override
    public boolean isEmpty() {
        return value.isEmpty();
    }

    @Override
    public boolean exists(final Predicate<? super A> predicate) {
        return value.exists(predicate);
    }

    @Override
    public boolean forall(final Predicate<? super A> predicate) {
        return value.forall(predicate);
    }

    @Override
    public Iterator<A> iterator() {
        return value.iterator();
    }

    @Override
    public void foreach(final Effect<? super A> effect) {
        value.foreach(effect);
    }
}
