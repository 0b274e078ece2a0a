/*
 * Stage appended by z1.h: it extends D1.i, keeps the mapper, and G0 wraps each downstream A2 in a
 * z1$f$a.
 */
package j2$.util.stream;

import j$.util.function.A;

class z1$f extends D1.i<Integer> {
    final A val$l;

    z1$f(z1 sourceStage, h1 upstream, U2 inputShape, int opFlags, A mapper) {
        super(upstream, inputShape, opFlags);
        this.val$l = mapper;
    }

    @Override
    A2 G0(int flags, A2 downstream) {
        return new z1$f$a(this, downstream);
    }
}
