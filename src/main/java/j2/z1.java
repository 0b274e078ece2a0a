/*
 * Base stage of a pipeline of int elements. Each intermediate method appends a new stage object
 * linked to this one, and each terminal method builds an operation object, passes it to w0 and
 * casts what comes back. Elements leave a source through L0, which accepts only a Spliterator.b_2.
 * z0 then pushes them one at a time into the sink chain that each stage's G0 builds. Nested class
 * i is built straight from a Spliterator, while k and j are appended stages that differ only in
 * what F0 returns.
 */
package j2$.util.stream;

import j$.W;
import j$.util.Spliterator;
import j$.util.function.A;
import j$.util.function.B;
import j$.util.function.BiConsumer;
import j$.util.function.IntFunction;
import j$.util.function.Supplier;
import j$.util.function.y;
import j$.util.n;

import java.util.Iterator;
import java.util.Objects;

abstract class z1<E_IN>
        extends h1<E_IN, Integer, C1>
        implements C1 {

    z1(Spliterator source, int sourceFlags, boolean parallel) {
        super(source, sourceFlags, parallel);
    }


    z1(h1 upstream, int opFlags) {
        super(upstream, opFlags);
    }

    /**
     * Narrows to the int-specific spliterator form and throws for any other spliterator, so
     * spliterator_2, z0 and the sequential shortcuts in i can call int methods on the result.
     */
    private static Spliterator.b_2 L0(Spliterator s) {
        if (s instanceof Spliterator.b_2) {
            return (Spliterator.b_2) s;
        } else {
            if (i3.a) {
                i3.a(h1.class,
                        "using IntStream.adapt(Spliterator<Integer> s)");
                throw null;
            }
            throw new UnsupportedOperationException("IntStream.adapt(Spliterator<Integer> s)");
        }
    }


    @Override
    final U2 A0() {
        return U2.INT_VALUE;
    }

    /**
     * Delegates to S1.g; the generator argument is not passed on.
     */
    @Override
    final R1 y0(T1 helper,
                Spliterator spliterator,
                boolean flattenTree,
                IntFunction generator) {
        return S1.g(helper, spliterator, flattenTree);
    }

    @Override
    final Spliterator J0(T1 p,
                         Supplier supplier,
                         boolean parallel) {
        return new a3<>(p, supplier, parallel);
    }

    /**
     * Only the size hint reaches S1.p; the generator is dropped here too.
     */
    @Override
    final R1.a_2 s0(long exactSizeIfKnown, IntFunction generator) {
        return S1.p(exactSizeIfKnown);
    }


    /**
     * Narrows the inherited spliterator through L0, so a source that is not a Spliterator.b_2
     * fails at this call.
     */
    @Override
    public final Spliterator.b_2 spliterator_2() {
        return L0(super.spliterator());
    }

    /**
     * Routed through spliterator_2 so both entry points hand back the same narrowed object.
     */
    @Override
    public Spliterator spliterator() {
        return spliterator_2();
    }

    /**
     * Both iterator methods wrap a fresh spliterator_2 result with j$.util.w.g.
     */
    @Override
    public Iterator iterator_2() {
        return j$.util.w.g(spliterator_2());
    }

    @Override
    public final j$.util.u.b_2 iterator() {
        return j$.util.w.g(spliterator_2());
    }


    /**
     * A null predicate fails when the stage is built, not when the stream runs; the new stage gets
     * only the T2.o flag.
     */
    @Override
    public final C1 X(j$.util.function.z predicate) {
        Objects.requireNonNull(predicate);
        return new z1$h(this, this, U2.INT_VALUE,
                T2.o,
                predicate);
    }

    /**
     * y, F, h and i0 all reject a null mapper up front and pass T2.k | T2.i. They differ only in
     * the stage class they create.
     */
    @Override
    public final C1 y(B mapper) {
        Objects.requireNonNull(mapper);
        return new z1$d(this, this, U2.INT_VALUE,
                T2.k
                | T2.i,
                mapper);
    }

    @Override
    public final Stream F(IntFunction mapper) {
        Objects.requireNonNull(mapper);
        return new z1$e(this, this, U2.INT_VALUE,
                T2.k
                | T2.i,
                mapper);
    }

    @Override
    public final H1 h(A mapper) {
        Objects.requireNonNull(mapper);
        return new z1$f(this, this, U2.INT_VALUE,
                T2.k
                | T2.i,
                mapper);
    }

    @Override
    public final s1 i0(W mapper) {
        Objects.requireNonNull(mapper);
        return new A1(this, this, U2.INT_VALUE,
                T2.k
                | T2.i,
                mapper);
    }

    /**
     * M adds T2.o to the same T2.k | T2.i flags used by y, F and h.
     */
    @Override
    public final C1 M(IntFunction mapper) {
        return new z1$g(this, this, U2.INT_VALUE,
                T2.k
                | T2.i
                | T2.o,
                mapper);
    }

    /**
     * Passes 0 as the flags, so the z1$b stage sets none of T2's bits.
     */
    @Override
    public final C1 a0(y action) {
        Objects.requireNonNull(action);
        return new z1$b(this, this, U2.INT_VALUE, 0, action);
    }

    @Override
    public final C1 distinct() {
        // Distinct is implemented as a specialization of a reference pipeline mapping to box integers
        // (this pipeline), then performing distinct there, and then unboxing
        return ((y2) this.
                F(Integer::valueOf)).
                distinct().
                m(Integer::intValue);
    }


    /**
     * Sorting is handed entirely to K2, which wraps this stage.
     */
    @Override
    public final C1 sorted() {

        return new K2(this);
    }

    /**
     * When B0() is false this stage is returned unchanged and nothing is appended; otherwise a B1
     * stage carrying T2.m is added.
     */
    @Override
    public l1 unordered() {
        return !B0()
               ? this
               : new B1(this, this, U2.INT_VALUE, T2.m);
    }

    /**
     * E and Q differ only in the boolean given to w1.b_2: true here, false in Q.
     */
    @Override
    public void E(y action) {
        Objects.requireNonNull(action);
        w0(new w1.b_2(action, true));
    }

    @Override
    public void Q(y action) {
        Objects.requireNonNull(action);
        w0(new w1.b_2(action, false));
    }

    /**
     * Reduces with o0.a starting from identity 0, and unboxes the Integer that w0 returns.
     */
    @Override
    public final int sum() {
        o0 sumOp = o0.a;
        return (Integer) w0(new k2(U2.INT_VALUE, sumOp, 0));
    }

    /**
     * min and max reuse Z, passing Math::min or Math::max as the combining operator.
     */
    @Override
    public final j$.util.r min() {
        return Z(Math::min);
    }

    @Override
    public final j$.util.r max() {
        return Z(Math::max);
    }

    /**
     * j0 fills a long array whose slot 0 is the divisor and slot 1 the dividend. A zero in slot 0
     * gives q.a(); for example {3, 12} gives 12.0 / 3 = 4.0.
     */
    @Override
    public final j$.util.q average() {
        long[] avg = (long[]) j0(E.a, L.a, K.a);
        return avg[0] > 0L
               ? j$.util.q.d((double) avg[1] / avg[0])
               : j$.util.q.a();
    }

    /**
     * Maps each element with I.a into the D1 stage built by h and returns that stage's sum.
     */
    @Override
    public final long count() {
        return ((D1) h(I.a)).sum();
    }

    /**
     * Uses j0 with n's constructor, accept and b as supplier, accumulator and combiner.
     */
    @Override
    public final n summaryStatistics() {
        return (n) j0(n::new, n::accept,
                       n::b);

    }

    /**
     * Like sum, but with the caller's identity and operator; only op is null-checked, since
     * identity is a primitive.
     */
    @Override
    public final int K(int identity, j$.util.function.x op) {
        Objects.requireNonNull(op);
        return (Integer) w0(new k2(U2.INT_VALUE, op, identity));
    }

    /**
     * With no identity, the m2 operation's result comes back wrapped in j$.util.r.
     */
    @Override
    public final j$.util.r Z(j$.util.function.x op) {
        Objects.requireNonNull(op);
        return (j$.util.r) w0(new m2(U2.INT_VALUE, op));
    }

    /**
     * Supplier and accumulator are null-checked, the combiner is wrapped in G, and all three go to
     * o2 with the INT_VALUE shape.
     */
    @Override
    public final Object j0(Supplier supplier,
                           j$.util.function.I accumulator,
                           BiConsumer combiner) {
        G ca = new G(combiner);
        Objects.requireNonNull(supplier);
        Objects.requireNonNull(accumulator);
        return w0(new o2(U2.INT_VALUE, ca, accumulator, supplier));
    }

    /**
     * b, L and R build the same Q1.s operation and differ only in the N1 mode: ANY, ALL or NONE.
     */
    @Override
    public final boolean b(j$.util.function.z predicate) {
        return (Boolean) w0(Q1.s(predicate, N1.ANY));
    }

    @Override
    public final boolean L(j$.util.function.z predicate) {
        return (Boolean) w0(Q1.s(predicate, N1.ALL));
    }

    @Override
    public final boolean R(j$.util.function.z predicate) {
        return (Boolean) w0(Q1.s(predicate, N1.NONE));
    }

    /**
     * findFirst and findAny build identical t1 operations except for the leading boolean, which is
     * true here and false in findAny.
     */
    @Override
    public final j$.util.r findFirst() {
        return (j$.util.r) w0(new t1<>(true, U2.INT_VALUE,
                j$.util.r.a(), j$.util.r::c, u1.b_2::new));
    }

    @Override
    public final j$.util.r findAny() {
        return (j$.util.r) w0(new t1<>(false, U2.INT_VALUE,
                j$.util.r.a(), j$.util.r::c, u1.b_2::new));
    }

    /**
     * Boxing is F with Integer::valueOf, the same step distinct uses.
     */
    @Override
    public final Stream boxed() {
        return F(Integer::valueOf);
    }

    /**
     * A negative size is rejected with its value as the message; limit(0) still goes through B2.g
     * with start 0.
     */
    @Override
    public final C1 limit(long maxSize) {
        if (maxSize < 0L)
            throw new IllegalArgumentException(Long.toString(maxSize));
        return B2.g(this, 0L, maxSize);
    }

    /**
     * skip(0) returns this stage itself without appending one. A positive n goes to B2.g with -1
     * in the slot where limit passes maxSize.
     */
    @Override
    public final C1 skip(long n) {
        if (n < 0L)
            throw new IllegalArgumentException(Long.toString(n));
        if (n == 0L)
            return this;
        else {
            long limit = -1L;
            return B2.g(this, n, limit);
        }
    }

    /**
     * Appends a p1.i stage whose sink casts each int to double and passes it to a.accept.
     */
    @Override
    public final s1 asDoubleStream() {
        return new p1.i<Integer>(this, U2.INT_VALUE,
                T2.k
                | T2.i) {
            @Override
            A2 G0(int flags, A2 sink) {
                return new A2.b_2<Double>(sink) {
                    @Override
                    public void accept(int t) {
                        a.accept((double) t);
                    }
                };
            }
        };
    }

    /**
     * Same pattern as asDoubleStream, but with a D1.i stage and a cast to long.
     */
    @Override
    public final H1 asLongStream() {
        return new D1.i<Integer>(this, U2.INT_VALUE,
                T2.k
                | T2.i) {
            @Override
            A2 G0(int flags, A2 sink) {
                return new A2.b_2<Long>(sink) {
                    @Override
                    public void accept(int t) {
                        a.accept((long) t);
                    }
                };
            }
        };
    }

    /**
     * Narrows the spliterator via L0 first. A sink that is already a y is used directly; any other
     * sink is wrapped in c_2. sink.o() is tested before every tryAdvance, so pushing stops once
     * the sink reports true, even with elements left.
     */
    @Override
    final void z0(Spliterator spliterator, A2 sink) {
        Spliterator.b_2 intSpliterator = L0(spliterator);
        y intConsumer;
        if (sink instanceof y) {
            intConsumer = (y) sink;
        } else {
            if (i3.a) {
                i3.a(h1.class,
                        "using IntStream.adapt(Sink<Integer> s)");
                throw null;
            }

            intConsumer = new j$.util.stream.c_2(sink);
        }

        while (!sink.o() && intSpliterator.tryAdvance(intConsumer));
    }

    /**
     * x0(H.a) must yield an R1.c_2; S1.n converts it, and e() supplies the int array.
     */
    @Override
    public final int[] toArray() {
        return (int[]) S1.n((R1.c_2) x0(H.a)).e();
    }

    static class i<E_IN> extends z1<E_IN> {

        i(Spliterator spliterator, int n, boolean bl) {
            super(spliterator, n, bl);
        }

        @Override
        final boolean F0() {
            throw new UnsupportedOperationException();
        }

        @Override
        final A2 G0(int n, A2 sink) {
            throw new UnsupportedOperationException();
        }

        /**
         * When sequential, elements go from I0() through L0 straight to the consumer with
         * forEachRemaining, bypassing w0; parallel streams take the inherited path.
         */
        @Override
        public void E(y intConsumer) {
            if (!this.isParallel()) {
                z1.L0(this.I0()).forEachRemaining(intConsumer);
            } else {
                super.E(intConsumer);
            }
        }

        /**
         * Same shortcut as E, so in the sequential case the boolean that separates E from Q in z1
         * plays no part.
         */
        @Override
        public void Q(y intConsumer) {
            if (!this.isParallel()) {
                z1.L0(this.I0()).forEachRemaining(intConsumer);
            } else {
                super.Q(intConsumer);
            }
        }

        /**
         * sequential and parallel call the _2 variants and return this, so no stage is created; k
         * and j repeat the pattern.
         */
        @Override
        public C1 sequential() {
            this.sequential_2();
            return this;
        }

        @Override
        public C1 parallel() {
            this.parallel_2();
            return this;
        }
    }

    /**
     * Base for the stages appended by y and X (z1$d, z1$h). F0 answers false here, and j differs
     * only by answering true.
     */
    abstract static class k<E_IN>
            extends z1<E_IN> {
        /**
         * Constructor for appending an intermediate operation stage onto the
         * upstream.
         *
         * @param upstream The upstream stream.
         * @param inputShape The stream shape for the upstream stream.
         * @param opFlags Operation flags for the mask and operation
         */
        k(h1 upstream, U2 inputShape,
          int opFlags) {
            super(upstream, opFlags);
        }

        @Override
        final boolean F0() {
            return false;
        }

        @Override
        public C1 sequential() {
            this.sequential_2();
            return this;
        }

        @Override
        public C1 parallel() {
            this.parallel_2();
            return this;
        }
    }

    /**
     * Counterpart of k whose F0 answers true; otherwise identical.
     */
    abstract static class j<E_IN>
            extends z1<E_IN> {

        j(h1 upstream, U2 inputShape,
          int opFlags) {
            super(upstream, opFlags);
        }

        @Override
        final boolean F0() {
            return true;
        }

        @Override
        public C1 sequential() {
            this.sequential_2();
            return this;
        }

        @Override
        public C1 parallel() {
            this.parallel_2();
            return this;
        }
    }
}
