/*
 * Adapts a java.util.stream.IntStream to the C1 interface in the same way K0 adapts double
 * streams. Intermediate operations rewrap the delegate's new stream through m0, K0.m0, O0.m0,
 * Q0.m0 or G0.m0, according to the result type. Terminal operations forward to the delegate,
 * converting OptionalInt results with j$.time.b_2.o and the OptionalDouble average with
 * j$.time.b_2.n. The delegate is single-use, like any java.util.stream stream.
 */
package j$;

import j$.util.Spliterator;
import j$.util.function.BiConsumer;
import j$.util.function.IntFunction;
import j$.util.function.Supplier;
import j$.util.stream.C1;
import j$.util.stream.H1;
import j$.util.stream.Stream;
import j$.util.stream.l1;
import j$.util.stream.s1;

import java.util.Iterator;
import java.util.stream.BaseStream;
import java.util.stream.IntStream;

public final class M0 implements C1 {

    final IntStream a;

    private M0(IntStream delegate) {
        this.a = delegate;
    }

    /**
     * Returns null for null input, and returns the field a of an N0 instead of a new wrapper.
     */
    public static C1 m0(IntStream delegate) {
        return delegate == null ? null : (delegate instanceof N0 ? ((N0) delegate).a : new M0(delegate));
    }

    /**
     * E keeps encounter order even in parallel; Q uses forEach, which does not.
     */
    @Override
    public void E(j$.util.function.y action) {
        this.a.forEachOrdered(Q.a(action));
    }

    @Override
    public Stream F(IntFunction mapper) {
        return Q0.m0(this.a.mapToObj(j$.T.a(mapper)));
    }

    /**
     * With an identity, an empty stream returns the identity; Z, which has none, returns an empty
     * optional instead.
     */
    @Override
    public int K(int identity, j$.util.function.x op) {
        return this.a.reduce(identity, O.a(op));
    }

    /**
     * L is allMatch, R is noneMatch and b is anyMatch, each converting its predicate with V.a; on
     * an empty stream, allMatch is true and anyMatch is false.
     */
    @Override
    public boolean L(j$.util.function.z predicate) {
        return this.a.allMatch(V.a(predicate));
    }

    /**
     * M is flatMap, with the mapper converted by j$.T.a, the same converter F uses for mapToObj.
     */
    @Override
    public C1 M(IntFunction mapper) {
        return m0(this.a.flatMap(j$.T.a(mapper)));
    }

    @Override
    public void Q(j$.util.function.y action) {
        this.a.forEach(Q.a(action));
    }

    @Override
    public boolean R(j$.util.function.z predicate) {
        return this.a.noneMatch(V.a(predicate));
    }

    @Override
    public C1 X(j$.util.function.z predicate) {
        return m0(this.a.filter(V.a(predicate)));
    }

    @Override
    public j$.util.r Z(j$.util.function.x op) {
        return j$.time.b_2.o(this.a.reduce(O.a(op)));
    }

    @Override
    public C1 a0(j$.util.function.y action) {
        return m0(this.a.peek(Q.a(action)));
    }

    @Override
    public s1 asDoubleStream() {
        return K0.m0(this.a.asDoubleStream());
    }

    @Override
    public H1 asLongStream() {
        return O0.m0(this.a.asLongStream());
    }

    /**
     * The average is a double, so it goes through b_2.n as in K0, not through b_2.o.
     */
    @Override
    public j$.util.q average() {
        return j$.time.b_2.n(this.a.average());
    }

    @Override
    public boolean b(j$.util.function.z predicate) {
        return this.a.anyMatch(V.a(predicate));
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
    public C1 distinct() {
        return m0(this.a.distinct());
    }

    @Override
    public j$.util.r findAny() {
        return j$.time.b_2.o(this.a.findAny());
    }

    @Override
    public j$.util.r findFirst() {
        return j$.time.b_2.o(this.a.findFirst());
    }

    @Override
    public H1 h(j$.util.function.A mapper) {
        return O0.m0(this.a.mapToLong(Z.a(mapper)));
    }

    @Override
    public boolean isParallel() {
        return this.a.isParallel();
    }

    @Override
    public j$.util.u.b_2 iterator() {
        return c_2.a(this.a.iterator());
    }

    @Override
    public Iterator iterator_2() {
        return ((BaseStream) this.a).iterator();
    }

    /**
     * j0 is the three-function mutable collect: the supplier makes a container, the int consumer
     * adds each element to it, and the BiConsumer merges partial containers in parallel runs.
     */
    @Override
    public Object j0(Supplier supplier, j$.util.function.I objIntConsumer, BiConsumer localBiConsumer) {
        return this.a.collect(y0.a(supplier), t0.a(objIntConsumer), r.a(localBiConsumer));
    }

    @Override
    public C1 limit(long maxSize) {
        return m0(this.a.limit(maxSize));
    }

    @Override
    public j$.util.r max() {
        return j$.time.b_2.o(this.a.max());
    }

    @Override
    public j$.util.r min() {
        return j$.time.b_2.o(this.a.min());
    }

    @Override
    public l1 onClose(Runnable closeHandler) {
        return G0.m0(this.a.onClose(closeHandler));
    }

    @Override
    public C1 parallel() {
        return m0(this.a.parallel());
    }

    @Override
    public l1 parallel_2() {
        return G0.m0(((BaseStream) this.a).parallel());
    }

    @Override
    public C1 sequential() {
        return m0(this.a.sequential());
    }

    @Override
    public l1 sequential_2() {
        return G0.m0(((BaseStream) this.a).sequential());
    }

    @Override
    public C1 skip(long n) {
        return m0(this.a.skip(n));
    }

    @Override
    public C1 sorted() {
        return m0(this.a.sorted());
    }

    /**
     * spliterator_2 returns the int-specialised view through k.a, while spliterator casts to
     * BaseStream for the generic one via g.a.
     */
    @Override
    public Spliterator.b_2 spliterator_2() {
        return k.a(this.a.spliterator());
    }

    @Override
    public Spliterator spliterator() {
        return g.a(((BaseStream) this.a).spliterator());
    }

    /**
     * Sums in int and wraps on overflow: 2147483647 plus 1 gives -2147483648.
     */
    @Override
    public int sum() {
        return this.a.sum();
    }

    @Override
    public int[] toArray() {
        return this.a.toArray();
    }

    @Override
    public l1 unordered() {
        return G0.m0(this.a.unordered());
    }

    /**
     * Runs the delegate's terminal summaryStatistics, which consumes the stream, then always
     * throws an Error, so no statistics are ever returned.
     */
    @Override
    public j$.util.n summaryStatistics() {
        this.a.summaryStatistics();
        throw new Error("Java 8+ API desugaring (library desugaring) cannot convert from java.util.IntSummaryStatistics");
    }

    /**
     * Passes mapper's field a straight to mapToDouble, keeping null as null.
     */
    @Override
    public s1 i0(W mapper) {
        return K0.m0(this.a.mapToDouble(mapper == null ? null : mapper.a));
    }

    /**
     * y is map, converting the mapper with b0.a and rewrapping the result as C1.
     */
    @Override
    public C1 y(j$.util.function.B mapper) {
        return m0(this.a.map(b0.a(mapper)));
    }
}
