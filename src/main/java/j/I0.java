/*
 * Adapts a java.util.stream.Collector to the m1 interface. On every call, each function part is
 * converted: the accumulator through q.a, the combiner through u.a, the finisher through L.a and
 * the supplier through x0.a. characteristics passes the same set through unchanged. The factory a
 * returns null for null and unwraps a J0 to its held value.
 */
package j$;

import j$.util.function.BiConsumer;
import j$.util.function.Function;
import j$.util.function.Supplier;
import j$.util.stream.m1;

import java.util.Set;
import java.util.stream.Collector;

public final class I0 implements m1 {

    final Collector a;

    private I0(Collector delegate) {
        this.a = delegate;
    }

    public static m1 a(Collector delegate) {
        return delegate == null ? null : (delegate instanceof J0 ? ((J0) delegate).a : new I0(delegate));
    }

    @Override
    public BiConsumer accumulator() {
        return q.a(this.a.accumulator());
    }

    @Override
    public Set characteristics() {
        return this.a.characteristics();
    }

    @Override
    public j$.util.function.p combiner() {
        return u.a(this.a.combiner());
    }

    @Override
    public Function finisher() {
        return L.a(this.a.finisher());
    }

    @Override
    public Supplier supplier() {
        return x0.a(this.a.supplier());
    }
}
