/*
 * Adapts a java.util.stream.DoubleStream to the s1 interface. Each intermediate operation runs on
 * the delegate and rewraps the new stream so that chained calls stay adapted: through m0 for
 * double results, Q0.m0, M0.m0 and O0.m0 for object, int and long results, and G0.m0 for the
 * l1-typed variants. Terminal operations forward to the delegate and convert optional results with
 * j$.time.b_2.n. As with any java.util.stream stream, the delegate is single-use: after one
 * terminal operation, further calls fail.
 */
package j$;

import j$.util.Spliterator;
import j$.util.function.BiConsumer;
import j$.util.function.Supplier;
import j$.util.stream.C1;
import j$.util.stream.H1;
import j$.util.stream.Stream;
import j$.util.stream.l1;
import j$.util.stream.s1;

import java.util.Iterator;
import java.util.stream.BaseStream;
import java.util.stream.DoubleStream;

public final class K0 implements s1 {

    final DoubleStream a;

    private K0(DoubleStream delegate) {
        this.a = delegate;
    }

    /**
     * Returns null for null input, and returns the field a of an L0 rather than wrapping it again.
     */
    public static s1 m0(DoubleStream delegate) {
        return delegate == null ? null : (delegate instanceof L0 ? ((L0) delegate).a : new K0(delegate));
    }

    /**
     * Reduces without an identity, so an empty stream yields an empty optional.
     */
    @Override
    public j$.util.q C(j$.util.function.r op) {
        return j$.time.b_2.n(this.a.reduce(y.a(op)));
    }

    @Override
    public Object D(Supplier supplier, j$.util.function.H localDoubleConsumer, BiConsumer localBiConsumer) {
        return this.a.collect(y0.a(supplier), r0.a(localDoubleConsumer), r.a(localBiConsumer));
    }

    /**
     * With an identity, an empty stream returns the identity itself.
     */
    @Override
    public double G(double identity, j$.util.function.r op) {
        return this.a.reduce(identity, y.a(op));
    }

    @Override
    public s1 H(j$.util.function.w mapper) {
        return m0(this.a.map(K.a(mapper)));
    }

    @Override
    public Stream I(j$.util.function.t mapper) {
        return Q0.m0(this.a.mapToObj(C.a(mapper)));
    }

    /**
     * J is noneMatch, and O and W are allMatch and anyMatch; each converts its predicate through
     * E.a.
     */
    @Override
    public boolean J(j$.util.function.u predicate) {
        return this.a.noneMatch(E.a(predicate));
    }

    /**
     * Passes mapper's field a straight to mapToInt, keeping null as null.
     */
    @Override
    public C1 o(F mapper) {
        return M0.m0(this.a.mapToInt(mapper == null ? null : mapper.a));
    }

    @Override
    public boolean O(j$.util.function.u predicate) {
        return this.a.allMatch(E.a(predicate));
    }

    @Override
    public boolean W(j$.util.function.u predicate) {
        return this.a.anyMatch(E.a(predicate));
    }

    @Override
    public j$.util.q average() {
        return j$.time.b_2.n(this.a.average());
    }

    @Override
    public Stream boxed() {
        return Q0.m0(this.a.boxed());
    }

    @Override
    public void close() {
        this.a.close();
    }

    @Override
    public long count() {
        return this.a.count();
    }

    @Override
    public s1 d(j$.util.function.s consumer) {
        return m0(this.a.peek(A.a(consumer)));
    }

    @Override
    public s1 distinct() {
        return m0(this.a.distinct());
    }

    @Override
    public j$.util.q findAny() {
        return j$.time.b_2.n(this.a.findAny());
    }

    @Override
    public j$.util.q findFirst() {
        return j$.time.b_2.n(this.a.findFirst());
    }

    @Override
    public boolean isParallel() {
        return this.a.isParallel();
    }

    @Override
    public j$.util.u.a_2 iterator() {
        return a_2.a(this.a.iterator());
    }

    /**
     * Casting to BaseStream selects the plain Iterator view, unlike iterator, which converts
     * through a_2.a.
     */
    @Override
    public Iterator iterator_2() {
        return ((BaseStream) this.a).iterator();
    }

    /**
     * k0 keeps encounter order even for a parallel delegate; l, which uses forEach, does not
     * guarantee it.
     */
    @Override
    public void k0(j$.util.function.s action) {
        this.a.forEachOrdered(A.a(action));
    }

    @Override
    public void l(j$.util.function.s action) {
        this.a.forEach(A.a(action));
    }

    @Override
    public s1 limit(long maxSize) {
        return m0(this.a.limit(maxSize));
    }

    @Override
    public j$.util.q max() {
        return j$.time.b_2.n(this.a.max());
    }

    @Override
    public j$.util.q min() {
        return j$.time.b_2.n(this.a.min());
    }

    @Override
    public l1 onClose(Runnable closeHandler) {
        return G0.m0(this.a.onClose(closeHandler));
    }

    @Override
    public s1 parallel() {
        return m0(this.a.parallel());
    }

    /**
     * parallel_2 and sequential_2 return the wider l1 type through G0.m0 rather than s1.
     */
    @Override
    public l1 parallel_2() {
        return G0.m0(((BaseStream) this.a).parallel());
    }

    @Override
    public s1 sequential() {
        return m0(this.a.sequential());
    }

    @Override
    public l1 sequential_2() {
        return G0.m0(((BaseStream) this.a).sequential());
    }

    @Override
    public s1 skip(long n) {
        return m0(this.a.skip(n));
    }

    @Override
    public s1 sorted() {
        return m0(this.a.sorted());
    }

    @Override
    public Spliterator.a_2 spliterator_2() {
        return i.a(this.a.spliterator());
    }

    @Override
    public Spliterator spliterator() {
        return g.a(((BaseStream) this.a).spliterator());
    }

    @Override
    public double sum() {
        return this.a.sum();
    }

    @Override
    public double[] toArray() {
        return this.a.toArray();
    }

    @Override
    public l1 unordered() {
        return G0.m0(this.a.unordered());
    }

    /**
     * Runs the delegate's terminal summaryStatistics, which consumes the stream, and then always
     * throws an Error, so no statistics object is ever returned.
     */
    @Override
    public j$.util.m summaryStatistics() {
        this.a.summaryStatistics();
        throw new Error("Java 8+ API desugaring (library desugaring) cannot convert from java.util.DoubleSummaryStatistics");
    }

    @Override
    public s1 t(j$.util.function.u predicate) {
        return m0(this.a.filter(E.a(predicate)));
    }

    /**
     * u is flatMap, and each mapped stream comes from the mapper as converted by C.a.
     */
    @Override
    public s1 u(j$.util.function.t mapper) {
        return m0(this.a.flatMap(C.a(mapper)));
    }

    @Override
    public H1 v(j$.util.function.v mapper) {
        return O0.m0(this.a.mapToLong(I.a(mapper)));
    }
}
