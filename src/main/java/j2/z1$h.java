/*
 * Stage appended by z1.X: it keeps the predicate, and G0 wraps each downstream A2 in a z1$h$a tied
 * to this stage.
 */
package j2$.util.stream;

class z1$h extends z1.k<Integer> {
    final j$.util.function.z val$l;

    z1$h(z1 sourceStage, h1 upstream, U2 inputShape, int opFlags, j$.util.function.z predicate) {
        super(upstream, inputShape, opFlags);
        this.val$l = predicate;
    }

    @Override
    A2 G0(int flags, A2 downstream) {
        return new z1$h$a(this, downstream);
    }
}
