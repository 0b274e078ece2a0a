/*
 * Stage appended by z1.y: it keeps the mapper, and G0 wraps each downstream A2 in a z1$d$a tied to
 * this stage.
 */
package j2$.util.stream;

import j$.util.function.B;

class z1$d extends z1.k<Integer> {
    final B val$l;

    z1$d(z1 sourceStage, h1 upstream, U2 inputShape, int opFlags, B mapper) {
        super(upstream, inputShape, opFlags);
        this.val$l = mapper;
    }

    @Override
    A2 G0(int flags, A2 downstream) {
        return new z1$d$a(this, downstream);
    }
}
